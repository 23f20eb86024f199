/*
 * Handles each intent on the IntentService worker thread. It derives a file name and MIME type
 * from the item, fills MediaStore columns for the chosen sound kind, and has copy write the audio
 * either into a new MediaStore entry (Android Q and later) or into a public-folder file that is
 * registered afterwards. The resulting uri becomes the default sound. A local broadcast then
 * reports success or the exception's message. The reply is built before the work, so the success
 * answer already carries the type, and it is replaced only on failure.
 */
package com.bradador.ozuna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Copies a track (an asset in AUDIO_FOLDER, or a remote file) to the shared ringtones,
  * notifications or alarms folder, registers it with MediaStore and makes it the default sound of
  * RINGTONE_TYPE; answers RINGTONE_SET, or ERROR with ERROR_MESSAGE. */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.bradador.ozuna.SetRingtoneService.";

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent reply = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
		try {
			// Notification and alarm have their own folders; every other type, including the
			// TYPE_RINGTONE default, goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The source name is the part after the last slash, e.g. "media/song.mp3" gives
			// "song.mp3"; a uri without a slash is taken whole.
			String source = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			int dot = source.lastIndexOf('.');
			// A title replaces the base name, with every character other than word characters,
			// spaces, dots and hyphens turned to "_", and keeps the source extension: title "Rock
			// & Roll" with source "song.mp3" gives "Rock _ Roll.mp3".
			String name = TextUtils.isEmpty(item.title) ? source
				: item.title.replaceAll("[^\\w .-]", "_") + (dot >= 0 ? source.substring(dot) : "");
			String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(source.substring(dot + 1)) : null;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Only the flag matching the type is set true, and IS_MUSIC is false in every case.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri sound;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The shared folders are written through MediaStore.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				// Here the row is inserted before the bytes exist, and the audio is then streamed
				// into the uri that MediaStore returns.
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (sound == null) throw new IOException(getString(R.string.unable_to_save_file, name));
				copy(item, folder, getContentResolver().openOutputStream(sound));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// If the folder cannot be made, the FileOutputStream below throws and the error
				// reply is sent.
				dir.mkdirs();
				File file = new File(dir, name);
				// Here the file is written first and then registered by its absolute path in DATA,
				// the reverse order of the branch above.
				copy(item, folder, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (sound == null) throw new IOException(getString(R.string.unable_to_save_file, name));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			// Any IOException or runtime failure, such as a null item, replaces the success reply;
			// the message can be null.
			reply = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		// Sent in both outcomes, with the default category added, through the local broadcast
		// manager so only receivers in this process hear it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies the track, from the assets or from the network, and closes the output. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		// The outer finally closes out even when opening the input throws, so the given stream is
		// always closed.
		try {
			// Asset uris are joined to the folder with "/" unless the folder is empty; other uris
			// are opened as URLs.
			InputStream in = item.isAsset()
				? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream();
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}
}
