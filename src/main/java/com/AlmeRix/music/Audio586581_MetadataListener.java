/*
 * A TrackInfoTask callback that fills the activity's track-info fields from an AudioItem and the
 * fetched metadata, then opens dialog 2. Dialog 3 is removed and the track state is cleared before
 * any field is written.
 */
package com.AlmeRix.music;

    final class Audio586581_MetadataListener
        implements TrackInfoTask.Listener
    {

        final Audio586581 activity;
        final AudioItem item;

        Audio586581_MetadataListener(Audio586581 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onReady(TrackMetadata metadata)
        {
            activity.removeDialog(3);
            Audio586581.clearTrackState(activity);
            activity.trackInfoTitle = item.title;
            // Null metadata gives empty strings for artist, album and year. Title and description
            // always come from the item, and the shoutcast field is always blanked.
            if (metadata != null)
            {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Dialog 2 opens last and is prepared from the fields set above, so it shows the new
            // values.
            activity.showingTrackInfo = true;
            Audio586581.resetTrackInfoView(activity);
            activity.showDialog(2);
        }
    }
