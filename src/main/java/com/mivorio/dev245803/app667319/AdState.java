/*
 * Holds the int codes 0 to 3 for when a helper runs its pending action; the private constructor
 * means the class is never instantiated.
 */
package com.mivorio.dev245803.app667319;

/**
 * When an interstitial helper runs its pending action (InterstitialHelperBase.getState()).
 */
public final class AdState {
	public static final int RUN_BEFORE_AD = 0;
	public static final int RUN_AFTER_REQUEST = 1;
	public static final int RUN_ON_DISMISS = 2;
	public static final int RUN_ON_DISMISS_OR_FAILURE = 3;

	private AdState() {
	}
}
