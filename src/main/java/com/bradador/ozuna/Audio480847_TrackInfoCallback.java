/*
 * Shows the artist, album and year found for one track in the Audio480847 screen's track-info
 * fields, beside the item's own title and description.
 */
package com.bradador.ozuna;

final class Audio480847_TrackInfoCallback implements TrackInfoListener
{
    Audio480847_TrackInfoCallback(Audio480847 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.onTrackInfoProgressDone();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank rather than null, and the dialog still
        // opens.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This callback never has a stream title, so that field is always blank.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.onTrackInfoFieldsSet();
        owner.showingTrackInfo = true;
        owner.onShowingTrackInfo();
        owner.showDialog(2);
    }

    final Audio480847 owner;
    final AudioItem item;
}
