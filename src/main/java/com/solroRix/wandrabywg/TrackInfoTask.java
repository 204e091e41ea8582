package com.solroRix.wandrabywg;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread. The screens keep the running lookup under this
 * type, whatever it looks up, so they can cancel it when the progress dialog is cancelled or the
 * activity goes away.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
