package com.bradador.ozuna;


final class TrackDataCallback implements MetadataTask.Callback {

	final Audio502540 owner;
	final AudioItem item;
	
	TrackDataCallback(Audio502540 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(IcecastMetadata icyMetadata) {
		owner.showTrackInfo(item, icyMetadata);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html as lastBadHtml. Other codes are
		// ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
	
}
