package com.ralvetia.ZikosAppsDev;

/**
 * Receives a track's details, or null when there are none.
 */
public interface TrackInfoCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
