/*
 * Persists an AudioCacheMap, handed over as a Parcelable extra, into a private app file and
 * replaces the file's contents. It then broadcasts the outcome with the file name so that senders
 * can match it.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE index to the app file FILENAME and broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev245803.app667319.extra.AUDIO_CACHE");
		String result = "SAVED";
		try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			// A null map extra throws NullPointerException here; it is caught as a
			// RuntimeException and reported as ERROR.
			map.write(out);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.mivorio.dev245803.app667319.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
