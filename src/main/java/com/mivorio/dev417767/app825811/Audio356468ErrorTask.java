/*
 * Runnable that closes dialog 3 on outer and reports the failure with a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev417767.app825811;

import android.widget.Toast;

final class Audio356468ErrorTask implements Runnable {
  final Audio356468 outer;
  
  Audio356468ErrorTask(Audio356468 activity) {
    outer = activity;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
