/*
 * Passes one stream track's status-page result from MetadataTask to the Audio480622 screen that
 * started it, along with that track.
 */
package com.bradador.ozuna;

final class Audio480622_MetadataCallback implements MetadataTask.Callback
{

    Audio480622_MetadataCallback(Audio480622 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(IcecastMetadata metadata)
    {
        // MetadataTask calls this after onError too, with empty metadata, so the screen still gets
        // the item.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only ERROR_NO_STATUS and ERROR_REFUSED keep the uri in lastBadHtml; every other code is ignored.
        switch (code)
        {
        default:
            return;

        case MetadataTask.ERROR_NO_STATUS:
        case MetadataTask.ERROR_REFUSED:
            owner.lastBadHtml = html;
            break;
        }
    }

    final Audio480622 owner;
    final AudioItem item;
}
