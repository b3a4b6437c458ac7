/*
 * Loads a bitmap for a URL from, in order, a soft-reference memory map, a file in the photo folder
 * named by CacheFName, and the network. Both cache hits call the callback at once and return the
 * bitmap; a download runs on a new thread, returns null at once and reports later through a
 * Handler on the caller's thread. A failed download yields a placeholder chosen by sex. forceGet
 * skips both caches, and only downloaded images are written back to the map and to disk.
 */
package com.zallarix.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.zallarix.network.HttpTool;
import com.zallarix.weiyu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImgAsyncLoad {

    /**
     * Shared by the caller and the download threads, so every access locks on the map. A reclaimed
     * entry counts as a miss, but it skips the disk lookup and goes straight to the network.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache = null;

    private boolean forceGet = false;

    public ImgAsyncLoad() {
        imageCache = new HashMap<>();
    }

    public ImgAsyncLoad(boolean forceUpdate) {
        forceGet = forceUpdate;
        imageCache = new HashMap<String, SoftReference<Bitmap>>();
    }

    public interface ImageCallBack {
        void loadSuc(Bitmap bitmap, String tagName);
    }

    /**
     * Replaces any existing file with a quality-100 JPEG; I/O errors are printed and otherwise
     * ignored.
     */
    void saveLocal(Bitmap bitmap, String imageURL) {

        File bitmapFile = new File(HttpTool.photoFold() + UtilTools.CacheFName(imageURL));
        try {
            if (bitmapFile.exists())
                bitmapFile.delete();
            bitmapFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(bitmapFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void ClearCache() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                File folder = new File(HttpTool.photoFold());
                if (folder.exists()) {

                }
            }
        }).start();

    }

    public Bitmap loadBitmap(final String imageURL, final String tagName,
                             final int sex, final ImageCallBack imageCallBack) {
        Bitmap bmp = null;
        SoftReference<Bitmap> reference;
        synchronized (imageCache) {
            reference = imageCache.get(imageURL);
        }
        if (reference != null && !forceGet) {
            bmp = reference.get();

            if (null != bmp) {
                // Memory hits report imageURL as the tag, while disk hits report tagName.
                imageCallBack.loadSuc(bmp, imageURL);
                return bmp;
            }
        } else if (!forceGet) {
            String bitmapName = UtilTools.CacheFName(imageURL);
            File cacheDir = new File(HttpTool.photoFold());
            File[] cacheFiles = cacheDir.listFiles();
            int i = 0;
            // listFiles gives null when the folder is missing or unreadable; then null is returned
            // with no callback and no download.
            if (cacheFiles == null) {
                return null;
            }
            for (; i < cacheFiles.length; i++) {
                if (bitmapName.equals(cacheFiles[i].getName()))
                    break;
            }
            // i ends below the array length only when a matching file name was found.
            if (i < cacheFiles.length) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(HttpTool.photoFold() + bitmapName,
                        opts);
                // The sample size comes from the bounds-only decode: 1200x800 uses 4 and decodes
                // to 300x200, 600x300 uses 2 and gives 300x150, and 399x399 stays at full size.
                if (opts.outWidth > 1000 || opts.outHeight > 1000) {
                    opts.inSampleSize = 4;
                } else if (opts.outWidth >= 400 || opts.outHeight >= 400) {
                    opts.inSampleSize = 2;
                } else {
                    opts.inSampleSize = 1;
                }
                opts.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(HttpTool.photoFold()
                        + bitmapName, opts);
                imageCallBack.loadSuc(bmp, tagName);
                return bmp;
            }
        }

        // The no-argument Handler binds to the calling thread's Looper, so this method needs a
        // thread with a Looper, and the callback runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                imageCallBack.loadSuc((Bitmap) msg.obj, imageURL);
            }
        };

        // 获取网络上的图片
        new Thread() {
            @Override
            public void run() {
                HttpTool tool = new HttpTool();
                Drawable imgdraw = tool.LoadFromUrl(imageURL, false);
                Bitmap bitmap = null;
                if (imgdraw != null) {
                    BitmapDrawable bDrawable = (BitmapDrawable) imgdraw;
                    bitmap = bDrawable.getBitmap();
                } else {
                    BitmapDrawable bdraw;
                    // sex 1 picks the male placeholder, 0 the female one, and any other value the
                    // no-photo image.
                    if (sex == 1) {
                        bdraw = (BitmapDrawable) WyApplication.getInstance().getResources()
                                .getDrawable(R.drawable.man_default);
                    } else if (sex == 0) {
                        bdraw = (BitmapDrawable) WyApplication.getInstance().getResources()
                                .getDrawable(R.drawable.woman_default);
                    } else {
                        bdraw = (BitmapDrawable) WyApplication.getInstance().getResources()
                                .getDrawable(R.drawable.nophoto);
                    }

                    bitmap = bdraw.getBitmap();
                }

                // Only downloaded images are cached and saved under imageURL; placeholders are
                // delivered but not stored.
                Message msg = handler.obtainMessage(0, bitmap);
                // The callback is posted before the map and the file are updated, so it can run
                // before this bitmap is cached.
                handler.sendMessage(msg);

                if (imgdraw != null) {
                    synchronized (imageCache) {
                        imageCache.put(imageURL, new SoftReference<>(bitmap));
                    }
                    saveLocal(bitmap, imageURL);
                }
            }

        }.start();

        return null;
    }

}
