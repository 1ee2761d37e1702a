/*
 * An abstract screen base. onCreate sets the layout, installs the toolbar when enabled and shows
 * Up only when a parent is reachable, then passes the theme's primary colour to
 * onToolbarSwatchReady. Up starts the first loadable class from getParentClassNamesArray with
 * CLEAR_TOP and finishes this screen.
 */
package com.mivorio.dev245803.app667319;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the list and episode screens: sets the screen's layout and its support Toolbar, with Up
 * to the first parent screen that exists.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent to go up to.
	 */
	public static class NavigationHelper {
		/**
		 * True if any class named by the screen's getParentClassNamesArray() loads.
		 */
		public boolean isParentReachable(Activity activity, String theme) {
			// Only a MivorioActivity can name parents, so any other activity is reported as
			// unreachable.
			return activity instanceof MivorioActivity && ((MivorioActivity) activity).findParentClass() != null;
		}
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called from onCreate with the toolbar's colours; -1 keeps the default.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById can find the toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		TypedValue value = new TypedValue();
		// resolveAttribute with true follows references, and the type test keeps only a colour
		// int, so a colorPrimary that is unset or not a plain colour gives -1.
		boolean resolved = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
		onToolbarSwatchReady(resolved ? value.data : -1, -1);
	}

	protected void setToolbarTitle(@StringRes int titleRes) {
		setTitle(titleRes);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeRelaunch) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass();
			if (parent != null) {
				// CLEAR_TOP reuses a running instance of the parent and removes the screens above
				// it, instead of stacking a new copy.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// This screen finishes even when no parent class loads, so Up then acts like Back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first class of getParentClassNamesArray() that loads, or null. */
	Class<?> findParentClass() {
		// Names are tried in array order, and the first that loads wins.
		for (String name : getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// try the next one
			}
		}
		return null;
	}
}
