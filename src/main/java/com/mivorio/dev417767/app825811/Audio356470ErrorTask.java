/*
 * Runnable that, when run, removes dialog 3 from its Audio356470 owner and shows a long toast,
 * using the owner as the toast's Context.
 */
package com.mivorio.dev417767.app825811;

import android.widget.Toast;

final class Audio356470ErrorTask implements Runnable {
    final Audio356470 owner;

    Audio356470ErrorTask(Audio356470 audio) {
        owner = audio;
    }

    /**
     * Dismisses dialog 3 and reports the failure by toast instead of opening dialog 2.
     */
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
