package com.ralvetia.ZikosAppsDev;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

	AudioplayerActivity$19(AudioplayerActivity theActivity) {
		owner = theActivity;
	}

	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	private final AudioplayerActivity owner;
}
