/*
 * Runs each intent on its own worker thread. It opens the episode's audio from the first source
 * that applies, copies it into the MediaStore in the folder for the chosen sound type, and makes
 * the new entry the default sound for that type. One broadcast, limited to this app, reports
 * RINGTONE_SET or ERROR.
 */
package com.mivorio.dev245803.app667319;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an episode's audio (an asset under AUDIO_FOLDER, a local file, the downloaded copy or the
 * remote file) into the shared Ringtones, Notifications or Alarms collection and makes it the
 * default sound of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev245803.app667319.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev245803.app667319.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev245803.app667319.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The AudioItem comes from the intent as a parcelable extra.
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A missing type means the default ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The result stays ERROR unless both the copy and the default setting succeed.
		String result = ERROR;
		try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
			// The file name is the URI's last path segment, so "ep/show.mp3" gives "show.mp3".
			Uri sound = copyToMediaStore(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			// Runtime failures land here too, such as a missing item or a MediaStore refusal, so
			// ERROR is still broadcast.
			e.printStackTrace();
		}
		Intent done = new Intent(result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Limiting the broadcast to this package keeps other apps from receiving it.
		done.setPackage(getPackageName());
		sendBroadcast(done);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// Sources are tried in order: asset, local file, the downloaded copy, then the remote
		// file.
		if (item.isAsset())
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		if (item.isLocalFile())
			return new FileInputStream(Uri.parse(item.uri).getPath());
		// This is the path the download cache would use for this URI. A copy that already exists
		// avoids the network.
		File downloaded = new File(AudioCacheMap.EMPTY.createFilePath(item.uri));
		if (downloaded.exists())
			return new FileInputStream(downloaded);
		// A live stream has no end to copy, so without a cached copy it reaches the exception
		// below.
		if (item.isRemote() && !item.isLiveStream())
			return HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
		throw new IOException("No audio for " + item.uri);
	}

	private Uri copyToMediaStore(InputStream in, String name, String title, int type) throws IOException {
		// The notification and alarm types pick their own shared folder, and any other type uses
		// Ringtones.
		String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(title) ? name : title);
		// guessContentTypeFromName returns null for an unknown extension, and audio/mpeg is used
		// in that case.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// At most one of the three flags is true, matching the type that was asked for.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		OutputStream out;
		// From Android Q onward the row is created first and written through the resolver under
		// RELATIVE_PATH. Older versions write the file into the public folder themselves and then
		// register its path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = resolver.openOutputStream(uri);
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
			// The public folder may not exist yet, so it is created first.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
		}
		// The output is closed before the uri is checked, so the copy is complete before the sound
		// is set.
		try (OutputStream to = out) {
			byte[] buffer = new byte[16384];
			// Reads continue until read returns -1, copying up to 16 KB at a time.
			for (int n; (n = in.read(buffer)) >= 0; )
				to.write(buffer, 0, n);
		}
		// A null uri means no MediaStore row was created, and the exception makes the broadcast
		// report ERROR.
		if (uri == null)
			throw new IOException("MediaStore refused " + name);
		return uri;
	}
}
