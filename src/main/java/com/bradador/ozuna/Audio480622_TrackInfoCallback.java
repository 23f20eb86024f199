/*
 * Handles a finished track-info lookup for an Audio480622 activity. It closes dialog 3 and reports
 * that progress is done. It then copies the item's title and description, plus the lookup's
 * artist, album and year, into the activity's fields. Last, it flags the activity and shows dialog
 * 2.
 */
package com.bradador.ozuna;

final class Audio480622_TrackInfoCallback implements TrackInfoListener
{

    Audio480622_TrackInfoCallback(Audio480622 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.onTrackInfoProgressDone();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year left blank.
        if (trackInfo != null)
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.onTrackInfoFieldsSet();
        owner.showingTrackInfo = true;
        owner.onShowingTrackInfo();
        owner.showDialog(2);
    }

    final Audio480622 owner;
    final AudioItem item;
}
