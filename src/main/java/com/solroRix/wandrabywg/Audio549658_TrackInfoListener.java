/*
 * Fills the activity's track-info fields from one item's info: title and description come from the
 * item, artist, album and year from ti or blank when ti is null, and shoutcast is always blanked.
 * It then re-shows the preparing dialog and shows dialog 2.
 */
package com.solroRix.wandrabywg;

final class Audio549658_TrackInfoListener implements InfoCallback {
   final Audio549658 activity;
   final AudioItem item;

   Audio549658_TrackInfoListener(Audio549658 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void onTrackInfo(final TrackInfo ti) {
      activity.removeDialog(3);
      activity.hidePreparingTrackInfoDialog();

      activity.trackInfoTitle = item.title;
      if (ti != null) {
         activity.trackInfoArtist = ti.artist;
         activity.trackInfoAlbum = ti.album;
         activity.trackInfoYear = ti.year;
      }
      else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.fillTrackInfoFieldsText();

      activity.showingTrackInfo = true;
      activity.showPreparingTrackInfoDialog();
      activity.showDialog(2);
   }
}
