package com.mivorio.dev245803.app667319;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/**
 * Stand-in for the analytics service's facade: names and ids come from the app's own manifest and
 * theme; nothing is reported anywhere.
 */
public final class AnalyticsHelper {
	private AnalyticsHelper() {
	}

	/** The theme's primary colour, or -1 when the theme has none. */
	public static int getThemeColor(Context context) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : -1;
	}

	/** The app's name, as shared in "listening to" texts; the colour is the one from getThemeColor. */
	public static String getAppName(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The label resource of the named activity, or 0 when it has none. */
	public static int getActivityId(Context context, String className) {
		try {
			return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).labelRes;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** The activity name for an id from getActivityId; empty for 0. */
	public static String getActivityName(Context context, int activityId) {
		return activityId == 0 ? "" : context.getString(activityId);
	}
}
