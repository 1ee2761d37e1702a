/*
 * Loads the audio cache index on the IntentService worker thread and reports it by broadcast. Each
 * request names a private app file, and the result broadcast always carries that name back so a
 * receiver can match it. The action of the broadcast tells success from failure.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index in the app file FILENAME and broadcasts LOADED with it as AUDIO_CACHE (an empty
 * index when the file does not exist yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev245803.app667319.extra.FILENAME");
		Intent done = new Intent("com.mivorio.dev245803.app667319.AudioCacheLoader.broadcast.LOADED");
		// A missing file is not an error and yields an empty map under LOADED. A truncated or
		// corrupt file lands in the second catch instead.
		try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
			done.putExtra("com.mivorio.dev245803.app667319.extra.AUDIO_CACHE", AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			done.putExtra("com.mivorio.dev245803.app667319.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			done.setAction("com.mivorio.dev245803.app667319.AudioCacheLoader.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.mivorio.dev245803.app667319.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
