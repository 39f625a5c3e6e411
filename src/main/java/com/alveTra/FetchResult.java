package com.alveTra;

import java.util.Locale;

/** A live stream's status from its server's /7.html line. */
public class FetchResult
{
	private static final FetchResult EMPTY = new FetchResult();

	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** One shared instance that marks "no stream info"; compared by reference. */
	public static FetchResult empty() { return EMPTY; }

	public String getSongTitle() { return songTitle; }

	/**
	 * Parses a Shoutcast status page: the text between &lt;body&gt; and &lt;/body&gt; is
	 * "current,status,peak,max,unique,bitrate,title", and the title may itself hold commas.
	 * Returns null when the page has no such line.
	 */
	static FetchResult parse(String html)
	{
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start < 0 || end < start)
			return null;
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return null;
		FetchResult result = new FetchResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.streamStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.songTitle = fields[6].trim();
		return result;
	}
}
