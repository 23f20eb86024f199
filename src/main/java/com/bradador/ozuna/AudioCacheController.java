package com.bradador.ozuna;

/** The download cache as its clients see it; {@link AudioCacheService} implements it. */
public interface AudioCacheController {

	/** Hears each change of a cache item's state. */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
	}
}
