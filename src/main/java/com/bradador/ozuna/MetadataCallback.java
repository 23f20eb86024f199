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
	public final void onError(String html, int errorResourceId) {
		// Only error codes -1 and -3 keep the returned HTML in lastBadHtml. Other errors are
		// dropped.
		switch (errorResourceId) {
			case -1:
			case -3:
				audio.lastBadHtml = html;
				break;
		}
	}
}
