package com.mivorio.dev417767.app825811;

import android.widget.Toast;

final class Audio356474ErrorTask implements Runnable {
    final Audio356474 outer;

    Audio356474ErrorTask(final Audio356474 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The pending dialog is removed before the toast
        // appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
