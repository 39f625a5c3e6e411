package com.alveTra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH + ".part" (the map's partial path), then moves it to
 * TO_PATH. Answers whose type is among UNACCEPTABLE_MIME_TYPES are refused. Reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts, each with FROM_URI and the
 * AUDIO_CACHE_FILENAME it was given. The CANCEL action is handled at once in onStartCommand: it
 * stops the running download of that URI, or drops a queued one.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.alveTra.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.alveTra.FileDownloader.broadcast.";
	private static final String EXTRA = "com.alveTra.extra.";
	private static final long PROGRESS_INTERVAL_MS = 500;

	/** URIs of the downloads started and not yet handled, and those of them cancelled. */
	private final Set<String> queuedUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() { super("FileDownloader"); }

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
		if (fromUri != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				if (queuedUris.contains(fromUri)) cancelledUris.add(fromUri);
			}
			else queuedUris.add(fromUri);
		}
		// The cancel is queued too (onHandleIntent skips it), so the service stops as usual.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		if (fromUri == null || toPath == null) return;
		try {
			download(intent, fromUri, toPath);
		} finally {
			queuedUris.remove(fromUri);
			cancelledUris.remove(fromUri);
		}
	}

	private void download(Intent intent, String fromUri, String toPath)
	{
		if (cancelledUris.contains(fromUri)) {
			send(broadcast("CANCELLED", intent));
			return;
		}
		send(broadcast("DOWNLOADING", intent).putExtra(EXTRA + "TO_PATH", toPath));
		File partial = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				sendError(intent, "HTTP " + code + " " + fromUri);
				return;
			}
			String type = connection.getContentType();
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				sendError(intent, "Unacceptable type " + type + " " + fromUri);
				return;
			}
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			File parent = partial.getParentFile();
			if (parent != null) parent.mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					if (cancelledUris.contains(fromUri)) break;
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						send(broadcast("PROGRESS", intent).putExtra(EXTRA + "TO_PATH", toPath)
								.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			if (cancelledUris.contains(fromUri)) {
				partial.delete();
				send(broadcast("CANCELLED", intent));
				return;
			}
			File file = new File(toPath);
			file.delete();
			if (!partial.renameTo(file)) throw new IOException("Unable to move " + partial + " to " + file);
			// Every input extra goes back, so AUTOPLAY and AUTOPLAY_INTENT reach the service.
			Intent downloaded = broadcast("DOWNLOADED", intent);
			downloaded.putExtras(intent);
			send(downloaded);
		} catch (IOException e) {
			partial.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private Intent broadcast(String name, Intent request)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	/** A download whose URI was cancelled ends CANCELLED however it failed (still connecting, for one). */
	private void sendError(Intent request, String message)
	{
		if (cancelledUris.contains(request.getStringExtra(EXTRA + "FROM_URI"))) send(broadcast("CANCELLED", request));
		else send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
