package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity that shows the podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Falls back to STREAM when no default play mode is stored; a stored value that names no
	 * PlayerType makes valueOf throw.
	 */
	public static PlayerType getDefaultPlayMode(final Context context) {
		PlayerType type = PlayerType.STREAM;
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings != null)
			type = PlayerType.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		return type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
				new PodcastPreferencesFragment()).commit();

		final ActionBar actionBar;
		// The toolbar is optional in the layout; without it, whatever getSupportActionBar returns
		// is configured instead, and nothing when it is null.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Configure the action bar. The two argument-less calls cannot be told apart; both are
			// pointed at show(), which changes nothing on a shown bar.
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		AdManager.pause(this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// No break: after finish the item still goes to super, whose result is returned.
				finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
