/*
 * Reports a failed background delete of a cache file as an error broadcast keyed by its path; a
 * successful delete sends nothing.
 */
package com.alveTra;

final class CacheDeleteListener implements FileDeleteTask.DeleteResultListener {
	final AudioCacheService service;
	final String path;

	CacheDeleteListener(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}

	@Override
	public void onDeleted(boolean isDeleted) {
		if(!isDeleted)
			service.broadcastErrorMessage(path, service.getString(R.string.unable_to_delete_file, path));
	}
}
