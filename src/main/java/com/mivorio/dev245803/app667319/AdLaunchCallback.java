/*
 * Wraps a screen and an intent as a Runnable, so that an interstitial helper can start that screen
 * once its ad is done.
 */
package com.mivorio.dev245803.app667319;

import android.app.Activity;
import android.content.Intent;

/**
 * The action run once an interstitial is done with: starts the screen's intent.
 */
public class AdLaunchCallback implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public AdLaunchCallback(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
