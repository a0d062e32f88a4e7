package com.ralvetia.ZikosAppsDev;

final class AudioplayerActivity$18 implements Runnable {

	AudioplayerActivity$18(AudioplayerActivity theActivity, AudioItem theAudioItem) {
		owner = theActivity;
		item = theAudioItem;
	}

	/**
	 * Fallback with no details. Same fields as a null result in $17, except access$5500 runs
	 * before they are set.
	 */
	public final void run()
	{
		owner.removeDialog(3);
		AudioplayerActivity.access$5300(owner);
		AudioplayerActivity.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		AudioplayerActivity.access$5100(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}

	private final AudioplayerActivity owner;
	private final AudioItem item;
}
