/*
 * Re-exports three generated R.styleable index arrays under one nested class. Each field refers to
 * the very array R holds, so its attribute indexes match R's.
 */
package com.mivorio.dev245803.app667319;

/**
 * The styleables the custom views read; each is declared in res/values/attrs.xml.
 */
public final class AttrStyles {
	public static final class Styleables {
		/** Index 0: the scrim drawable; shared by the frame, linear and relative scrim layouts. */
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		/** Index 0: the tint, a colour or a colour state list. */
		public static final int[] TintableImageView = R.styleable.TintableImageView;
		/** Index 0: the animation duration in ms. */
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
