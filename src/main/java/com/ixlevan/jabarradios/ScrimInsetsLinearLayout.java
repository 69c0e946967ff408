/*
 * Lays a drawable over the window-inset strips around a LinearLayout's children. fitSystemWindows
 * copies the insets, turns drawing on only when a drawable was found, and posts a redraw for the
 * next animation frame. draw paints the children first and then the four strips. The drawable's
 * callback points at this view only while it is attached.
 */
package com.ixlevan.jabarradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * The only Rect is reused for each strip, so draw does not allocate.
     */
    private Rect tempBounds = new Rect();
    private Drawable scrimDrawable;
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the same styleable as the frame-layout variant, taking its index 0 as the drawable.
     * The view is set not to draw until insets arrive.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (arr == null) {
            return;
        }
        scrimDrawable = arr.getDrawable(0);
        arr.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The top and bottom strips span the full width, and the left and right strips fill only
        // the height between them. For example, with height 1920, top 63 and bottom 126, the side
        // strips run from y 63 to 1794.
        int width = getWidth(), height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The scroll offset is added so the strips stay over the visible edges. The canvas is
            // restored afterwards, so the children's drawing is unaffected.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The stored copy is read by draw on every frame. Returning true consumes the insets, so
        // child views do not receive them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registers the view as the drawable's callback while attached, so invalidations from
            // the drawable reach this view; onDetachedFromWindow removes it.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
