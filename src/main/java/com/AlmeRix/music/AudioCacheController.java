package com.AlmeRix.music;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String fromURI, CacheItem.Status status);
    }
}
