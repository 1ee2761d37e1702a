/*
 * Checks that SetRingtoneService, given an asset audio item for the notification slot, either
 * makes it the default notification sound and broadcasts RINGTONE_SET, or broadcasts ERROR and
 * leaves no default when the asset does not exist. Each test runs the service's intent handler
 * directly and reads the outcome from the broadcasts Robolectric recorded.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * onHandleIntent is called synchronously on a created service, so its broadcasts are recorded
	 * before this returns; only the last one counts as the result, and any earlier ones are
	 * ignored.
	 */
	private String setNotification(String file) {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(
				new Intent(app, SetRingtoneService.class)
						.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(file, "Silence", "", AudioItem.Type.ASSET))
						.putExtra(SetRingtoneService.AUDIO_FOLDER, "Podcast25721")
						.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void assetBecomesDefaultNotification() {
		assertEquals(SetRingtoneService.RINGTONE_SET, setNotification("silence.wav"));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(sound);
		// The new default must be a content URI, not a file or asset path.
		assertEquals("content", sound.getScheme());
	}

	@Test
	public void missingAssetSendsError() {
		assertEquals(SetRingtoneService.ERROR, setNotification("missing.wav"));
		// A failed copy must leave the notification default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION));
	}
}
