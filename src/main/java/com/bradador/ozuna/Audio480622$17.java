package com.bradador.ozuna;

final class Audio480622$17 implements TrackInfoListener
{

    Audio480622$17(Audio480622 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Closes dialog 3 and opens dialog 2 after the fields are filled. A null trackInfo still
        // shows dialog 2, with artist, album and year blank.
        this$0.removeDialog(3);
        this$0.onTrackInfoProgressDone();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast is always cleared here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.onTrackInfoFieldsSet();
        this$0.showingTrackInfo = true;
        this$0.onShowingTrackInfo();
        this$0.showDialog(2);
    }

    final Audio480622 this$0;
    final AudioItem item;
}
