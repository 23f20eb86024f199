package com.bradador.ozuna;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache items of one cache file, by the uri they were downloaded from.  A cache file is a
  * JSON file in the app's private files. */
public class AudioCacheMap {

	/** A shared empty map, never to be changed. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Hears the result of deleting an item's file. */
	interface CacheMapListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	CacheMapListener cacheMapListener;
	AudioCacheController.StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(CacheMapListener cacheMapListener) { this.cacheMapListener = cacheMapListener; }

	private CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	synchronized void setPersisted(String fromUri, boolean mustPersist) { itemFor(fromUri).cached = mustPersist; }

	/** Sets the item's state, making the item if needed, and tells the status listener. */
	void setStatus(String fromUri, CacheItem.CacheState status) {
		synchronized (this) {
			itemFor(fromUri).state = status;
		}
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(fromUri, status);
	}

	synchronized void setProgress(String fromUri, int progress) { itemFor(fromUri).progress = progress; }

	synchronized void setFileName(String fromUri, String fileName) { itemFor(fromUri).localPath = fileName; }

	synchronized boolean hasItem(String fromUri) { return items.containsKey(fromUri); }

	/** The item has a kept copy. */
	synchronized boolean isInCache(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.cached;
	}

	synchronized CacheItem.CacheState getStatus(String fromUri) { return getItem(fromUri).state; }

	synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	/** The full path of the item's local copy, or "" when it has none. */
	synchronized String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null || item.localPath == null || item.localPath.isEmpty()) return "";
		return new File(getDirectory(), item.localPath).getPath();
	}

	String getDirectory() { return CachePrefs.getDirectory(); }

	/** A file name for the uri's copy: a digest of the uri, with the uri's extension. */
	String makeFileName(String fromUri) {
		String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex + extension;
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies the other map's items into this one; they replace items of the same uri. */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/** Writes the items to the private file. */
	synchronized void save(Context context, String fileName) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
					.put("cached", item.cached).put("localPath", item.localPath).put("progress", item.progress));
			}
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(array.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Reads a map from a private file; a missing file throws FileNotFoundException. */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				CacheItem item = map.itemFor(entry.getString("uri"));
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.cached = entry.getBoolean("cached");
				item.localPath = entry.optString("localPath", null);
				item.progress = entry.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
