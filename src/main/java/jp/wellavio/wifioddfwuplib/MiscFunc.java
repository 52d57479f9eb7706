/*
 * Fetches a short text reply over HTTP in a single call, opening, reading and disconnecting the
 * connection itself.
 */
package jp.wellavio.wifioddfwuplib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MiscFunc
{
	/**
	 * GET url with timeoutMs as connect and read timeout. Returns the trimmed body on status 200,
	 * null on any other status or error.
	 */
	public static String HttpGetString(String url, int timeoutMs)
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			// getResponseCode sends the request. Any status other than 200 returns null without
			// reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			// Reads to the end of the stream. Each read may wait up to timeoutMs, so a slow reply
			// can take longer than that in total.
			while ((len = in.read(buf)) > 0) {
				body.write(buf, 0, len);
			}
			return body.toString("UTF-8").trim();
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
