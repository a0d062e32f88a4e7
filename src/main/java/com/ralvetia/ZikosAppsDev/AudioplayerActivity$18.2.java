package com.ralvetia.ZikosAppsDev;

final class AudioplayerActivity$18
        implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity this$0,
            AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Opens the info dialog with only title and location. Every other field is blanked so
        // values from an earlier track don't carry over.
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        AudioplayerActivity.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.location;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
