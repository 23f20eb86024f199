package com.bradador.ozuna;

final class Audio480622$18
    implements Runnable
{

    Audio480622$18(Audio480622 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Gives the same result as a null trackInfo in the listener, except that
        // onShowingTrackInfo runs before the fields are filled.
        this$0.removeDialog(3);
        this$0.onTrackInfoProgressDone();
        this$0.onShowingTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.onTrackInfoFieldsSet();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio480622 this$0;
    final AudioItem item;
}
