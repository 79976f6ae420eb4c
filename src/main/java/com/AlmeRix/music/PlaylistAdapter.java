/*
 * Supplies the RecyclerView rows for a Playlist: each row shows the item's title, and its
 * description only when that is non-empty. The row at the playlist's current index gets a bold
 * title, plus a play or pause icon unless the player is stopped. Click and context-menu listeners
 * are attached once per holder in onCreateViewHolder and read holder.getAdapterPosition() when the
 * event fires, so a recycled row reports its present index. setPlaylist swaps the data and redraws
 * every row, and a null playlist shows no rows.
 */
package com.AlmeRix.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list's rows: title and description, with the current track marked by its play state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Replaced through setPlaylist; null is allowed and counts as an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound, including each row's bold title and
        // state icon.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null gives zero rows, so onBindViewHolder is never called without a playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach=false gives the row the parent's layout params while
        // leaving the attaching to RecyclerView.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time, not bind time; it can be
                // RecyclerView.NO_POSITION (-1) while the row is being removed, and is passed on
                // unchanged.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The current track while stopped still gets a bold title, but no icon.
        if (current && playlist.playerState != AudioService.State.Stopped) {
            // Paused shows the pause icon; any other state that is not Stopped shows the play
            // icon.
            holder.state.setImageResource(playlist.playerState == AudioService.State.Paused ?
                    R.drawable.ic_pause : R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so the icon must be hidden explicitly or it would stay from an
            // earlier current row.
            holder.state.setVisibility(View.GONE);
        }
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            state = (ImageView) itemView.findViewById(R.id.track_row_state);
        }
    }
}
