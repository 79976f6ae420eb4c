/*
 * Robolectric tests for the app's custom views and its Glide setup. An aspect-ratio image view is
 * built from attribute sets around a 200x100 drawable and measured under exact or unspecified
 * specs, alone and inside an ancestor that limits it. A recycler view is checked to drop its
 * adapter once removed from its parent, and the Glide singleton's decode format is read by
 * reflection. Each test builds its own views, so nothing is shared between them.
 */
package com.AlmeRix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * widthRatio and ratioAncestor are only ever added together, so a null ratio leaves the view
     * without any ancestor limit. The 200x100 drawable gives the 2:1 ratio that every expected
     * size in these tests follows.
     */
    private static AspectRatioImageView imageView(String mode, String widthRatio, String ancestor) {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioAncestor, ancestor);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * A positive size becomes an EXACTLY spec and zero becomes UNSPECIFIED, which lets the view
     * pick that dimension from its drawable; the result is {measured width, measured height}.
     */
    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(height, height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableByWidthHeightOrBoth() {
        // Width mode: 400 wide gives 400 / 2 = 200 high. Height mode: 300 high gives 300 x 2 = 600
        // wide.
        assertEquals(200, measure(imageView("width", null, null), 400, 0)[1]);
        assertEquals(600, measure(imageView("height", null, null), 0, 300)[0]);
        // With both modes and both sides fixed at 400x300, the width is kept and the height is
        // derived from it: 400 / 2 = 200.
        int[] both = measure(imageView("width|height", null, null), 400, 300);
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsNamedAncestor() {
        AspectRatioImageView view = imageView("width", "0.5", "@id/recycler");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        ancestor.addView(view);
        // 1000 x 0.5 = 500 wide at most, so a 200x100 image is 250 high
        assertEquals(250, measure(view, 800, 0)[1]);

        // in a window without that ancestor the walk ends at the top and nothing limits the view
        AspectRatioImageView unnamed = imageView("width", "0.5", "@id/recycler");
        // setup() gives the activity a window, so the view has parents, but none of them carries
        // R.id.recycler; 800 wide then gives 800 / 2 = 400 high.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unnamed);
        assertEquals(400, measure(unnamed, 800, 0)[1]);
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new PlaylistAdapter(activity, null, null, null));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from its parent detaches it from the window, and the test expects the
        // adapter to be gone afterwards.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesInArgb8888ThroughTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private in Glide and has no getter, so reflection reads the value the
        // singleton was built with.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
