package com.bradador.ozuna;

/**
 * Tied to one item; onMetadata hands the result to showTrackInfo along with the item captured at
 * construction.
 */
final class Audio480840$16 implements MetadataTask.Callback {

    final AudioItem item;

    final Audio480840 activity;

    Audio480840$16(Audio480840 audio480840, AudioItem audioItem) {
        this.activity = audio480840;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // The message is only kept for error codes -3 and -1
        if (code != -3 && code != -1) {
            return;
        }
        this.activity.lastErrorMessage = message;
    }

    @Override
    public final void onMetadata(IcecastMetadata loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }
}
