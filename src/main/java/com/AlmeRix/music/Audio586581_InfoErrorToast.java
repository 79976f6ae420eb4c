/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.AlmeRix.music;

import android.widget.Toast;

    final class Audio586581_InfoErrorToast
        implements Runnable
    {

        final Audio586581 activity;

        Audio586581_InfoErrorToast(Audio586581 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Dialog 3 is dismissed first so the toast is visible.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
