package com.ralvetia.ZikosAppsDev;

/**
 * Track info listener bound to one AudioItem of the outer activity.
 */
final class AudioplayerActivity$16
        implements TrackInfoLoader.TrackInfoListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity this$0,
            AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        AudioplayerActivity.access$3300(this.outer, this.item,
                trackInfo);
    }

    @Override
    public final void onLoadError(String errorMessage, int statusCode) {
        // Only status codes -3 and -1 store the message on the activity. Any other code is dropped
        // without effect.
        if (statusCode == -3
                || statusCode == -1) {
            this.outer.trackInfoError = errorMessage;
        }
    }
}
