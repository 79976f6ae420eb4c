/*
 * An ImageView that measures itself to keep its drawable's intrinsic proportions, optionally
 * capped by a fraction of a chosen ancestor's size. The constructor reads the styled attributes
 * once into final fields. onMeasure then takes the content space (spec size minus padding) and may
 * shrink it from the ancestor. It picks one of four sizing modes from the two flags and hands
 * exact specs to ImageView's own measurement.
 */
package com.AlmeRix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that maintains the aspect ratio of the image obtained from
 * its drawable when rendered.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags below come from the same attribute, aspectRatioMode, read as a bit mask: bit 1
     * enables width-based sizing and bit 2 enables height-based sizing.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int ratioParentId;

    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The attributes are read with the caller's defStyle, and the array is recycled once all
        // five values are read.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // The mode value is tested bit by bit: 3 sets both flags, 1 sets width only, 2 sets height
        // only, and 0 (the default) sets neither, so onMeasure falls back to plain ImageView
        // sizing.
        this.useWidthRatio = (typedArray.getInt(
                R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
        this.useHeightRatio = (typedArray.getInt(
                R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
        // With the NO_ID default, the ancestor walk in onMeasure never runs.
        this.ratioParentId = typedArray.getResourceId(
                R.styleable.AspectRatioImageView_ratioAncestor, View.NO_ID);
        // Both ratios default to 1.0, and when both are 1 the ancestor walk is skipped even if an
        // ancestor id is set.
        this.widthRatio = typedArray.getFloat(
                R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(
                R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        typedArray.recycle();

    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);

        final int padding = this.getPaddingLeft() + this.getPaddingRight();
        final int vpadding = this.getPaddingTop() + this.getPaddingBottom();

        // These are the content sizes. They are taken from the spec size whatever its mode and can
        // go negative when the padding exceeds the spec.
        double maxWidth = (MeasureSpec.getSize(pWidthMeasureSpec) - padding);
        double maxHeight = (MeasureSpec.getSize(pHeightMeasureSpec) - vpadding);

        // If a parent view was specified, scale the maximum available
        // dimensions
        if (this.ratioParentId != View.NO_ID &&
                (this.widthRatio != 1 || this.heightRatio != 1)) {

            // The walk goes up from the direct parent and stops at the first view whose id
            // matches, so only the nearest matching ancestor counts.
            View parent = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (parent != null) {
                if (parent.getId() == this.ratioParentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params == null)
                        break;

                    // The ancestor's measured size may come from an earlier layout pass. A
                    // positive explicit layout size overrides it, while MATCH_PARENT and
                    // WRAP_CONTENT are negative and keep the measured value.
                    int pw = parent.getMeasuredWidth();
                    int ph = parent.getMeasuredHeight();

                    if (params.width > 0) pw = params.width;

                    if (params.height > 0) ph = params.height;

                    // For example, an ancestor width of 1000, widthRatio 0.5 and padding 20 give
                    // mw = 480. That value only replaces maxWidth when it is positive and smaller.
                    double mw = (pw * this.widthRatio) - padding;
                    double mh = (ph * this.heightRatio) - vpadding;

                    if (mw > 0 && maxWidth > mw)
                        maxWidth = mw;

                    if (mh > 0 && maxHeight > mh)
                        maxHeight = mh;

                    break;
                }

                // the window root's parent is not a view: the walk ends there
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable image = this.getDrawable();

        // Return the view dimensions directly if there is no drawable
        if (image == null) {
            super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
            return;
        }

        // With both flags set, the image is fitted inside the box by the smaller scale. For
        // example, a 480x300 box and a 200x100 image give wr 2.4, hr 3.0 and ratio 2.4, so 480x240
        // plus padding.
        if (this.useWidthRatio && this.useHeightRatio) {

            double iw = image.getIntrinsicWidth();
            double ih = image.getIntrinsicHeight();
            // A drawable with no intrinsic size reports -1, so measurement falls back to the
            // default.
            if (iw <=0 || ih <=0 ) {
                super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
            }
            else {
                double wr = Math.abs(maxWidth / iw);
                double hr = Math.abs(maxHeight / ih);

                double ratio = Math.min(wr, hr);

                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                int measuredWidth = (int) ((iw * ratio) + 0.5) + padding;
                int measuredHeight = (int) ((ih * ratio) + 0.5) + vpadding;

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            }
        } else if (this.useWidthRatio) {
            // This scales the height based on a set width

            double iw = image.getIntrinsicWidth();
            if (iw <=0 ) {
                super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
            }
            else {

                // The incoming width spec is kept and the height is forced. For example, maxWidth
                // 400 and an 800x600 image give a height of 300 plus vertical padding.
                int measuredHeight = (int) (0.5 + maxWidth * image.getIntrinsicHeight() / iw) + vpadding;

                super.onMeasure(pWidthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            }
        } else if (this.useHeightRatio) {
            // This scales the width based on a set height

            double ih = image.getIntrinsicHeight();
            if (ih <=0 )
            {
                super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
            }
            else {
                // This mirrors the width-only case: a maxHeight of 300 and an 800x600 image give a
                // width of 400 plus horizontal padding.
                int measuredWidth = (int) (0.5 + maxHeight * image.getIntrinsicWidth() / ih) + padding;

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        pHeightMeasureSpec);
            }
        } else {

            // With neither flag set, ImageView measures normally, though an ancestor cap may
            // already have been computed.
            super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);

        }

    }
}
