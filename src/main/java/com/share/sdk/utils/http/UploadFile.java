/*
 * Describes one local file for HttpUtil.uploadImage: its path for reading, the multipart field it
 * fills, and the filename sent for it.
 */
package com.share.sdk.utils.http;

import java.io.File;

/**
 * 要上传的本地文件：路径、表单字段名、上传时的文件名
 */
public class UploadFile {
	final String path;
	final String field;
	final String name;

	public UploadFile(String path, String field, String name) {
		this.path = path;
		this.field = field;
		this.name = name;
	}

	/**
	 * @return 文件字节数，文件不存在时为 0
	 */
	public long length() {
		return new File(path).length();
	}
}
