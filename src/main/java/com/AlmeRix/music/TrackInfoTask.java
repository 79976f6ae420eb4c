package com.AlmeRix.music;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread; the listener gets null when the fetch failed,
 * and nothing once the task is cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Listener {
        void onReady(TrackMetadata result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        listener.onReady(result);
    }
}
