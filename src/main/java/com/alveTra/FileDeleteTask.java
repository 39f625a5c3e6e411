package com.alveTra;

import android.os.AsyncTask;

/** Deletes a file off the main thread and reports on the main thread. SKELETON */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener { void onDeleted(boolean isDeleted); }

	public FileDeleteTask(DeleteResultListener listener) { }

	@Override protected Boolean doInBackground(String... paths) { return false; }
}
