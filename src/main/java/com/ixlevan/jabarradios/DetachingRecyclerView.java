/*
 * RecyclerView that clears its adapter whenever it leaves the window; the constructors only pass
 * through to RecyclerView's own.
 */
package com.ixlevan.jabarradios;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** RecyclerView that drops its adapter when detached from the window. */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views currently shown, so the detached
        // view keeps neither the adapter nor its item views.
        swapAdapter(null, true);
    }
}
