package com.alveTra;

import android.os.AsyncTask;

/** The common type of the three track-info tasks. */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
