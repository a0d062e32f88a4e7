package com.ralvetia.ZikosAppsDev;

import android.widget.Toast;

final class AudioplayerActivity$19
        implements Runnable {
    final AudioplayerActivity outer;

    AudioplayerActivity$19(AudioplayerActivity this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast instead of opening dialog
        // 2.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
