/*
 * Passes metadata results for one audio item to the Audio549625 screen: track data goes to
 * showTrackInfo, and for an unreachable stream or a bad status the failing URL is kept in
 * lastBadUrl.
 */
package com.solroRix.wandrabywg;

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
	public final void onError(String url, int errNum)
	{
	    switch (errNum)
	    {
	    default:
	        break;

	    // Only these two codes store the stream URL; every other code is ignored.
	    case StreamInfoTask.ERROR_BAD_STATUS: 
	    case StreamInfoTask.ERROR_UNREACHABLE: 
	        audio.lastBadUrl = url;
	        break;
	    }
	}
}
