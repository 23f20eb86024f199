/*
 * Connects a MetadataTask to its Audio480847 owner. Metadata goes to showTrackInfo together with
 * the stored item. An error never shows anything and at most leaves the response HTML in
 * lastBadHtml.
 */
package com.bradador.ozuna;

final class Audio480847_MetadataCallback implements MetadataTask.Callback
{
    Audio480847_MetadataCallback(Audio480847 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final IcecastMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Keeps the failed response only for these two error codes
        if(code == MetadataTask.ERROR_REFUSED || code == MetadataTask.ERROR_NO_STATUS)
            owner.lastBadHtml = html;

    }

    final Audio480847 owner;
    final AudioItem item;
}
