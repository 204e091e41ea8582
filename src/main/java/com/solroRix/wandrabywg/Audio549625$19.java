package com.solroRix.wandrabywg;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast.
 */
final class Audio549625$19 implements Runnable
{

	final Audio549625 audio;

	Audio549625$19(Audio549625 audio)
	{
	    this.audio = audio;
	}

	@Override
	public final void run()
	{
	    audio.removeDialog(3);
	    // The 1 is Toast.LENGTH_LONG.
	    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
