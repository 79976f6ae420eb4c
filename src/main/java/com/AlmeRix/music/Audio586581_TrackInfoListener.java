package com.AlmeRix.music;

    final class Audio586581$16
        implements TrackInfoTask.Listener
    {

        /**
         * Outer activity and the item whose info was requested; both are fixed when the request is
         * made.
         */
        final Audio586581 this$0;
        final AudioItem val$item;

        Audio586581$16(Audio586581 audio, AudioItem item)
        {
            this$0 = audio;
            val$item = item;
        }

        @Override
        public final void onReady(TrackMetadata trackInfo)
        {
            this$0.showTrackInfo(val$item, trackInfo);
        }

        public final void onError(String html, int errorType)
        {
            // only these error types keep the returned HTML
            switch (errorType)
            {
            default:
                return;

            case -1: 
            case -3: 
                // Only the most recent HTML is kept; each matching error overwrites the previous
                // value.
                this$0.lastBadHtml = html;
                break;
            }
        }
    }
