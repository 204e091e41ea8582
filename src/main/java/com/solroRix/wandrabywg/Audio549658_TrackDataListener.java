package com.solroRix.wandrabywg;

/**
 * Holds the activity and item so the track-data result is shown against the item that requested
 * it.
 */
final class Audio549658_TrackDataListener extends MetadataCallback {
   final Audio549658 activity;
   final AudioItem item;

   Audio549658_TrackDataListener(Audio549658 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public void onError(String url, int errNum) {
      // Only these two codes keep the stream URL on the activity; every other code is ignored.
      switch (errNum) {
         case StreamInfoTask.ERROR_BAD_STATUS:
         case StreamInfoTask.ERROR_UNREACHABLE:
            activity.lastBadUrl = url;
         default:
            break;
      }
   }

   @Override
   public void onTrackData(final TrackData td) {
      activity.showTrackInfo(item, td);
   }
}
