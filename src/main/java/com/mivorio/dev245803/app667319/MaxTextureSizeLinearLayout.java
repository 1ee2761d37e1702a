/*
 * LinearLayout that, on its first draw, stores the hardware canvas's maximum bitmap width and
 * height in TextureLimits' static fields. It then turns its own drawing off, so later frames skip
 * onDraw.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Needed for onDraw to run at all, since a LinearLayout skips drawing by default.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Record the maximum bitmap size of the hardware-accelerated canvas
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}

		// Disabled after the first pass, whether or not limits were recorded, so the measurement
		// happens once.
		setWillNotDraw(true);
	}
}
