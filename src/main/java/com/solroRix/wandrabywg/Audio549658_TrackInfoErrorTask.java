/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solroRix.wandrabywg;

import android.widget.Toast;

final class Audio549658_TrackInfoErrorTask implements Runnable {
   final Audio549658 activity;

   Audio549658_TrackInfoErrorTask(Audio549658 activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
