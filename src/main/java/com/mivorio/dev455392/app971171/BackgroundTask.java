package com.mivorio.dev455392.app971171;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups, so a screen can cancel the running one whatever it is.
 */
abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
