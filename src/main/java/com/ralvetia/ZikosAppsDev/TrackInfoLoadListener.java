/*
 * Relays the results of a track-info load to the activity: successful info goes to
 * showTrackDetails with the stored item, and unreadable or missing-file errors record the file
 * location on the activity.
 */
package com.ralvetia.ZikosAppsDev;

final class TrackInfoLoadListener implements TrackInfoLoader.TrackInfoListener {

	TrackInfoLoadListener(AudioplayerActivity theActivity, AudioItem theAudioItem) {
		owner = theActivity;
		item = theAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo information)
	{
		AudioplayerActivity.showTrackDetails(owner, item, information);
	}

	@Override
	public final void onTrackInfoError(String fileLocation, int code)
	{
		// Other error codes are ignored and leave trackInfoErrorLocation unchanged.
		if(code == TrackInfoLoader.ERROR_UNREADABLE || code == TrackInfoLoader.ERROR_FILE_NOT_FOUND)
		{
			owner.trackInfoErrorLocation = fileLocation;
		}
	}

	private final AudioplayerActivity owner;
	private final AudioItem item;
}
