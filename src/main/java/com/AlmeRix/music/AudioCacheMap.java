/*
 * Keeps one CacheItem per uri in a concurrent map. An entry is created on the first write by any
 * setter through track. Readers never create entries, and give empty answers for null or unknown
 * uris. write and read share one binary layout: the entry count, then for each entry its uri, its
 * path ("" when none), its status name, its downloaded flag and its progress. merge can delete
 * files on disk and reports each deletion to the delete listener.
 */
package com.AlmeRix.music;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks the audio cache tracks, by uri. Each status change is told to the status listener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fromURI, String path, boolean success);
    }

    /**
     * Shared and still mutable: a setter called on it adds entries to every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile and are copied into a local before use, so a listener cleared by
     * another thread is not called after its null check.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheController.StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so the public readers test for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String fromURI) {
        return fromURI != null && items.containsKey(fromURI);
    }

    public boolean isCached(String fromURI) {
        CacheItem item = fromURI != null ? items.get(fromURI) : null;
        // Decided by the downloaded flag alone, whatever the status says.
        return item != null && item.downloaded;
    }

    public CacheItem getItem(String fromURI) {
        CacheItem item = fromURI != null ? items.get(fromURI) : null;
        return item != null ? item : CacheItem.empty();
    }

    public String getFilePath(String fromURI) {
        CacheItem item = fromURI != null ? items.get(fromURI) : null;
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * Where the cache keeps its files, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The file a download of fromURI is written to: its last path segment, made unique by the
     * uri's hash. Example: "http://h/a/song.mp3" gives ".../AudioCache/<hash>_song.mp3".
     */
    public String getTempPath(String fromURI) {
        String name = fromURI;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_", so
        // "my song.mp3" becomes "my_song.mp3"; a uri ending in "/" leaves an empty name.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromURI.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * A null uri throws NullPointerException here, because of the map's null-key rule.
     */
    private CacheItem track(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fromURI, item);
        }
        return item;
    }

    public void setPath(String fromURI, String path) {
        CacheItem item = track(fromURI);
        item.path = path;
        // The file name is the path's last segment, or null when the path is cleared.
        item.filename = path != null ? new File(path).getName() : null;
    }

    public void setStatus(String fromURI, CacheItem.Status status) {
        track(fromURI).status = status;
        // The status is stored before the listener is called, so a listener that reads this map
        // sees the new value.
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromURI, status);
        }
    }

    public void setItemFlag(String fromURI, boolean downloaded) {
        track(fromURI).downloaded = downloaded;
    }

    public void setProgress(String fromURI, int progress) {
        track(fromURI).progress = progress;
    }

    /**
     * Takes in other's entries. Where both track a uri, a downloaded entry wins over one that is
     * not; where both hold a file, this map's stays and other's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            // Takes their entry object itself when this map has none for the uri, or when only
            // theirs is downloaded; an entry of theirs that is not downloaded never replaces one
            // of ours.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(uri, theirs);
            } else if (mine.downloaded && theirs.downloaded && theirs.path != null && !theirs.path.equals(mine.path)) {
                boolean deleted = new File(theirs.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(uri, theirs.path, deleted);
                }
            }
        }
    }

    public void write(DataOutputStream out) throws IOException {
        // Copied first so that the count written matches the entries written, even if other
        // threads change the map meanwhile.
        Map<String, CacheItem> snapshot = new java.util.HashMap<String, CacheItem>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path != null ? item.path : "");
            // Stored by enum name and restored with valueOf; a name that is no longer a constant
            // makes read throw IllegalArgumentException.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        // A map read from a file has no delete listener until one is assigned.
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            String path = in.readUTF();
            CacheItem item = map.track(uri);
            // An empty path string means no path was stored, so path and filename stay unset.
            if (path.length() > 0) {
                map.setPath(uri, path);
            }
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }
}
