/*
 * Holds an ordered list of tracks with a current index and walks it in sequential or shuffled
 * order under a repeat mode. PlaylistExpander builds a Playlist from parallel arrays of track
 * fields, optionally reading each .m3u or .pls entry from assets or over HTTP and splicing in the
 * tracks it names. PlaylistLoader saves a Playlist as one JSON object in the app's private files
 * and reads it back, and the public Playlist constructor copies a loader's result. Both helpers
 * keep a volatile state that another thread can set to cancelled, which their loops check between
 * steps.
 */
package com.AlmeRix.music;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, the order it is played in and its repeat mode.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateType {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String path;
    /** Asset folder that asset tracks' uris are relative to. */
    public String folder;
    /** The activity that shows this playlist. */
    public String className;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String version;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateType updateType = UpdateType.AUTOMATIC;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.PENDING;
    /**
     * Neither copied by the loader constructor nor saved as JSON, so it starts as Stopped in both
     * cases.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in shuffled play order; used in SHUFFLE mode while it covers every item. */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track; setCurrentIndex stores any value, so readers go through
     * isValidIndex or getItem, which give false and null out of range.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    public Playlist(PlaylistLoader loader, Context context) {
        // Fields are copied one by one; items and shuffleOrder are the same list objects as the
        // loader's, so changes through either playlist show in the other.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        path = loaded.path;
        folder = loaded.folder;
        className = loaded.className;
        title = loaded.title;
        creator = loaded.creator;
        info = loaded.info;
        annotation = loaded.annotation;
        version = loaded.version;
        playlistMode = loaded.playlistMode;
        repeatMode = loaded.repeatMode;
        updateType = loaded.updateType;
        expandState = loaded.expandState;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Expanding may fetch remote playlists, so it is done only while the network is available.
     */
    public static boolean isExpandable(Context context) {
        return NetworkUtils.isAvailable(context);
    }

    /**
     * Playlists shared by the screen and the player are only touched on the main thread.
     */
    public static void checkState() {
        // A thread with no looper gets null here and fails as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread only");
        }
    }

    public int size() {
        // A null items list counts as empty, so the index helpers work before items are set.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same playlist, maybe in another copy or another state of expansion.
     */
    public boolean isSame(Playlist other) {
        // Only ids are compared, so two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * A new play order; the current track comes first so that shuffling does not replay it.
     */
    public void shuffle() {
        // Example with 4 items and current index 2: the shuffle might give [3, 0, 2, 1]; 2 is
        // taken out and put first, giving [2, 3, 0, 1].
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at position
            // currentIndex.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private boolean usesShuffleOrder() {
        // An order whose length differs from the item count, as after items were replaced, is
        // ignored rather than used with stale indexes.
        return playlistMode == PlaylistMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int indexAt(int position) {
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In shuffle the position is found by a linear search of the order.
        return usesShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it, and the end of
     * the list stops unless ALL_TRACKS repeats it; a user's next wraps around. Returns false when
     * there is nothing to move to.
     */
    public boolean next(AdvanceType advanceType) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Only the end of a track stays put; a user's next under ONE_TRACK still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A missing or stale order is rebuilt here, with a valid current track put first so the
        // move goes to another track.
        if (playlistMode == PlaylistMode.SHUFFLE && !usesShuffleOrder()) {
            shuffle();
        }
        // With no valid current track the position is -1, so the move goes to the first track in
        // play order.
        int position = positionOf(currentIndex);
        if (position + 1 < count) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        // Example: 3 tracks in sequence at index 2: position 3 is past the end, so ALL_TRACKS or a
        // manual next goes to index 0, while an automatic advance under OFF returns false and
        // keeps index 2.
        if (repeatMode == RepeatMode.ALL_TRACKS || advanceType == AdvanceType.MANUAL) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        if (playlistMode == PlaylistMode.SHUFFLE && !usesShuffleOrder()) {
            shuffle();
        }
        int position = positionOf(currentIndex);
        // From position 0, or from -1 when no track is current, this wraps to the last position;
        // the repeat mode plays no part here.
        currentIndex = indexAt(position > 0 ? position - 1 : count - 1);
        return true;
    }

    /**
     * Builds a playlist from the track arrays, replacing each .m3u or .pls entry by its tracks.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            EXPANDED,
            FIXED,
            CANCELLED
        }

        /**
         * Null when made with the id and title constructor; asset playlist entries are read
         * through it, so those need the context constructor.
         */
        AssetManager assets;
        public String id;
        public String title;
        public String path;
        public String folder;
        public String className;
        public String creator;
        public String info;
        public String annotation;
        public String version;
        public UpdateType updateType = UpdateType.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The expand state the built playlist records. */
        public ExpandState expandState = ExpandState.PENDING;
        /** How far this expander has got. */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Filled by setTracks or expand, each of which clears it first.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
            assets = context.getAssets();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Takes the tracks as they are, without expanding playlist entries.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // The files array sets the count; shorter titles and descriptions arrays give empty
            // strings, while types needs an entry for each file.
            for (int i = 0; i < files.length; i++) {
                items.add(makeItem(files, titles, descriptions, types, i));
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            items.clear();
            // Cancellation is checked before each entry; a cancelled run keeps the tracks gathered
            // so far and leaves state CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = makeItem(files, titles, descriptions, types, i);
                if (isPlaylistFile(item.uri)) {
                    try {
                        // The playlist entry itself is never added, only the tracks it names; a
                        // playlist naming none adds nothing.
                        items.addAll(readPlaylist(item));
                    } catch (IOException e) {
                        // an entry whose playlist can't be read is left out
                        e.printStackTrace();
                    }
                } else {
                    items.add(item);
                }
            }
            // Only a run that was not cancelled marks both states EXPANDED, so a playlist built
            // after a cancel keeps the earlier expandState.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public Playlist build() {
            return toPlaylist();
        }

        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            // Missing id, path and folder fall back along a chain: with only path "lists/rock"
            // set, all three become "lists/rock".
            playlist.id = id != null ? id : path;
            playlist.path = path != null ? path : playlist.id;
            playlist.folder = folder != null ? folder : playlist.path;
            playlist.className = className;
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.version = version;
            playlist.updateType = updateType;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            // Copied into a new list, so a later expand or setTracks, which clears items, leaves a
            // built playlist unchanged.
            playlist.items = new ArrayList<AudioItem>(items);
            return playlist;
        }

        private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // valueOf throws IllegalArgumentException when a type string names no TrackType
            // constant.
            return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.valueOf(types[i]));
        }

        static boolean isPlaylistFile(String uri) {
            // The query is cut off before the suffix test, so "Live.PLS?id=7" counts as a playlist
            // while "a.mp3?x=.m3u" does not.
            String lower = uri.toLowerCase();
            int query = lower.indexOf('?');
            if (query >= 0) {
                lower = lower.substring(0, query);
            }
            return lower.endsWith(".m3u") || lower.endsWith(".pls");
        }

        /**
         * The tracks an .m3u or .pls entry names; relative names are taken from where the playlist
         * is, and each track keeps the entry's description.
         */
        private List<AudioItem> readPlaylist(AudioItem entry) throws IOException {
            InputStream in;
            String base;
            if (entry.isAsset()) {
                // Asset entries are opened under folder when one is set; base is the entry's own
                // directory, so "lists/a.m3u" gives "lists/" and a child "t.mp3" becomes
                // "lists/t.mp3".
                String assetPath = folder != null && folder.length() > 0 ? folder + "/" + entry.uri : entry.uri;
                in = assets.open(assetPath);
                int slash = entry.uri.lastIndexOf('/');
                base = slash >= 0 ? entry.uri.substring(0, slash + 1) : "";
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                in = connection.getInputStream();
                // For a remote entry the whole URL is the base, and makeChild resolves names
                // against it.
                base = entry.uri;
            }
            List<AudioItem> result = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String pendingTitle = null;
                List<String> plsTitles = new ArrayList<String>();
                String line;
                // A cancel stops reading at the next line, and the tracks found so far are still
                // returned.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    String file = null;
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is what follows the first comma, so "#EXTINF:123,Artist -
                        // Song" gives "Artist - Song"; it goes to the next file line only, then is
                        // cleared.
                        pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        file = line.substring(line.indexOf('=') + 1).trim();
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        // TitleN lines are kept in the order they appear; their numbers are not
                        // read.
                        plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        file = line;
                    }
                    if (file != null) {
                        result.add(makeChild(entry, base, file, pendingTitle));
                        pendingTitle = null;
                    }
                }
                // The i-th TitleN line goes to the i-th track read, whatever its number: with
                // Title1=A and an empty Title2, the first track gets A and the second keeps its
                // earlier title.
                for (int i = 0; i < plsTitles.size() && i < result.size(); i++) {
                    if (plsTitles.get(i).length() > 0) {
                        result.get(i).title = plsTitles.get(i);
                    }
                }
            } finally {
                reader.close();
            }
            return result;
        }

        private static AudioItem makeChild(AudioItem entry, String base, String file, String title) {
            // An #EXTINF title wins; otherwise the child takes the entry's title.
            String childTitle = title != null && title.length() > 0 ? title : entry.title;
            if (file.contains("://")) {
                // An absolute URL inside an asset playlist is marked URL; inside a remote playlist
                // it keeps the entry's type.
                AudioItem.TrackType type = entry.isAsset() ? AudioItem.TrackType.URL : entry.trackType;
                return new AudioItem(file, childTitle, entry.description, type);
            }
            String uri;
            if (entry.isAsset()) {
                uri = base + file;
            } else {
                try {
                    uri = new URL(new URL(base), file).toString();
                } catch (IOException e) {
                    uri = file;
                }
            }
            return new AudioItem(uri, childTitle, entry.description, entry.trackType);
        }
    }

    /**
     * Reads and writes a playlist as JSON text in the app's files.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that a cancel set from another thread is seen by load's read loop.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded playlist was written. */
        public long savedAtMillis;
        /**
         * Set by the constructor or by load; write needs it set.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // filename names a file in the app's private files directory, not a path.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The whole file is read into memory before parsing; a cancel stops reading and
                // returns with the previous playlist untouched.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // savedAt, which write adds, is required; a file without it fails as unreadable.
                savedAtMillis = json.getLong("savedAt");
                playlist = fromJson(json);
                // A cancel during parsing keeps state CANCELLED rather than LOADED, though
                // playlist has already been replaced.
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                in.close();
            }
        }

        /**
         * The stream is neither flushed nor closed here, which is left to the caller; the time
         * stamp is taken at the moment of writing.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = toJson(playlist);
                json.put("savedAt", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, and fromJson's optString with a null
            // default turns the missing key back into null.
            json.put("id", p.id);
            json.put("path", p.path);
            json.put("folder", p.folder);
            json.put("className", p.className);
            json.put("title", p.title);
            json.put("creator", p.creator);
            json.put("info", p.info);
            json.put("annotation", p.annotation);
            json.put("version", p.version);
            // Enums are stored by name, so renaming a constant makes older files fail to load.
            json.put("playlistMode", p.playlistMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("updateType", p.updateType.name());
            json.put("expandState", p.expandState.name());
            // currentIndex is stored as is, -1 included; shuffleOrder only when present.
            json.put("currentIndex", p.currentIndex);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("trackType", item.trackType.name());
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.path = json.optString("path", null);
            p.folder = json.optString("folder", null);
            p.className = json.optString("className", null);
            p.title = json.optString("title", null);
            p.creator = json.optString("creator", null);
            p.info = json.optString("info", null);
            p.annotation = json.optString("annotation", null);
            p.version = json.optString("version", null);
            // These four modes, currentIndex and items are required; a missing key throws
            // JSONException.
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.updateType = UpdateType.valueOf(json.getString("updateType"));
            p.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
            p.currentIndex = json.getInt("currentIndex");
            // The saved order is restored even if its length no longer matches, in which case
            // usesShuffleOrder ignores it until next or previous reshuffles.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // Each item needs a trackType naming a TrackType constant; its text fields may be
                // absent.
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            return p;
        }
    }
}
