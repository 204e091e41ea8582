/*
 * Runnable that sets the activity's track-info fields before any info arrives: title and
 * description from the item, the rest blank. It closes dialog 3, re-shows the preparing dialog,
 * fills the fields and shows dialog 2.
 */
package com.solroRix.wandrabywg;

final class Audio549658_TrackSetupTask implements Runnable {
   final Audio549658 activity;
   final AudioItem item;

   Audio549658_TrackSetupTask(Audio549658 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void run() {
      activity.removeDialog(3);
      activity.hidePreparingTrackInfoDialog();
      activity.showPreparingTrackInfoDialog();

      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.fillTrackInfoFieldsText();

      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
