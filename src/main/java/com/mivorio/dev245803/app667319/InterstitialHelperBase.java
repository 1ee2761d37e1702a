package com.mivorio.dev245803.app667319;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	/**
	 * While awaitingItem is set, keeps the item from the first Paused broadcast, then clears the
	 * flag.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String str = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.STATE");
				// valueOf throws if STATE is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(str)) {
				case Paused:
					if (awaitingItem) {
						savedItem = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.CURRENT_ITEM");
						awaitingItem = false;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	boolean enabled = true;

	static boolean adShown;
	static Context appContext;
	static boolean awaitingItem;

	private static AudioServiceReceiver stateReceiver;
	static AudioItem savedItem;

	static void registerStateReceiver(Context c) {
		// Registers at most once; later calls do nothing until unregistered.
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app667319.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			c.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterStateReceiver(Context c) {
		if (stateReceiver != null) {
			try {
				c.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	private Runnable pendingAction;

	// Runs the pending action at most once
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract boolean canShow(Activity a);

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onActivityReady(Activity activity) {
	}

	/**
	 * Invoke once interstitial has been shown and then exited
	 */
	protected final void onAdDismissed() {
		// Both dismiss states run the action here; failure runs it only for
		// RUN_ON_DISMISS_OR_FAILURE.
		if (getState() == AdState.RUN_ON_DISMISS || getState() == AdState.RUN_ON_DISMISS_OR_FAILURE) {
			runPendingAction();
		}
		AdHelper.onInterstitialHandled();
	}

	/**
	 * Invoke if interstitial fails to display
	 */
	protected final void onAdFailed() {
		if (getState() == AdState.RUN_ON_DISMISS_OR_FAILURE) {
			runPendingAction();
		}
		AdHelper.onInterstitialHandled();
	}

	/**
	 * Fires off request to load advert
	 * 
	 * @return false if the pending action should run at once
	 */
	protected abstract boolean loadFor(Activity a);

	protected abstract boolean isLoaded();

	protected abstract int getState();

	/**
	 * Requests an interstitial for the activity and runs the given action at the point defined by {@link #getState()}.
	 * 
	 * @return the result of {@link #loadFor(Activity)}
	 */
	public final boolean show(Activity a, Runnable pendingAction) {
		// In RUN_BEFORE_AD the action runs before the request; the later runPendingAction finds it
		// cleared, so it does not run twice.
		this.pendingAction = pendingAction;
		if (getState() == AdState.RUN_BEFORE_AD) {
			runPendingAction();
			AdHelper.onInterstitialHandled();
		}

		boolean loadForResult = loadFor(a);
		// If the request was refused, the action runs now whatever the state, so the caller is not
		// left waiting for an ad.
		if (!loadForResult || getState() == AdState.RUN_AFTER_REQUEST) {
			runPendingAction();
			AdHelper.onInterstitialHandled();
		}

		return loadForResult;
	}
}
