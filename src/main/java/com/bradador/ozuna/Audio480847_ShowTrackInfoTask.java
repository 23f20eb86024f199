/*
 * Runnable that shows track info for an Audio480847 without any lookup data. It dismisses dialog 3
 * and reports that progress is done. It fills only the item's title and description and blanks the
 * other fields, then marks the owner as showing track info and shows dialog 2.
 */
package com.bradador.ozuna;

final class Audio480847_ShowTrackInfoTask implements Runnable
{
    Audio480847_ShowTrackInfoTask(Audio480847 audio, AudioItem audioItem)
    {
        this.owner = audio;
        this.item = audioItem;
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
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio480847 owner;
    final AudioItem item;
}
