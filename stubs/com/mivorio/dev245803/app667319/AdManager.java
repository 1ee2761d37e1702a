package com.mivorio.dev245803.app667319;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's facade: no ad is ever available, so an interstitial request runs
 * its pending action at once and a banner request shows nothing.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Runs the action the ad would have run after it. */
	public static void showInterstitial(Activity activity, Runnable pendingAction) {
		pendingAction.run();
	}

	/** No banner is available: the layout stays empty. */
	public static void loadBanner(Activity activity, LinearLayout contentAdLayout) {
	}

	/** A screen came back to the front: nothing to reload. */
	public static void onRestart() {
	}

	/** A screen stopped: no ad to pause. */
	public static void pause(Activity activity) {
	}
}
