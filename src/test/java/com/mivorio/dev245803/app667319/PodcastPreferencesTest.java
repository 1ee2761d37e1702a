/*
 * Checks, through Robolectric, that the play-mode list on the preferences screen and
 * PodcastPreferences.getDefaultPlayMode agree. Before any change, both show the stream default.
 * After the list's value changes to download, the summary text and the mode read back change
 * together.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void shownPlayModeIsWhatScreensRead() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary().toString());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

		// The value is set as the enum's name, which is the string getDefaultPlayMode parses back
		// into PlayerType.DOWNLOAD.
		playMode.setValue(PlayerType.DOWNLOAD.name());
		assertEquals("Download, then play", playMode.getSummary().toString());
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
	}
}
