package com.mivorio.dev245803.app667319;

/**
 * Stand-in for the ad service's interstitial bookkeeping: an interstitial helper reports here that
 * its request is over, so none counts as showing.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void onInterstitialHandled() {
		InterstitialHelperBase.adShown = false;
	}
}
