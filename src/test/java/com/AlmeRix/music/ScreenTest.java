/*
 * Launches the screen once and checks what it shows at rest: the screen text rendered by Host,
 * with the title, the four tracks as title and description, and an idle now-playing line; play
 * shown in place of pause; the other controls visible; the ad placeholder; and the control
 * colours.
 */
package com.AlmeRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ScreenTest {

    @Test
    public void opensWithTitleTrackListControlsAndAdArea() throws Exception {
        Activity activity = new Host().launch();

        assertEquals("title: Music\n"
                + "  Tone A - A 440 Hz tone\n"
                + "  Tone B - A 554 Hz tone\n"
                + "  Tone C - A 659 Hz tone\n"
                + "  Example Radio - A live stream\n"
                + "now playing: No track selected [0:00 / 0:00] seek bar 0/100 (play button)\n", Host.screenText(activity));
        // With no track selected the play button is shown and pause is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("Ad", ((TextView) ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        // the controls take the toolbar theme's swatch: a dark background and light icons
        assertTrue(((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor()
                != activity.getResources().getColor(R.color.controls_background));
        // 0xDFFFFFFF is white with alpha 0xDF, 223 of 255, the light text colour on the dark
        // controls.
        assertEquals(0xDFFFFFFF, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
    }
}
