/*
 * Performs blocking HTTP GETs, multipart uploads, image fetches and file downloads over
 * HttpURLConnection. Each request is opened by open, which percent-encodes the URL and sets
 * timeouts. Responses go through readBody, which returns content only for 2xx codes, and copy
 * moves the bytes and closes the input. Each method disconnects in finally, and network or I/O
 * errors are caught and returned as NET_ERR, "", null or false depending on the method.
 */
package com.zallarix.weiyu.utils.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zallarix.weiyu.utils.constants.MacroDef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 同步HTTP请求，在线程池中调用。字符串结果不为null：连接失败返回MacroDef.NET_ERR，
 * 服务器返回非2xx或本地文件不存在返回""。
 */
public class HttpUtil {
	private static final String LOG_TAG = "HttpUtil";

	public static String httpGet(UrlString url) {
		return apiRequest("GET", url.getWithParamesUrl());
	}

	/**
	 * A non-2xx reply gives "", while exceptions such as connect or read timeouts give NET_ERR.
	 */
	public static String apiRequest(String method, String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod(method.toUpperCase());
			byte[] body = readBody(conn);
			return body == null ? "" : new String(body, "UTF-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, method + " " + url + " : " + e);
			return MacroDef.NET_ERR;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** 单个文件以表单字段"file"上传，文件名为本地文件名 */
	public static String uploadFile(UrlString url, String path) {
		List<UploadFile> files = new ArrayList<UploadFile>();
		files.add(new UploadFile(path, "file", new File(path).getName()));
		return uploadFile(url, files);
	}

	/** multipart/form-data POST到带参数的地址，每个文件一个部分 */
	public static String uploadFile(UrlString url, List<UploadFile> files) {
		// Every file is checked before any connection opens, so one missing file sends no request
		// and returns "".
		for (UploadFile f : files) {
			if (!new File(f.path).isFile()) {
				Log.e(LOG_TAG, "upload file not found: " + f.path);
				return "";
			}
		}
		String boundary = "----WyFormBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = open(url.getWithParamesUrl());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (UploadFile f : files) {
				// Each part is the boundary line, its headers, a blank line and then the raw file
				// bytes, followed by CRLF before the next boundary.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.formField
						+ "\"; filename=\"" + f.fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				copy(new FileInputStream(f.path), out);
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing delimiter is the boundary with a trailing "--".
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			// The body must be complete before readBody asks for the response code.
			out.close();
			byte[] body = readBody(conn);
			return body == null ? "" : new String(body, "UTF-8");
		} catch (Exception e) {
			Log.e(LOG_TAG, "upload " + url.getNoParamesUrl() + " : " + e);
			return MacroDef.NET_ERR;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** 下载失败返回null */
	public static Bitmap downloadImage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			byte[] body = readBody(conn);
			// decodeByteArray gives null when the bytes are not an image.
			return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
		} catch (Exception e) {
			Log.e(LOG_TAG, "image " + url + " : " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static boolean downloadFile(UrlString url, String path) {
		return downloadFile(url.getWithParamesUrl(), path);
	}

	/** 下载到path；失败或内容为空时删除文件并返回false */
	public static boolean downloadFile(String url, String path) {
		HttpURLConnection conn = null;
		File file = new File(path);
		try {
			conn = open(url);
			// Returns before creating any file when the status is not 2xx.
			if (conn.getResponseCode() / 100 != 2)
				return false;
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			long n;
			try {
				n = copy(conn.getInputStream(), out);
			} finally {
				out.close();
			}
			if (n > 0)
				return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "download " + url + " : " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Reached after an exception or a zero-byte body, so no empty or partial file is left.
		file.delete();
		return false;
	}

	/** 与Android的HTTP栈一样，对地址中的空格和非ASCII字符做百分号编码 */
	private static HttpURLConnection open(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (char c : url.toCharArray()) {
			// Printable ASCII, including '%', passes unchanged, so encoded URLs are kept; spaces,
			// control characters and non-ASCII become UTF-8 %XX escapes, for example 'é' to
			// %C3%A9.
			if (c > ' ' && c < 0x7f)
				sb.append(c);
			else
				for (byte b : String.valueOf(c).getBytes("UTF-8"))
					sb.append(String.format("%%%02X", b & 0xff));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
		// Connect timeout is 15 s and read timeout 30 s.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	/** 2xx时返回响应内容，否则返回null */
	private static byte[] readBody(HttpURLConnection conn) throws Exception {
		// Integer division groups statuses by hundreds: 204 passes, while 304 or 404 give null.
		if (conn.getResponseCode() / 100 != 2)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(conn.getInputStream(), bos);
		return bos.toByteArray();
	}

	/** 复制并关闭输入流，返回字节数 */
	private static long copy(InputStream in, OutputStream out) throws Exception {
		long total = 0;
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
		} finally {
			in.close();
		}
		return total;
	}
}
