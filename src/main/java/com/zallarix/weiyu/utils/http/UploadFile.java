/*
 * Holds one file of a multipart upload: its local path, form field name and file name, all fixed
 * at construction.
 */
package com.zallarix.weiyu.utils.http;

/**
 * multipart上传的一个文件：本地路径、表单字段名、上传的文件名。
 */
public class UploadFile {
	final String path;
	final String formField;
	final String fileName;

	public UploadFile(String path, String formField, String fileName) {
		this.path = path;
		this.formField = formField;
		this.fileName = fileName;
	}
}
