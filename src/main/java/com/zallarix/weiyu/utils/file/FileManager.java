/*
 * Builds the app's storage paths under the external storage directory, and creates the app folder
 * and its image, voice, log and crash subfolders when the class loads. Path getters build on
 * getAppDir, so each result has the form base/weiyu/sub/name. deleteCache removes a whole
 * directory tree. checkCache trims the voice and image folders through processFoler once they grow
 * past a fixed count.
 */
package com.zallarix.weiyu.utils.file;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件管理。
 */
public class FileManager {
	private static final String LOG_TAG = "FileManager";
	
	/**
	 * Read once at class load; every path below is built on this value.
	 */
	private static final String DIR_BASE = ExternalStorageInfo.getDirectory();
	// 应用目录
	private static String appDir = "weiyu";
	// 子目录
	private static final String DIR_IMAGE = "image";
	private static final String DIR_VOICE = "voice";
	private static final String DIR_LOG = "log";
	private static final String DIR_CRASH = "crash";

	static {
		// Runs after DIR_BASE and appDir are set because static initializers run in textual order;
		// moving those fields below this block would build the paths from null values.
		makeDirs();
	}

	private static boolean isClear = false;

	/**
	 * 检查并创建目录。
	 */
	public static void makeDirs() {
		if (!ExternalStorageInfo.isExistExternalStorage()) {
			Log.e(LOG_TAG, "没有外部存储器");
		} else {
			// mkdirs also creates missing parent folders; its result is not checked, so a failed
			// creation goes unnoticed here.
			File f = new File(getAppDir());
			if (!f.exists())
				f.mkdirs();
			f = new File(getImageDir());
			if (!f.exists())
				f.mkdirs();
			f = new File(getVoiceDir());
			if (!f.exists())
				f.mkdirs();
			f = new File(getLogDir());
			if (!f.exists())
				f.mkdirs();
			f = new File(getCrashDir());
			if (!f.exists())
				f.mkdirs();
		}
	}

	/**
	 * get带/上级目录。
	 */
	public static String getBaseDir() {
		return DIR_BASE;
	}

	// ---------app dir------------
	public static String getAppDir() {
		return DIR_BASE + "/" + appDir;
	}

	public static String getImageDir() {
		return getAppDir() + "/" + DIR_IMAGE;
	}

	public static String getImagePath(String pic_name) {
		return getImageDir() + "/" + pic_name;
	}

	public static String getVoiceDir() {
		return getAppDir() + "/" + DIR_VOICE;
	}

	public static String getLogDir() {
		return getAppDir() + "/" + DIR_LOG;
	}

	public static String getLogPath(String LogName) {
		return getLogDir() + "/" + LogName;
	}
	
	public static String getCrashDir() {   //crash
		return getAppDir() + "/" + DIR_CRASH;
	}

	public static String getCrashPath(String CrashName) {
		return getCrashDir() + "/" + CrashName;
	}
	
	public static String getVlocalPath(String vid) {
		return String.format("%s/%s", FileManager.getVoiceDir(), vid);
	}

	public static String getRecordPath() {
		return getVoiceDir() + "/" + getRecordName();
	}

	public static String getRecordName() {
		return "record.w";
	}
	
	public static String getOrgRecordPath() {
		return getVoiceDir() + "/" + getOrgRecordName();
	}

	public static String getOrgRecordName() {
		return "record.o";
	}
	
	//speex record path
	public static String getSpeexRecordPath() {
		return getVoiceDir() + "/" + getSpeexRecordName();
	}

	public static String getSpeexRecordName() {
		return "record.speex";
	}
	
	
	public static String getMaskIndentName() {
		return "mask";
	}

	public static String getShareImageName() {
		return "share";
	}

	public static String getTmpImageName() {
		return "temp";
	}

	public static String getTmpImagePath() {
		return getImagePath(getTmpImageName());
	}
	
	public static synchronized String getFileNameByTime() {
		Date curDatetime = new Date(System.currentTimeMillis()); // 获取当前时间
		// Produces a name from month, day and time with no year, in the form IMG_weiyu_ followed
		// by MM_dd_HHmmss digits, so two calls in the same second return the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("'IMG_weiyu'_MM_dd_HHmmss");
		return sdf.format(curDatetime);
	}

	public static String getExtraIndent() {
		return "indent_extra";
	}

	public static String getExtraIndentPath() {
		return FileManager.getImagePath(FileManager.getExtraIndent());
	}
	
	// 删除目录及其内容
	public static boolean deleteCache(String sPath) {
		// Returns true only for an existing directory whose contents and the directory itself were
		// all deleted; a missing path or a plain file returns false, and the file is left in
		// place.
		boolean flag = false;
		File file = new File(sPath);
		// 判断目录或文件是否存在
		if (!file.exists()) {
			return false;
		}
		if (file.isDirectory()) { // 判断是否为文件夹
			flag = true;
			// 删除文件夹下的所有文件(包括子目录)
			File[] files = file.listFiles();
			// An empty directory skips the loop with flag still true and is then deleted.
			for (int i = 0; i < files.length; i++) {
				// 删除子文件
				if (files[i].isFile()) {
					if (!files[i].delete())
						break;
				} // 递归删除子目录
				else {
					// Recurses into each subdirectory; a false result stops the loop and makes the
					// whole call return false.
					flag = deleteCache(files[i].getAbsolutePath());
					if (!flag)
						break;
				}
			}
			if (!flag)
				return false;
			// 删除当前目录(已清空当前目录)
			if (file.delete()) {
				return true;
			} else {
				return false;
			}
		} 
		return false;
	}
	
	// 清除语音和图片缓存
	public static void checkCache() {
		processFoler(getVoiceDir());
		processFoler(getImageDir());
	}
	
	/**
	 * 保存最近的文件，清除一天前的旧文件
	 * 
	 * @param folder
	 *            需要清除的目录
	 */
	static void processFoler(final String folder) {
		// isClear is reset before returning, so every call, including the image pass in
		// checkCache, checks its folder.
		if (!isClear) {
			// Cleanup only starts when the folder holds more than 100 entries; below that nothing
			// is touched, however old it is.
			final int maxnum = 100;
			String path = folder + File.separator;
			File folderf = new File(path);
			// listFiles gives null for a missing folder, which the check below treats as nothing
			// to clean.
			File[] files = folderf.listFiles();

			if (files != null && files.length > maxnum) { // 当文件超过
															// maxnum，清理掉一天前的文件
				final long day = 1000 * 60 * 60 * 24;
				// The cutoff is now minus 86,400,000 ms, so a file last modified 25 hours ago is
				// deleted and one from 23 hours ago is kept.
				long left = System.currentTimeMillis() - day;
				for (int i = 0; i < files.length; i++) {
					long timestamp = files[i].lastModified();
					if (left > timestamp) {
						// The first failed delete stops the scan, so later old files wait for the
						// next call.
						if (!files[i].delete())
							break;
						isClear = true;
					}
				}
			}
		}
		isClear = false;

	}
}
