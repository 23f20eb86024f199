package com.bradador.ozuna;

final class MetadataCallback implements MetadataTask.Callback {
	final Audio480835 audio;

	final AudioItem item;

	MetadataCallback(Audio480835 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(IcecastMetadata icecastMetadata) {
		audio.showTrackInfo(item, icecastMetadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only ERROR_NO_STATUS and ERROR_REFUSED keep the uri in lastBadHtml. Other errors are
		// dropped.
		switch (code) {
			case MetadataTask.ERROR_NO_STATUS:
			case MetadataTask.ERROR_REFUSED:
				audio.lastBadHtml = html;
				break;
		}
	}
}
