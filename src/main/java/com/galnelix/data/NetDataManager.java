/*
 * Both request methods first merge the login fields in withUser, then open a connection with the
 * shared timeouts, send the data and read the reply through read. POST chooses the body format
 * itself: multipart when any image key names an existing file, URL-encoded form text otherwise.
 */
package com.galnelix.data;

import android.text.TextUtils;

import com.galnelix.common.util.ZwyFileOption;
import com.galnelix.net.ZwyDefine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求：表单提交，带图片时用multipart。已登录时自动加上token和user_id。
 * 在调用者的线程中阻塞执行，返回服务器的回复，失败时返回""
 */
public class NetDataManager {

	/**
	 * Used for both the connect and the read timeout, each counted on its own.
	 */
	private static final int TIME_OUT = 15 * 1000;
	private static final String CHARSET = "UTF-8";
	// Keys whose value, when it names an existing local file, is uploaded as that file.
	private static final List<String> FILE_KEYS = Arrays.asList("img", "img1", "img2", "img3", "img4");

	public static String connectServiceByPost(String url, Map<String, Object> params) {
		Map<String, Object> data = withUser(params);
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// hasFile scans the merged map, so a single file key with an existing path switches
			// the whole body to multipart.
			if (hasFile(data)) {
				String boundary = "----ZwyBoundary" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				writeMultipart(out, data, boundary);
				out.close();
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				OutputStream out = conn.getOutputStream();
				out.write(encode(data).getBytes(CHARSET));
				out.close();
			}
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String connectServiceByGet(String url, Map<String, Object> params) {
		String query = encode(withUser(params));
		if (query.length() > 0) {
			// Appends with & when the url already has a query: a url ending ?a=1 with query b=2
			// becomes ...?a=1&b=2.
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("GET");
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 用手机号和密码登录，返回服务器的回复
	 */
	public static String login(String phone, String password) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone_number", phone);
		params.put("password", password);
		return connectServiceByPost(ZwyDefine.getUrl(ZwyDefine.LOGIN), params);
	}

	private static Map<String, Object> withUser(Map<String, Object> params) {
		// A fresh LinkedHashMap leaves the caller's map untouched and sends the fields in the
		// order that map iterates.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if (params != null) {
			data.putAll(params);
		}
		UserDataManager user = UserDataManager.getInstance();
		if (user.isLogin()) {
			// Values the caller already passed win; the token is added only when it is not empty,
			// the user id whenever the user is logged in.
			if (!data.containsKey("token") && !TextUtils.isEmpty(user.getToken())) {
				data.put("token", user.getToken());
			}
			if (!data.containsKey("user_id")) {
				data.put("user_id", String.valueOf(user.getUserId()));
			}
		}
		return data;
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		// No cached reply is used, so every call reaches the server.
		conn.setUseCaches(false);
		return conn;
	}

	private static String text(Object value) {
		// Null values are sent as empty text, so {a: null} encodes as a=.
		return value == null ? "" : value.toString();
	}

	private static String encode(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder writes spaces as +, so {q: "a b", n: 1} becomes q=a+b&n=1.
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(text(entry.getValue()), CHARSET));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private static File fileOf(String key, Object value) {
		// Counts only for a listed key whose value is a non-empty string naming an existing
		// regular file; a path that does not exist is sent as plain text.
		if (FILE_KEYS.contains(key) && value instanceof String && ((String) value).length() > 0) {
			File file = new File((String) value);
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	private static boolean hasFile(Map<String, Object> data) {
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			if (fileOf(entry.getKey(), entry.getValue()) != null) {
				return true;
			}
		}
		return false;
	}

	private static void writeMultipart(OutputStream out, Map<String, Object> data, String boundary) throws Exception {
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
			File file = fileOf(entry.getKey(), entry.getValue());
			if (file == null) {
				out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n").getBytes(CHARSET));
				out.write(text(entry.getValue()).getBytes(CHARSET));
			} else {
				// Guessed from the file name, so .jpg gives image/jpeg; unknown extensions fall
				// back to a generic binary type.
				String type = URLConnection.guessContentTypeFromName(file.getName());
				if (type == null) {
					type = "application/octet-stream";
				}
				out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(CHARSET));
				// copy closes the file stream but leaves out open for the next part.
				ZwyFileOption.copy(new FileInputStream(file), out);
			}
			// Ends each part's body before the next boundary line.
			out.write("\r\n".getBytes(CHARSET));
		}
		// The closing boundary carries two trailing dashes and ends the body.
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// Status 400 and above is read from the error stream, so server error pages come back as
		// text like any other reply.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			// getErrorStream can be null, for example when the error reply has no body.
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZwyFileOption.copy(in, bytes);
		return bytes.toString(CHARSET);
	}
}
