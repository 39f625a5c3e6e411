package com.alveTra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's Shoutcast status line, /7.html on the stream's server. On success the
 * callback gets onFetched(result). An answer that can't be parsed gives
 * onFetchError(html, ERROR_UNPARSEABLE), an HTTP or I/O failure onFetchError(body or "",
 * ERROR_HTTP); both are followed by onFetched(FetchResult.empty()), so the screen's dialog
 * always follows.
 */
public class StreamInfoTask extends LoaderTask<String, FetchResult>
{
	public interface FetchCallback
	{
		void onFetchError(String html, int errorCode);
		void onFetched(FetchResult result);
	}

	static final int ERROR_UNPARSEABLE = -1;
	static final int ERROR_HTTP = -3;

	private final FetchCallback callback;
	// Set by doInBackground, read by onPostExecute.
	private String errorHtml;
	private int errorCode;

	public StreamInfoTask(FetchCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected FetchResult doInBackground(String... uris)
	{
		String html = "";
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(uris[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				InputStream errorStream = connection.getErrorStream();
				if (errorStream != null)
					html = readText(errorStream);
				throw new IOException("HTTP " + code);
			}
			html = readText(connection.getInputStream());
		} catch (IOException e) {
			errorHtml = html;
			errorCode = ERROR_HTTP;
			return FetchResult.empty();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		FetchResult result = FetchResult.parse(html);
		if (result == null) {
			errorHtml = html;
			errorCode = ERROR_UNPARSEABLE;
			return FetchResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(FetchResult result)
	{
		if (errorCode != 0)
			callback.onFetchError(errorHtml, errorCode);
		callback.onFetched(result);
	}

	private static String readText(InputStream in) throws IOException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
