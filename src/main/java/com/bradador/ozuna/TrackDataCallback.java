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
		// Only ERROR_REFUSED and ERROR_NO_STATUS keep the uri as lastBadHtml. Other codes are
		// ignored.
		if (errorCode == MetadataTask.ERROR_REFUSED ||
				errorCode == MetadataTask.ERROR_NO_STATUS) {
			owner.lastBadHtml = html;
		}
	}
	
}
