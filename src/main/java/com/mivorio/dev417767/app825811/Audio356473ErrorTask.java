/*
 * Runnable holding only its outer Audio356473, which serves both as the host of dialog 3 and as
 * the Context for the long toast.
 */
package com.mivorio.dev417767.app825811;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio356473ErrorTask
		implements Runnable
{
	final Audio356473	outer;
	Audio356473ErrorTask(Audio356473	outer)
	{
		this.outer=outer;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
