/*
 * Runnable that ends a failed track-info lookup on the Audio549625 screen it was built with.
 */
package com.solroRix.wandrabywg;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a failure toast.
 */
final class Audio549625_TrackInfoErrorTask implements Runnable
{

	final Audio549625 audio;

	Audio549625_TrackInfoErrorTask(Audio549625 audio)
	{
	    this.audio = audio;
	}

	@Override
	public final void run()
	{
	    // removeDialog drops the dialog instead of hiding it, so the next showDialog creates it
	    // afresh.
	    audio.removeDialog(Audio549625.DIALOG_GETTING_TRACK_INFO);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
