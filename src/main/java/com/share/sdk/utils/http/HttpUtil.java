/*
 * Sends GET, form POST and multipart upload requests over HttpURLConnection, and downloads images.
 * The public methods build a URL and a body, then share request, which writes the body and an
 * optional file and reads the whole reply as UTF-8. Server error replies are returned as text, so
 * callers must parse the reply to tell success from failure.
 */
package com.share.sdk.utils.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

/**
 * 分享平台的 HTTP 请求（在 AsyncThread 中调用）。出错时返回服务器的错误内容，连接失败返回 ""。
 */
public class HttpUtil {
	private static final String LOG_TAG = "HttpUtil";
	/**
	 * The multipart boundary; it must not occur inside any field value or file content, or the
	 * server would split the body there.
	 */
	private static final String BOUNDARY = "----ShareSdkFormBoundary7d4a6d158c9";

	public static String httpGet(UrlString urlString) {
		// GET carries its parameters in the URL and sends no body.
		return request(urlString.getWithParamesUrl(), "GET", null, null, null);
	}

	/**
	 * 参数值已由 UrlString 编码，直接作为表单内容发送
	 */
	public static String httpPost(UrlString urlString) {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : urlString.getParame().entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Values are joined without further encoding, so a=1 and b=x%20y become "a=1&b=x%20y".
			body.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return request(urlString.getNoParamesUrl(), "POST", "application/x-www-form-urlencoded",
				body.toString(), null);
	}

	/**
	 * multipart 上传：参数作为文字字段（解码后发送），文件放在 file 的字段中
	 */
	public static String uploadImage(UrlString urlString, UploadFile file) {
		StringBuilder parts = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : urlString.getParame().entrySet()) {
				// The file's own field is skipped here, so it appears only once, as the file part
				// below.
				if (entry.getKey().equals(file.field)) {
					continue;
				}
				parts.append("--").append(BOUNDARY).append("\r\n");
				parts.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
				// Multipart text fields are sent raw, so the URL-encoded value is decoded first,
				// for example "x%20y" becomes "x y".
				parts.append(URLDecoder.decode(entry.getValue(), "UTF-8")).append("\r\n");
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "upload", e);
			return "";
		}
		// Only the header of the file part is built here; request streams the file bytes after it
		// and then writes the closing boundary.
		parts.append("--").append(BOUNDARY).append("\r\n");
		parts.append("Content-Disposition: form-data; name=\"").append(file.field)
				.append("\"; filename=\"").append(file.name).append("\"\r\n");
		parts.append("Content-Type: application/octet-stream\r\n\r\n");
		return request(urlString.getNoParamesUrl(), "POST", "multipart/form-data; boundary=" + BOUNDARY,
				parts.toString(), file);
	}

	/**
	 * @return 图片，失败为 null
	 */
	public static Bitmap downloadImage(String url) {
		try {
			HttpURLConnection conn = open(url, "GET");
			try {
				InputStream in = conn.getInputStream();
				// decodeStream yields null when the bytes are not a decodable image, and that null
				// is returned as is.
				return BitmapFactory.decodeStream(in);
			} finally {
				// The connection is released only after decoding, because the stream is read
				// through it.
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "downloadImage " + url, e);
			return null;
		}
	}

	private static String request(String url, String method, String contentType, String body, UploadFile file) {
		try {
			HttpURLConnection conn = open(url, method);
			try {
				// A null body means GET: no output stream is opened and no Content-Type is set.
				if (body != null) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", contentType);
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					if (file != null) {
						InputStream in = new FileInputStream(file.path);
						try {
							copy(in, out);
						} finally {
							in.close();
						}
						// The file part ends with CRLF and the final boundary, which ends with
						// "--" so the server knows no parts follow.
						out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
					}
					out.close();
				}
				// Status codes of 400 and above are read from the error stream, so the server's
				// error text reaches the caller instead of an exception.
				InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
				// getErrorStream can return null when the server sent no body; that case also
				// gives "".
				if (in == null) {
					return "";
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				copy(in, bytes);
				in.close();
				return bytes.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, method + " " + url, e);
			// Connection, timeout and I/O failures all give "", not null.
			return "";
		}
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		// The connection times out after 15 seconds and each read after 30 seconds; hitting either
		// throws an IOException, which request turns into "".
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
