/*
 * Fills the Audio480622 screen's track-info fields from the item alone, with artist, album, year
 * and stream title blank, then closes dialog 3 and opens dialog 2.
 */
package com.bradador.ozuna;

final class Audio480622_ShowTrackInfoTask
    implements Runnable
{

    Audio480622_ShowTrackInfoTask(Audio480622 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.onTrackInfoProgressDone();
        owner.onShowingTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.onTrackInfoFieldsSet();
        // Set before showDialog(2), so the flag already holds when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio480622 owner;
    final AudioItem item;
}
