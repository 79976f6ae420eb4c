package com.AlmeRix.music;

public final class NetworkState {
    private NetworkState() {
    }

    /**
     * Queued downloads start only while a network is connected.
     */
    public static boolean isDownloadAllowed() {
        return NetworkUtils.isAvailable();
    }
}
