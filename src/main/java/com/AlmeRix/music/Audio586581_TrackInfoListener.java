/*
 * A TrackInfoTask listener for one item that passes any metadata it receives to the activity's
 * showTrackInfo. On error it stores the returned HTML in lastBadHtml only for error types -1 and
 * -3, and ignores all others.
 */
package com.AlmeRix.music;

    final class Audio586581_TrackInfoListener
        implements TrackInfoTask.Listener
    {

        final Audio586581 activity;
        final AudioItem item;

        Audio586581_TrackInfoListener(Audio586581 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onReady(TrackMetadata trackInfo)
        {
            activity.showTrackInfo(item, trackInfo);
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
                activity.lastBadHtml = html;
                break;
            }
        }
    }
