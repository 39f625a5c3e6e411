package com.alveTra;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on the main thread. A file already gone counts as deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener { void onDeleted(boolean isDeleted); }

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) { this.listener = listener; }

	@Override protected Boolean doInBackground(String... paths)
	{
		boolean isDeleted = true;
		for (String path : paths) {
			File file = new File(path);
			isDeleted &= file.delete() || !file.exists();
		}
		return isDeleted;
	}

	@Override protected void onPostExecute(Boolean isDeleted)
	{
		if (listener != null) listener.onDeleted(isDeleted);
	}
}
