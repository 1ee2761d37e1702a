/*
 * Paints a drawable over the edges of the layout that system windows cover, on top of the
 * children. The drawable is read from layout attributes at construction. fitSystemWindows stores
 * the insets and requests a redraw, and draw then paints four bands sized by those insets. Drawing
 * stays switched off until the first insets arrive, and the drawable holds this view as its
 * callback only while the view is attached.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Custom FrameLayout that draws an inset scrim drawable according to the status
 * bar inset set. The inset draw will happen in reaction to the
 * <code>fitSystemWindows(Rect)</code> callback.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;

	private Rect insets;
	private Rect scrimBounds = new Rect();

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray array = context.obtainStyledAttributes(attrs,
				AttrStyles.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
		if (array != null) {
			scrimDrawable = array.getDrawable(0);
			array.recycle();
			// Drawing stays off until fitSystemWindows supplies insets, since there is nothing to
			// paint without them.
			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first so that the scrim lies over them.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int saveCount = canvas.save();
			// Shifting by the scroll offset pins the bands to the visible edges instead of letting
			// them scroll with the content.
			canvas.translate(getScrollX(), getScrollY());

			// Top.
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom.
			scrimBounds.set(0, height - insets.bottom, width, height);
			// For a 1080x1920 view with a top inset of 63 and a bottom inset of 126, this band is
			// (0, 1794, 1080, 1920); the side bands then span 63 to 1794, so no corner is painted
			// twice.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right.
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null)
			scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
			scrimDrawable.setCallback(null);
	}

	/**
	 * Set a listener (callback) for when the insets are received.
	 *
	 * @param listener
	 *            Listener to notify.
	 */
	public void setOnInsetsCallback(OnInsetsCallback listener) {
		this.insetsCallback = listener;
	}

	/**
	 * Listener that can be set via {@link #setOnInsetsCallback(OnInsetsCallback)}
	 */
	public static interface OnInsetsCallback {
	}
}
