package com.solroRix.wandrabywg;

/**
 * Forwards loaded track data to the activity and keeps the message of selected error codes.
 */
final class Audio549625_TrackDataListener extends MetadataCallback
{
	final Audio549625 audio;
	final AudioItem item;

	Audio549625_TrackDataListener(Audio549625 audio, AudioItem item)
	{
	    this.audio = audio;
	    this.item = item;
	}

	@Override
	public final void onTrackData(TrackData trackdata)
	{
	    audio.showTrackInfo(item, trackdata);
	}

	@Override
	public final void onError(String s, int i)
	{
	    switch (i)
	    {
	    default:
	        break;

	    // Only codes -3 and -1 store the message; every other code is ignored.
	    case -3: 
	    case -1: 
	        audio.lastBadHtml = s;
	        break;
	    }
	}
}
