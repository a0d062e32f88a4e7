/*
 * Closes the getting-track-info progress dialog and shows a long toast with the
 * unable-to-get-track-info message; no details dialog follows.
 */
package com.ralvetia.ZikosAppsDev;

import android.widget.Toast;

final class TrackInfoTimeout implements Runnable {

	TrackInfoTimeout(AudioplayerActivity theActivity) {
		owner = theActivity;
	}

	public final void run()
	{
		owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final AudioplayerActivity owner;
}
