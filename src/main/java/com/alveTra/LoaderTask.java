package com.alveTra;

import android.os.AsyncTask;

/**
 * The common type of the three track-info tasks, so a screen can hold and cancel whichever one
 * runs. Results reach the callbacks in onPostExecute, on the main thread; a cancelled task calls
 * none.
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
