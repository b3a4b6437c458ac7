/*
 * Static helpers for a network-connected check, splitting a URL's query or fragment into a Bundle,
 * finding a non-loopback IP, and reading and comparing app signatures. It also holds a second
 * image pipeline that works in bytes. getBitmap(path, w, h, toByte) decodes with a power-of-two
 * sample factor, always center-crops to w x h, then lowers JPEG quality until the bytes fit. A
 * null from any stage passes through as null. No state is shared beyond the log tag.
 */
package com.share.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Enumeration;

public class Utility {
    
    public static final String LOG_TAG = "Utility";
    
    /**
     * Returns true as soon as any network the manager reports is CONNECTED; a missing manager or
     * no network info gives false.
     */
    public static boolean isNetworkAvailable(Context ct) {
        boolean netstate = false;
        ConnectivityManager manager = (ConnectivityManager)
                ct.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] info;
            info = manager.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo state : info) {
                    NetworkInfo.State temp = state.getState();
                    if (NetworkInfo.State.CONNECTED == temp) {
                        netstate = true;
                        break;
                    }
                }
            }
        }
        
        return netstate;
    }
    
    public static Bundle getParams(String url) {
        // Parses everything after the first '?'; with no '?' the index is -1, so the whole string
        // is parsed.
        int cg = url.indexOf('?');
        String temp = url.substring(cg + 1);
        return decodeUrl(temp);
    }

    public static Bundle parseUrl(String url) {
        int cg = url.indexOf('#');
        String temp = url.substring(cg + 1);
        return decodeUrl(temp);
    }

    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (null == s) {
            return params;
        }
        // Each '&' pair is split at '=': "a=1&b" gives a="1" and b="", and "c=1=2" keeps only "1".
        // Only keys are URL-decoded, and a repeated key keeps its last value.
        String array[] = s.split("&");
        for (String parameter : array) {
            String v[] = parameter.split("=");
            String vb = "";
            if (v.length < 2) {
                vb = "";
            } else {
                vb = v[1];
            }
            params.putString(URLDecoder.decode(v[0]), vb);
        }
        return params;
    }

    /**
     * Returns the host address of the first non-loopback address found, IPv4 or IPv6 in
     * enumeration order; if there is none, or a SocketException occurs, it returns "".
     */
    public static String getIp() {
        String ipaddress = "";
        try {
          Enumeration<NetworkInterface> en = NetworkInterface
              .getNetworkInterfaces();
          // 遍历所用的网络接口
          while (en != null && en.hasMoreElements()) {
            NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
            Enumeration<InetAddress> inet = nif.getInetAddresses();
            // 遍历每一个接口绑定的所有ip
            while (inet.hasMoreElements()) {
              InetAddress ip = inet.nextElement();
              if (!ip.isLoopbackAddress()) {
                ipaddress = ip.getHostAddress().toString();
                return ipaddress;
              }
            }
          }
        } catch (SocketException ex) {
          ex.printStackTrace();
        }
        return ipaddress;
    }

    public static String getSign(Context context) {

        String paName = context.getApplicationContext().getPackageName();
        PackageInfo packageInfo = null;
        try {
          packageInfo = context.getPackageManager().getPackageInfo(paName,
              PackageManager.GET_SIGNATURES);
        } catch (NameNotFoundException e) {
          e.printStackTrace();
        }
        // Returns MD5.hexdigest of the first signature whose bytes are non-null, or null if there
        // is none.
        for (int i = 0; i < packageInfo.signatures.length; i++) {
          byte[] bytes = packageInfo.signatures[i].toByteArray();
          if (bytes != null) {
            return MD5.hexdigest(bytes);
          }
        }
        return null;
    }
    
    /*
     * 验证Intent的签名是特定的标识
     */
    public static boolean validateAppSignatureForIntent(Context context, Intent intent, String signa) {
      PackageManager pm = context.getPackageManager();
      // The intent is resolved to the activity that would handle it; if nothing resolves, the
      // result is false.
      ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
      if (resolveInfo == null) {
          return false;
      }

      String packageName = resolveInfo.activityInfo.packageName;
      try {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        for (Signature signature : packageInfo.signatures) {
          // toCharsString gives the signature as hex text, so signa must be in that form; one
          // match among several signatures is enough.
          if (signa.equals(signature.toCharsString())) {
            return true;
          }

        }
      } catch (NameNotFoundException e) {
        e.printStackTrace();
      }
      return false;
    }
    
    public static PackageInfo getPackageInfo(Context context, String packageName) {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = null;

      try {
        // Flags 0 ask for no extra detail; a package that is not installed gives null.
        packageInfo = packageManager.getPackageInfo(packageName, 0);
      } catch (NameNotFoundException e) {
      }

      return packageInfo;
    }
    
    public static boolean checkUrl(String url) {
      if (TextUtils.isEmpty(url)) {
        return false;
      }

      if (!url.startsWith("http://")) {
        return false;
      }

      return true;
    }
    
    /**
     * @param bmp       输入的bitmap
     * @param needRecycle 压缩后是否回收bmp
     * @param maxLen    要求输出的bmp数组长度
     * @return 压缩后的字节数组
     */
    public static byte[] CompressBmpToByteArray(Bitmap bmp, boolean needRecycle, int maxLen) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        byte[] result;
        // The do-while always encodes at least once. Quality goes 100, 90 and so on to 10, then 9
        // down to 1, ending when the bytes fit or after the encode at 1.
        do {
            output.reset();
            Log.i(LOG_TAG, "quality=" + quality);
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);        
            result = output.toByteArray();
            if (quality > 10) {
                quality -= 10;
            } else {
                quality -= 1;
            }
            Log.i(LOG_TAG, "result.length=" + result.length);
        } while (result.length > maxLen && quality > 0);

        // Recycling comes after encoding, so a caller passing true must not use bmp afterwards.
        if (needRecycle) {
            bmp.recycle();
        }

        try {
            output.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获取位图Byte[]
     * @param filePath 图片地址
     * @param width 裁剪成的宽度
     * @param height 裁剪成的高度
     * @param toByte 压缩到多大byte
     * @return 位图Byte数组
     */
    public static byte[] getBitmap(String filePath, int width, int height, int toByte) {
      // Cropping always happens here: decode with sampling, crop to width x height, then return
      // the JPEG bytes; null from any stage passes through.
      Bitmap bitmap = getBitmap(filePath, width, height);
      Bitmap clipBitmap = clipBitmap(bitmap, width, height);
      return compressBitmap(clipBitmap, toByte);
    }
    
  /**
   * 获取合适大小的位图
   * @param filePath 图片地址
   * @param width 裁剪成的宽度
   * @param height 裁剪成的高度
   * @return bitmap 位图
   */
  public static Bitmap getBitmap(String filePath, int width, int height) {
    // A missing file gives null; width and height must be non-zero because the factor divides by
    // them as integers.
    if (new File(filePath).exists() == false) {
      // 文件不存在
      Log.e(LOG_TAG, "file not exist:" + filePath);
      return null;
    }

    BitmapFactory.Options newOpts = new BitmapFactory.Options();
    // 开始读入图片，此时把options.inJustDecodeBounds
    // 设回true了
    newOpts.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, newOpts);// 此时返回的bitmap为null，但options中已经包含了图片的信息
    newOpts.inJustDecodeBounds = false;

    // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
    newOpts.inSampleSize = Math.round(newOpts.outWidth > newOpts.outHeight ? newOpts.outWidth/ width : newOpts.outHeight / height);

    // inSampleSize一般都会取2的整次幂，采样率变高了，生成的位图就会以相应的比例变小。
    int i;
    // Finds the smallest power of two not below the factor; e.g. 5 gives 8.
    for (i = 1; newOpts.inSampleSize > i; i *= 2) {
      ;
    }
    // Picks the nearer of i and i/2, with ties going down: 3 gives 2, 5 and 6 give 4, and 7 gives
    // 8. A factor of 0 becomes 0, which BitmapFactory treats like 1.
    if (i - newOpts.inSampleSize >= newOpts.inSampleSize - i / 2) {
      i /= 2;
    }
    newOpts.inSampleSize = i;
    Log.i(LOG_TAG, "newOpts.inSampleSize==" + newOpts.inSampleSize);
    return BitmapFactory.decodeFile(filePath, newOpts);// 此时返回sampleSize分之一的图片
  }
  
  /**
   * 把位图裁剪成想要的宽度和高度
   * @param bitmap 位图
   * @param w 裁剪成的宽度
   * @param h 裁剪成的高度
   * @return bitmap 位图
   */
  public static Bitmap clipBitmap(Bitmap bitmap, int w, int h) {
    Bitmap bmp = null;
    if (bitmap == null) {
      return null;
    }
    // w and h must be positive, since createBitmap throws otherwise.
    bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    Rect srcF = clipRect(bitmap.getWidth(), bitmap.getHeight(), w, h);
    canvas.drawBitmap(bitmap, srcF, new RectF(0, 0, w, h), new Paint());
    return bmp;
  }

  /**
   * Same centered crop as ImageUtil.clipRect; e.g. a 400x300 source into 100x100 gives
   * (50,0,350,300).
   */
  private static Rect clipRect(int orgw, int orgh, int destw, int desth) {
    // 高宽比 （只设置源位图）
    if (destw * orgh >= orgw * desth)// 源图比目标框的高宽比大
    {
      // 目标框的比率
      float scale = desth / (float) destw;
      float tmp = (float) (orgh - orgw * scale) / 2;
      // 纵向取中
      float left = 0;
      float top = tmp;
      float right = orgw;
      float bottom = orgh - tmp;
      return new Rect((int) left, (int) top, (int) right, (int) bottom);
    } else {
      // 目标框的比率
      float scale = destw / (float) desth;
      float tmp = (float) (orgw - orgh * scale) / 2;
      // 横向取中
      float left = tmp;
      float top = 0;
      float right = orgw - tmp;
      float bottom = orgh;
      return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }
  }
    
    /**
     * 压缩位图bitmap
     * @param bitmap 需要压缩的位图
     * @param toByte 压缩到多大byte
     * @return 位图Byte数组
     */
  public static byte[] compressBitmap(Bitmap bitmap, int toByte) {
    byte[] compressBitmap = null;
    if (bitmap == null) {
      return compressBitmap;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int quilty = 100;
    bitmap.compress(Bitmap.CompressFormat.JPEG, quilty, baos);
    compressBitmap = baos.toByteArray();
    Log.i(LOG_TAG, "options==" + quilty);
    Log.i(LOG_TAG, "length==" + compressBitmap.length);
    // Quality goes 100, 90 and so on to 10, then 9 down to 1, stopping when the bytes fit or
    // quality reaches 1; data still too large is only logged as a warning.
    while (compressBitmap.length > toByte && quilty > 1) { // 循环判断压缩后图片是否大于toByte,大于继续压缩
      baos.reset(); // 重置baos即清空baos
      if (quilty > 10) {
        quilty -= 10;
      } else {
        quilty -= 1;
      }
      bitmap.compress(Bitmap.CompressFormat.JPEG, quilty, baos); // 这里压缩quilty%，把压缩后的数据存放到baos中
      compressBitmap = baos.toByteArray();
      Log.i(LOG_TAG, "options==" + quilty);
      Log.i(LOG_TAG, "length==" + compressBitmap.length);
    }
    try {
      baos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (compressBitmap.length > toByte) {
      Log.w(LOG_TAG, "After compressed, bitmap's size still larger than " + toByte + "!");
    }
    return compressBitmap;
  }

}
