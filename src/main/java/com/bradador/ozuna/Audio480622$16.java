package com.bradador.ozuna;

/**
 * Metadata callback tied to one AudioItem; results go back to the activity that created it.
 */
final class Audio480622$16 implements MetadataTask.Callback
{

    Audio480622$16(Audio480622 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(IcecastMetadata metadata)
    {
        this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 keep the HTML in lastBadHtml; every other code is ignored.
        switch (code)
        {
        default:
            return;

        case -1: 
        case -3: 
            this$0.lastBadHtml = html;
            break;
        }
    }

    final Audio480622 this$0;
    final AudioItem item;
}
