package com.mivorio.dev245803.app667319;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preferences for the Podcast.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (a_4 != null) {
			final PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.b);
			// Swap in the inflated screen and request binding if it changed.
			final boolean changed;
			if (preferenceScreen != a_4.b) {
				if (a_4.b != null)
					a_4.b.l();
				a_4.b = preferenceScreen;
				changed = true;
			} else {
				changed = false;
			}
			if (changed && preferenceScreen != null) {
				b = true;
				if (c_3 && !e.hasMessages(1))
					e.obtainMessage(1).sendToTarget();
			}
			// onResume relies on this field, so the key must name a ListPreference on the screen;
			// it is the same key getDefaultPlayMode reads.
			playModePreference = (ListPreference)a_4.b.b("DEFAULT_PLAY_MODE");
		} else {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so summaries only update while the fragment is
		// visible.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings != null)
			settings.unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the summary before listening resumes, covering changes made while paused.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings != null)
			settings.registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only list preferences get their summary updated; other keys are ignored.
		final Preference pref = a(key);
		if (pref instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}

}
