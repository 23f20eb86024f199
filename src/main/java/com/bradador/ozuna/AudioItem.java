package com.bradador.ozuna;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a {@link Playlist}: where it is and what it is called. */
public class AudioItem implements Parcelable {

	/** The kinds of entries the track-type arrays name. */
	public enum Type {
		/** A file under the app's assets, in the playlist's folder. */
		ASSET("asset"),
		/** A remote audio file, which the download cache may keep. */
		FILE("file"),
		/** A live stream. */
		STREAM("stream"),
		/** A remote M3U playlist, which expanding replaces with the tracks it lists. */
		PLAYLIST("playlist");

		/** The name the resource arrays use. */
		final String key;

		Type(String key) { this.key = key; }

		boolean isLiveStream() { return this == STREAM; }

		/** The type an array entry names; an unknown name is a remote file. */
		static Type fromKey(String key) {
			for (Type type : values()) if (type.key.equalsIgnoreCase(key)) return type;
			return FILE;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	/** A placeholder that is the same as no track. */
	static AudioItem empty() { return EMPTY; }

	boolean isAsset() { return type == Type.ASSET; }

	/** A remote file can be downloaded into the cache; assets and live streams can't. */
	boolean isCacheable() { return type == Type.FILE; }

	/** True when the uri is a web address worth sharing. */
	boolean isWebLink() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** The same track: same uri, type and title. */
	boolean isSameAs(AudioItem other) {
		return other != null && other != EMPTY && this != EMPTY && type == other.type
				&& TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** Null-tolerant {@link #isSameAs}. */
	static boolean areSame(AudioItem a, AudioItem b) { return a != null && a.isSameAs(b); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
