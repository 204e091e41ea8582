/*
 * Turns a track lookup for one audio item into the track info dialog. Title and description come
 * from the item; artist, album and year come from the result, or become empty strings when it is
 * null. The Shoutcast field is cleared, and the playlist view is refreshed before the dialog
 * opens.
 */
package com.solroRix.wandrabywg;

/**
 * Fills the track info fields from a lookup result, then swaps the progress dialog for the info one.
 */
final class Audio549625_TrackInfoListener implements InfoCallback
{

	final Audio549625 audio;
	final AudioItem item;

	Audio549625_TrackInfoListener(Audio549625 audio, AudioItem item)
	{
	    this.audio = audio;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
	    audio.removeDialog(Audio549625.DIALOG_GETTING_TRACK_INFO);
	    audio.stopBlinking();
	    audio.trackInfoTitle = item.title;
	    if (trackinfo != null)
	    {
	        audio.trackInfoArtist = trackinfo.artist;
	        audio.trackInfoAlbum = trackinfo.album;
	        audio.trackInfoYear = trackinfo.year;
	    } else
	    {
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	    }
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.updatePlaylistView();
	    audio.showingTrackInfo = true;
	    audio.startRefreshAnimation();
	    audio.showDialog(Audio549625.DIALOG_TRACK_INFO);
	}
}
