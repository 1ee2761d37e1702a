/*
 * Helpers that resolve theme attributes, wrap a context in an extra style and read the theme's
 * primary text colour. They share no state, so they can be called in any order.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme the episode screens tint their controls with.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id an attribute of the context's theme points at, or 0. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// When resolveAttribute finds nothing it returns false, and the 0 returned here means the
		// attribute is absent, so callers must check for 0 before using the id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with a style laid over its theme. */
	public static Context resolveStyle(Context context, int styleRes) {
		// Returns a new wrapper each call; the original context's theme is left untouched.
		return new ContextThemeWrapper(context, styleRes);
	}

	/** The primary text colour of the context's theme, or 0xDFFFFFFF when it has none. */
	public static int getTextColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// The fallback applies only when the theme has no textColorPrimary; the colour is read
		// with the array's own resolution.
		int color = a.getColor(0, 0xDFFFFFFF);
		// The TypedArray must be recycled after the colour is read and before returning, or it is
		// never given back for reuse.
		a.recycle();
		return color;
	}
}
