package com.bradador.ozuna;

/** Callback for a {@link MetadataTask}. */
 final class Audio480625$16 implements MetadataTask.Callback {

	final Audio480625 owner;

	/** The item whose metadata was requested. */
	final AudioItem item;
	

	Audio480625$16(Audio480625 owner, AudioItem item) { 
		this.owner = owner;
		this.item = item;  
	}


	@Override
	public final void onMetadata(IcecastMetadata result) {
		// Passes the requested item along with the metadata to the owner.
		owner.showTrackInfo(item, result);
	}


	@Override
	public final void onError(String filename, int error) {
		// Only codes -3 and -1 record the filename in owner.lastHtml; any other code is ignored.
		switch (error) {
			case -3:
			case -1:
				owner.lastHtml = filename;
				break;
		}
	}
}
