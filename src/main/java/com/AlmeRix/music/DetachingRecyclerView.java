/*
 * A RecyclerView that sets its adapter to null whenever it is removed from a window.
 */
package com.AlmeRix.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag also removes and recycles the current child views, and nothing here sets
        // the adapter again on reattach.
        swapAdapter(null, true);
    }
}
