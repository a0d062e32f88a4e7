package com.ralvetia.ZikosAppsDev;

/**
 * Listener tied to one activity and item. A successful lookup is handed to the activity together
 * with the item.
 */
final class AudioplayerActivity$16 implements TrackInfoLoader.TrackInfoListener {

	AudioplayerActivity$16(AudioplayerActivity theActivity, AudioItem theAudioItem) {
		owner = theActivity;
		item = theAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo information)
	{
		AudioplayerActivity.access$3300(owner, item, information);
	}

	@Override
	public final void onTrackInfoError(String fileLocation, int dbId)
	{
		// Only error codes -3 and -1 record the failed location.
		if(dbId == -3 || dbId == -1)
		{
			owner.trackInfoErrorLocation = fileLocation;
		}
	}

	private final AudioplayerActivity owner;
	private final AudioItem item;
}
