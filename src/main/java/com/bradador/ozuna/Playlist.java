package com.bradador.ozuna;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The ordered tracks of one playlist screen, with its current track and play modes. */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** Why the list moves on: a user skip, or the end of the track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The playlist's identity, shared by the list a screen builds and the one it expands. */
	public String id;
	public String title;
	/** The asset folder that asset uris are relative to; empty means the assets root. */
	public String folder;
	/** The screen that shows this playlist. */
	public String className;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
	public ExpandMode expandMode;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** The play order in shuffle mode: the item indexes in the order they are played. */
	private List<Integer> order;
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) order.add(i);
	}

	/** True when a track type names a remote playlist, which only the manager can expand. */
	static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromKey(types[i]) == AudioItem.Type.PLAYLIST && !TextUtils.isEmpty(files[i]))
				return true;
		}
		return false;
	}

	int size() { return items.size(); }

	boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	/** The item at index, or null for an invalid index. */
	AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	int getCurrentIndex() { return currentIndex; }

	void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

	boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

	AudioItem getCurrentItem() { return getItem(currentIndex); }

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) if (items.get(i).isSameAs(item)) return i;
		return -1;
	}

	int indexOfUri(String uri) {
		if (uri == null) return -1;
		for (int i = 0; i < items.size(); i++) if (uri.equals(items.get(i).uri)) return i;
		return -1;
	}

	/** The same logical playlist, whatever its tracks: the ids match. */
	boolean isSamePlaylist(Playlist other) { return other != null && id != null && id.equals(other.id); }

	/** This very list object. */
	boolean matches(Object other) { return other == this; }

	boolean hasSameOrder(Playlist other) { return other != null && order.equals(other.order); }

	/** Makes a new random play order that starts with the current track. */
	void shuffle() {
		Collections.shuffle(order, new Random());
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private int indexAt(int position) {
		return playbackMode == PlaybackMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOf(int index) {
		return playbackMode == PlaybackMode.SHUFFLE ? order.indexOf(index) : index;
	}

	/** Moves to the next track in play order.  A user skip wraps at the end; the end of a track
	  * repeats it in ONE_TRACK mode and wraps only in ALL_TRACKS mode.
	  * @return false when the end of a track is the end of the list. */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track in play order, wrapping at the start. */
	void previous() {
		if (items.isEmpty()) return;
		int position = positionOf(currentIndex) - 1;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("title", title).put("folder", folder).put("className", className)
			.put("repeatMode", repeatMode.name()).put("playbackMode", playbackMode.name())
			.put("currentIndex", currentIndex).put("order", new JSONArray(order));
		if (expandMode != null) json.put("expandMode", expandMode.name());
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
				.put("description", item.description).put("type", item.type.name())
				.put("artist", item.artist).put("album", item.album).put("year", item.year));
		}
		return json.put("items", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
				track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
		playlist.folder = json.optString("folder", null);
		playlist.className = json.optString("className", null);
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
		if (json.has("expandMode")) playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
		JSONArray order = json.getJSONArray("order");
		if (order.length() == items.size()) {
			playlist.order.clear();
			for (int i = 0; i < order.length(); i++) playlist.order.add(order.getInt(i));
		}
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}


	/** Loads a playlist from, or saves it to, a JSON file in the app's files directory.
	  * Another thread may cancel a load by setting {@link #state} to CANCELLED. */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;

		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private Playlist loaded;

		public PlaylistLoader() { this(null); }

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

		boolean isPending() { return state == LoadState.PENDING; }

		boolean isRunning() { return state == LoadState.RUNNING; }

		boolean isCancelled() { return state == LoadState.CANCELLED; }

		boolean hasFailed() { return state == LoadState.FAILED; }

		/** Reads the file; a file that is not there throws FileNotFoundException, and one that
		  * holds no playlist leaves the loader failed. */
		void load(Context context, String filename) throws IOException {
			if (isCancelled()) return;
			state = LoadState.RUNNING;
			String text;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
			if (isCancelled()) return;
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				loaded = fromJson(json);
				state = LoadState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
			}
		}

		/** The playlist the last load read. */
		Playlist createPlaylist(Context context) { return loaded; }

		/** Writes the playlist with the time of saving. */
		void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				byte[] data = playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}
	}


	/** Builds a playlist from the four track arrays (files, titles, descriptions, types).  An
	  * entry of type playlist is downloaded as M3U and replaced by the tracks it lists.  Another
	  * thread may {@link #cancel} the build, which also ends a download. */
	public static class PlaylistBuilder {

		public String id;
		public String title;
		public String className;
		public ExpandMode expandMode;
		public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private enum BuildState { PENDING, RUNNING, DONE }

		private volatile BuildState state = BuildState.PENDING;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;
		private final List<AudioItem> items = new ArrayList<>();

		/** A builder for a screen's own list. */
		public PlaylistBuilder(Context context) { }

		/** A builder that expands the playlist with the given id and title. */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		boolean isPending() { return state == BuildState.PENDING; }

		boolean isRunning() { return state == BuildState.RUNNING; }

		boolean isCancelled() { return cancelled; }

		void cancel() {
			cancelled = true;
			HttpURLConnection download = connection;
			if (download != null) download.disconnect();
		}

		/** Adds the tracks of the four string-array resources. */
		PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** Adds one track per file; a missing title, description or type is empty. */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = BuildState.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.Type type = AudioItem.Type.fromKey(entry(types, i));
				if (type == AudioItem.Type.PLAYLIST) {
					try {
						addPlaylistTracks(files[i], entry(descriptions, i));
					} catch (IOException e) {
						failed = true;
					}
				} else {
					items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
				}
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return index < array.length ? array[index] : "";
		}

		/** Downloads an M3U playlist and adds the files it lists, titled by their #EXTINF lines. */
		private void addPlaylistTracks(String url, String description) throws IOException {
			HttpURLConnection download = (HttpURLConnection) new URL(url).openConnection();
			connection = download;
			try {
				if (cancelled) return;
				download.setConnectTimeout(15000);
				download.setReadTimeout(15000);
				if (download.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(url + ": HTTP " + download.getResponseCode());
				BufferedReader reader = new BufferedReader(new InputStreamReader(download.getInputStream(), "UTF-8"));
				String title = null;
				for (String line; !cancelled && (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(new URL(url), line).toString();
						if (TextUtils.isEmpty(title)) title = uri.substring(uri.lastIndexOf('/') + 1);
						items.add(new AudioItem(uri, title, description, AudioItem.Type.FILE));
						title = null;
					}
				}
			} finally {
				connection = null;
				download.disconnect();
			}
		}

		/** The playlist, or null when a remote playlist could not be read. */
		Playlist build() {
			state = BuildState.DONE;
			if (failed || cancelled) return null;
			Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
			playlist.className = className;
			playlist.expandMode = expandMode;
			playlist.playbackMode = playbackMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}
}
