/*
 * Downloads a URL to a file on the calling thread, with 15-second connect and read timeouts. It
 * creates the parent directories and streams the body in 8 KB chunks. Progress goes to the
 * listener as whole percentages that only rise and stay below 100. 100 is sent once, after both
 * streams are closed. Any failure, including a non-200 response, goes to onError with the
 * exception message instead.
 */
package com.galnelix.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载
 */
public class ZwyHttpClientUtils {

	private static final int TIME_OUT = 15 * 1000;

	public interface ZwyDownloadListener {
		/** percent: 0-100，100为下载完成 */
		void onProgressChanged(String fileName, int percent);

		void onError(String msg);
	}

	/**
	 * 阻塞下载url到savePath，通过listener报告进度，失败时调用onError
	 */
	public static void downLoadFile(String url, String savePath, String title, ZwyDownloadListener listener) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length; then no intermediate progress is
			// reported, only the final 100.
			long total = conn.getContentLength();
			File file = new File(savePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int last = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					if (total > 0) {
						int percent = (int) (done * 100 / total);
						// With a total of 1,000,000 bytes, the first 8192-byte chunk gives 0 and
						// is skipped, and the second gives 1 and is reported. Reaching 100 inside
						// the loop is held back for the call after the loop.
						if (percent > last && percent < 100) {
							last = percent;
							listener.onProgressChanged(title, percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			listener.onProgressChanged(title, 100);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
