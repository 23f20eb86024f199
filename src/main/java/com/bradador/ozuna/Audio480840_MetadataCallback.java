package com.bradador.ozuna;

/**
 * Tied to one item; onMetadata hands the result to showTrackInfo along with the item captured at
 * construction.
 */
final class Audio480840_MetadataCallback implements MetadataTask.Callback {

    final AudioItem item;

    final Audio480840 activity;

    Audio480840_MetadataCallback(Audio480840 audio480840, AudioItem audioItem) {
        this.activity = audio480840;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        // The uri is only kept for ERROR_REFUSED and ERROR_NO_STATUS
        if (code != MetadataTask.ERROR_REFUSED && code != MetadataTask.ERROR_NO_STATUS) {
            return;
        }
        this.activity.lastBadHtml = html;
    }

    @Override
    public final void onMetadata(IcecastMetadata loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }
}
