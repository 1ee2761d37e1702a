/*
 * A WebView that joins nested scrolling as a child, so a scrolling parent can take part of each
 * vertical drag before and after the page scrolls. Every NestedScrollingChild method forwards to a
 * NestedScrollingChildHelper created in the constructors. onTouchEvent keeps state across one
 * gesture. ACTION_DOWN resets it and starts a vertical nested scroll. Each ACTION_MOVE offers the
 * delta to the parent first, lets the WebView scroll, then reports the consumed and unconsumed
 * parts. Pointer up or down, up and cancel stop the nested scroll.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Wrapper for WebView to support nested scrolling
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String logTag = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous touch point, corrected for how far the parent has shifted this view, so
     * each move yields a true finger delta.
     */
    private int lastMotionY;
    /**
     * Reused output array: after a dispatch, index 1 holds how far this view moved in its window.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Reused output array of the pre-scroll: index 1 holds how much of the vertical delta the
     * parent consumed.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Total window shift during the current gesture. It is added to each incoming event so the
     * WebView sees coordinates as if the view had not moved.
     */
    private int scrollOffsetY;

    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScrolling();
    }


    /**
     * The helper must exist before setNestedScrollingEnabled runs, because that call forwards to
     * it.
     */
    private void initNestedScrolling() {
        this.childHelper = new NestedScrollingChildHelper(this);
        this.setNestedScrollingEnabled(true);
    }


    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }


    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }


    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }


    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }


    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }


    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }


    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean retValue = false;

        // The MOVE branch shifts and passes on this copy, so the incoming event's own offset is
        // not applied twice.
        final MotionEvent eventCopy = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {
            this.scrollOffsetY = 0;
        }

        // Y is read before the offset is applied, so lastMotionY and deltaY stay in the event's
        // raw coordinates.
        int y = (int) event.getY();
        event.offsetLocation(0, this.scrollOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                retValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastMotionY 500 and y 470 give
                // deltaY 30.
                int deltaY = this.lastMotionY - y;

                // Start with nested pre scrolling
                if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    // If the parent consumed 10 of 30, only 20 is left for the WebView.
                    deltaY -= this.scrollConsumed[1];
                    eventCopy.offsetLocation(0, this.scrollOffset[1]);
                    this.scrollOffsetY += this.scrollOffset[1];
                }

                // Scroll WebView
                int oldY = getScrollY();
                // Subtracting the parent's shift keeps the next delta from counting the view's own
                // movement under the finger.
                this.lastMotionY = y - this.scrollOffset[1];
                // The scroll is clamped at the top only. Example: oldY 5 and deltaY -20 give
                // newScrollY 0, dyConsumed -5 and dyUnconsumed -15, and the -15 is handed to the
                // parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                // Finish with nested post scrolling
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                    this.lastMotionY -= this.scrollOffset[1];
                    eventCopy.offsetLocation(0, this.scrollOffset[1]);
                    this.scrollOffsetY += this.scrollOffset[1];
                }

                // The WebView scrolls itself from the shifted copy. The numbers above only
                // estimate its scroll for the parent.
                retValue = super.onTouchEvent(eventCopy);
                eventCopy.recycle();
                break;

            // Any pointer change ends the nested scroll, as well as lifting the finger or
            // cancelling.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                retValue = super.onTouchEvent(event);
                break;
        }

        return retValue;
    }


    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }


    @Override
    public boolean startNestedScroll(final int axes) {
        return this.childHelper.startNestedScroll(axes);
    }


    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }
}
