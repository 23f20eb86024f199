/*
 * Receives a TrackInfo for the item captured at construction and fills the activity's track
 * fields. Title and description come from the item; artist, album and year come from the
 * TrackInfo, or are empty strings when it is null; trackShoutcast is always emptied. Dialog 3 is
 * removed first, and after the fields are set, trackInfoDialogRequested is raised,
 * onShowingTrackInfo runs and dialog 2 is shown.
 */
package com.bradador.ozuna;

final class Audio480840_TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;

    final Audio480840 activity;

    Audio480840_TrackInfoCallback(Audio480840 audio480840, AudioItem audioItem) {
        this.activity = audio480840;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.onTrackInfoProgressDone();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.onTrackInfoFieldsSet();
        this.activity.trackInfoDialogRequested = true;
        this.activity.onShowingTrackInfo();
        this.activity.showDialog(2);
    }
}
