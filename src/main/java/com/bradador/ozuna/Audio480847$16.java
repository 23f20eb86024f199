package com.bradador.ozuna;

final class Audio480847$16 implements MetadataTask.Callback
{
    Audio480847$16(Audio480847 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final IcecastMetadata metadata)
    {
        // Shows the metadata for the item captured when this callback was created.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int responseCode)
    {
        // Keeps the failed response only for these two error codes
        if(responseCode == -3 || responseCode == -1)
            owner.lastBadHtml = badHtml;

    }

    final Audio480847 owner;
    final AudioItem item;
}
