package com.bradador.ozuna;

/** Callback for a {@link MetadataTask}. */
 final class Audio480625_MetadataCallback implements MetadataTask.Callback {

	final Audio480625 owner;

	/** The item whose metadata was requested. */
	final AudioItem item;
	

	Audio480625_MetadataCallback(Audio480625 owner, AudioItem item) { 
		this.owner = owner;
		this.item = item;  
	}


	@Override
	public final void onMetadata(IcecastMetadata result) {
		// Passes the requested item along with the metadata to the owner.
		owner.showTrackInfo(item, result);
	}


	@Override
	public final void onError(String html, int code) {
		// Only ERROR_REFUSED and ERROR_NO_STATUS record the uri in owner.lastBadHtml; any other code is ignored.
		switch (code) {
			case MetadataTask.ERROR_REFUSED:
			case MetadataTask.ERROR_NO_STATUS:
				owner.lastBadHtml = html;
				break;
		}
	}
}
