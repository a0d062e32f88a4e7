package com.ralvetia.ZikosAppsDev;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	TrackInfoDialogCallback(AudioplayerActivity theActivity, AudioItem theAudioItem) {
		owner = theActivity;
		item = theAudioItem;
	}

	/**
	 * A null result shows the dialog with blank artist, album and year. The progress dialog is
	 * removed and trackInfoShown set before the info dialog is shown.
	 */
	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		AudioplayerActivity.removeTrackInfoGuard(owner);
		owner.infoTitle = item.title;
		if(trackDetails != null)
		{
			owner.infoArtist = trackDetails.artist;
			owner.infoAlbum = trackDetails.album;
			owner.infoYear = trackDetails.year;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		AudioplayerActivity.composeTrackInfoText(owner);
		owner.trackInfoShown = true;
		AudioplayerActivity.removeTrackInfoDialog(owner);
		owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}

	private final AudioplayerActivity owner;
	private final AudioItem item;
}
