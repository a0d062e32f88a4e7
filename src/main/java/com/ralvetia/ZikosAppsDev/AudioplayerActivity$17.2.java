package com.ralvetia.ZikosAppsDev;

final class AudioplayerActivity$17
        implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity this$0,
            AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReady(TrackDetails result) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank, so values from
        // an earlier track don't remain.
        if (result != null) {
            this.outer.infoArtist = result.artist;
            this.outer.infoAlbum = result.album;
            this.outer.infoYear = result.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The comment is always cleared, whatever the result.
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        AudioplayerActivity.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
