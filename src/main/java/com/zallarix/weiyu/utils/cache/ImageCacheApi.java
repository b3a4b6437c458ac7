/*
 * Two-level bitmap cache: a static concurrent map of soft references in memory, and PNG files in
 * the directory FileManager.getImageDir() names on external storage. Memory entries are keyed by
 * the name exactly as given, while each by-name file operation first strips an image suffix
 * through removeImgSuffix, so "a.png" and "a" share one file but occupy two memory keys. Reads try
 * memory first and fall back to the file, and the combined save, delete and clear methods act on
 * both levels.
 */
package com.zallarix.weiyu.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.utils.ImageUtil;
import com.zallarix.weiyu.utils.file.ExternalStorageInfo;
import com.zallarix.weiyu.utils.file.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片缓存的api
 */
public class ImageCacheApi
{
	
	// 内存中的图片缓存集合
	private static Map<String, SoftReference<Bitmap>> bitmapMap = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	// log tag
	private static final String LOG_TAG = "ImageCacheApi";

	/**
	 * 将一个Bitmap对象缓存到内存中
	 * 
	 * @param imageName
	 *            图片名称
	 * @param bitmap
	 *            图片对象
	 */
	public static void saveBitmapToMemory(String imageName, Bitmap bitmap)
	{
		// A null bitmap is ignored rather than stored, so lookups never find a reference to null.
		if (null != bitmap)
			bitmapMap.put(imageName, new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * 将一个Bitmap对象缓存到Sd卡中
	 * 
	 * @param imgName
	 *            图片名称
	 * @param bitmap
	 *            图片对象
	 */
	public static boolean saveBitmapToFile(String imgName, Bitmap bitmap)
	{
		String imageName = removeImgSuffix(imgName);

		if (null != bitmap)
		{
			// 检测是否存在
			if (!ExternalStorageInfo.isExistExternalStorage())
			{
				Log.e(LOG_TAG, "没有外部存储器");
				return false;
			}
			else if (ExternalStorageInfo.getAvailableSize() < 10)
			{
				// Below 10 units of free space, as ExternalStorageInfo.getAvailableSize reports
				// it, nothing is written and false is returned.
				Log.e(LOG_TAG, "外部存储器空间不足");
				return false;
			}
			// 保证图片目录存在
			File cacheImgFileDir = new File(FileManager.getImageDir());
			if (!cacheImgFileDir.exists())
				cacheImgFileDir.mkdirs();
			// 保存图片文件
			File cacheImgFile = new File(FileManager.getImagePath(imageName));
			try
			{
				// 将原来的文件删除
				if (cacheImgFile.exists())
					cacheImgFile.delete();
				// Together with the delete above, this leaves a fresh empty file for the stream to
				// fill.
				cacheImgFile.createNewFile();

				FileOutputStream fos = new FileOutputStream(cacheImgFile);
				// Written as PNG whatever suffix the name had; PNG is lossless, so the quality
				// argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
			catch (IOException e)
			{
				// An IO failure goes to the application's crash handler and comes back as false
				// instead of being thrown.
				WyApplication.getCrashHandler().handleException(e);
				return false;
			}
			return true;
		}
		return false;

	}

	/***
	 * 保存缓存到内存和sd卡
	 */

	public static void saveBitmapToCache(String imgName, Bitmap bitmap)
	{
		saveBitmapToMemory(imgName, bitmap);
		saveBitmapToFile(imgName, bitmap);
	}

	/**
	 * 从内存中获取一个Bitmap对象,如果内存不存在，直接返回null,不会从Sd卡中读取以节省时间</br>
	 * 调用方应该先检测图片是否在内存中
	 * 
	 * @param imageName
	 *            图片名称
	 * @return 图片位图对象
	 */
	public static Bitmap getBitmapFromMemory(String imageName)
	{
		Bitmap curBitmap = null;

		// Looks up the soft reference and dereferences it; curBitmap stays null when the key is
		// missing or the collector has reclaimed the bitmap.
		if (bitmapMap.containsKey(imageName) && null != bitmapMap.get(imageName))
			curBitmap = bitmapMap.get(imageName).get();
		// 如果内存中图片释放了，则删除bitmapMap中对应的项目
		if (null == curBitmap)
		{
			// Drops the stale entry so a reclaimed bitmap is not looked up again; for a missing
			// key this remove does nothing.
			bitmapMap.remove(imageName);
			return null;
		}
		return curBitmap;

	}

	/**
	 * 从Sd卡获取一个Bitmap对象
	 * 
	 * @param imgName
	 *            图片名称
	 * @return 图片位图对象
	 */
	public static Bitmap getBitmapFromFile(String imgName)
	{
		// 去掉后缀，如果不是图片不去掉后缀
		String imageName = removeImgSuffix(imgName);

		// 看看外部存储器存在不
		if (!ExternalStorageInfo.isExistExternalStorage())
		{
			Log.e(LOG_TAG, "没有外部存储器");
			return null;
		}
		File cacheImgFileDir = new File(FileManager.getImageDir());
		if (!cacheImgFileDir.exists())
		{
			return null;
		}

		File[] cacheFiles = cacheImgFileDir.listFiles();
		// Scans the directory listing for an exact name match: if ImageUtil.isImage accepts
		// "head.png", the request looks for a file named "head".
		int i = 0;

		// 在文件列表中找这个文件
		for (; i < cacheFiles.length; i++)
			if (imageName.equals(cacheFiles[i].getName()))
				break;
		// A found file is decoded from disk on each call, and the result is not put into the
		// memory map.
		if (i < cacheFiles.length)
			return BitmapFactory.decodeFile(FileManager.getImagePath(imageName));
		return null;
	}

	/**
	 * 从缓存中获取一个Bitmap对象(先从内存中找，如果找不到再从sd卡上找)
	 * 
	 * @param imageName
	 *            图片名称
	 * @return 图片位图对象
	 */

	public static Bitmap getBitmapFromCache(String imageName)
	{
		Bitmap bmp = getBitmapFromMemory(imageName);
		// 如果内存中找到，否则到sd卡中去找
		return null!= bmp?bmp:getBitmapFromFile(imageName);
	}

	

	/**
	 * 从内存中删除图片缓存
	 * 
	 * @param imageName
	 *            需要移除的图片名称
	 */
	public static void deleteBitmapFromMemory(String imageName)
	{
		bitmapMap.remove(imageName);
	}

	/**
	 * 从Sd卡存储器中删除图片缓存
	 * 
	 * @param imgName
	 *            需要移除的图片名称
	 */
	public static void deleteBitmapFromFile(String imgName)
	{
		String imageName = removeImgSuffix(imgName);
		if (ExternalStorageInfo.isExistExternalStorage())
		{
			File cacheImgFile = new File(FileManager.getImagePath(imageName));
			if (cacheImgFile.exists())
				cacheImgFile.delete();
		}

	}
	
	/**
	 * 从缓存中删除图片缓存
	 * 
	 * @param imageName
	 *            需要移除的图片名称
	 */
	public static void deleteBitmapFromCache(String imageName){
		deleteBitmapFromMemory(imageName);
		deleteBitmapFromFile(imageName);
	}

	/**
	 * 清除所有图片缓存
	 */
	public static void clear()
	{
		// Empties the memory map, then deletes each entry listed in the image directory.
		bitmapMap.clear();
		File dir = new File(FileManager.getImageDir());
		if (dir.exists())
		{
			// 删除目录下的文件
			for (File d : dir.listFiles())
			{
				if (d.exists())
					d.delete();
			}
		}
	}

	/**
	 * 去掉图片文件的后缀名，不是图片时原样返回
	 */
	public static String removeImgSuffix(String imageName)
	{
		if (ImageUtil.isImage(imageName))
		{
			// Cuts at the last dot, so an accepted "photo.v2.jpg" becomes "photo.v2"; names that
			// ImageUtil.isImage rejects come back unchanged.
			int index = imageName.lastIndexOf(".");
			if (index >= 0)
				imageName = imageName.substring(0, index);
		}
		return imageName;
	}
}
