package com.ralvetia.ZikosAppsDev;

final class TrackInfoFallback implements Runnable {

	TrackInfoFallback(AudioplayerActivity theActivity, AudioItem theAudioItem) {
		owner = theActivity;
		item = theAudioItem;
	}

	/**
	 * Fallback with no details. Same fields as a null result in TrackInfoDialogCallback, except
	 * removeTrackInfoDialog runs before they are set.
	 */
	public final void run()
	{
		owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioplayerActivity.removeTrackInfoGuard(owner);
		AudioplayerActivity.removeTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		AudioplayerActivity.composeTrackInfoText(owner);
		owner.trackInfoShown = true;
		owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}

	private final AudioplayerActivity owner;
	private final AudioItem item;
}
