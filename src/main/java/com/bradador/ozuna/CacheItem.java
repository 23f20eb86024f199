package com.bradador.ozuna;

/** What the download cache knows of one track: its state and its local copy. */
public class CacheItem {

	/** The download states the cache gives an item, and the play states the screens mark it with. */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The downloaded copy is kept: it must not be deleted. */
	public boolean cached;
	public CacheState state = CacheState.NONE;
	/** The local copy's file name in the cache directory. */
	public String localPath;
	/** The download progress. */
	public int progress;

	private static final CacheItem EMPTY = new CacheItem();

	/** The item of a track the cache does not know. */
	static CacheItem empty() { return EMPTY; }
}
