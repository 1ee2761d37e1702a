/*
 * Shows the preference screen built from the podcast preferences resource and keeps each list
 * preference's summary equal to its chosen entry. The play-mode summary is set on every resume.
 * While the fragment is resumed it listens to the default shared preferences, so a list preference
 * edited then gets its summary refreshed at once.
 */
package com.mivorio.dev245803.app667319;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Shows the preferences for the Podcast.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}
	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings != null)
			settings.unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the play-mode summary here because changes made while paused reached no
		// listener.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings != null)
			settings.registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The changed key may belong to a preference of another type; only a list preference takes
		// its chosen entry as its summary.
		final Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

}
