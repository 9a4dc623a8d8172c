/*
 * Reports a failed track-info request: when run, it closes the waiting dialog on the held
 * Audio356474 and shows a long toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev417767.app825811;

import android.widget.Toast;

final class Audio356474ErrorTask implements Runnable {
    final Audio356474 outer;

    Audio356474ErrorTask(final Audio356474 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // The pending dialog is removed before the toast appears.
        outer.removeDialog(Audio356474.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
