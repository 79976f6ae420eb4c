package com.AlmeRix.music;

import android.widget.Toast;

    final class Audio586581$19
        implements Runnable
    {

        final Audio586581 this$0;

        Audio586581$19(Audio586581 audio)
        {
            this$0 = audio;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first so the toast is
            // visible.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
