/*
 * Reports where external storage is mounted, whether it is available and how much space is left.
 */
package com.zallarix.weiyu.utils.file;

import android.os.Environment;
import android.os.StatFs;

/**
 * 外部存储信息。
 */
public class ExternalStorageInfo {

	/** 外部存储根目录，末尾不带"/" */
	public static String getDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean isExistExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 外部存储可用空间，单位MB */
	public static long getAvailableSize() {
		StatFs stat = new StatFs(getDirectory());
		// Bytes are computed in long and then truncated to MB: 1,500,000,000 free bytes give 1430.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
	}
}
