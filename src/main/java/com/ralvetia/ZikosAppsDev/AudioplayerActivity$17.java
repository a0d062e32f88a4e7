package com.ralvetia.ZikosAppsDev;

final class AudioplayerActivity$17 implements TrackInfoCallback {

	AudioplayerActivity$17(AudioplayerActivity theActivity, AudioItem theAudioItem) {
		owner = theActivity;
		item = theAudioItem;
	}

	/**
	 * A null result shows the dialog with blank artist, album and year. Dialog 3 is removed and
	 * trackInfoShown set before dialog 2 is shown.
	 */
	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		owner.removeDialog(3);
		AudioplayerActivity.access$5300(owner);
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
		AudioplayerActivity.access$5100(owner);
		owner.trackInfoShown = true;
		AudioplayerActivity.access$5500(owner);
		owner.showDialog(2);
	}

	private final AudioplayerActivity owner;
	private final AudioItem item;
}
