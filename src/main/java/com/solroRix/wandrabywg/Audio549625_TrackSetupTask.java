/*
 * Runnable that opens the track info dialog for one audio item without any lookup result, clearing
 * the artist, album, year and Shoutcast fields. Unlike the info callback, it starts the refresh
 * animation before filling the fields, not after updating the view.
 */
package com.solroRix.wandrabywg;

/**
 * Fallback that shows the info dialog using only the item's own title and description.
 */
final class Audio549625_TrackSetupTask implements Runnable
{

	final Audio549625 audio;
	final AudioItem item;

	Audio549625_TrackSetupTask(Audio549625 audio, AudioItem item)
	{
	    this.audio = audio;
	    this.item = item;
	}

	@Override
	public final void run()
	{
	    audio.removeDialog(Audio549625.DIALOG_GETTING_TRACK_INFO);
	    audio.stopBlinking();
	    audio.startRefreshAnimation();
	    audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.updatePlaylistView();
	    audio.showingTrackInfo = true;
	    audio.showDialog(Audio549625.DIALOG_TRACK_INFO);
	}
}
