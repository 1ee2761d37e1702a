package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Sole purpose of this class is to ensure the text scrolls.
 */
public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Ensure scrolling takes place even if view is not focused.
	 * @return true
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Focus loss is not passed to super, so the marquee keeps scrolling when another view
		// takes focus.
		if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing window focus is likewise withheld from super, so scrolling continues behind
		// dialogs and other windows.
		if (hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
	}

}
