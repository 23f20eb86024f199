/*
 * On run, replaces the activity's dialog 3 with dialog 2, filling the track fields from the
 * captured item only: title and description come from the item, and artist, album, year and
 * trackShoutcast are set to empty strings. The activity's progress-done and showing hooks run
 * before the fields are written, onTrackInfoFieldsSet runs after them, and
 * trackInfoDialogRequested is set just before showDialog(2).
 */
package com.bradador.ozuna;

final class Audio480840_ShowTrackInfoTask implements Runnable {

    final AudioItem item;

    final Audio480840 activity;

    Audio480840_ShowTrackInfoTask(Audio480840 audio480840, AudioItem audioItem) {
        this.activity = audio480840;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.onTrackInfoProgressDone();
        this.activity.onShowingTrackInfo();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.onTrackInfoFieldsSet();
        this.activity.trackInfoDialogRequested = true;
        this.activity.showDialog(2);
    }
}
