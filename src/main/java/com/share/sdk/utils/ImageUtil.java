/*
 * Loads, resizes, crops, re-encodes and converts Android bitmaps, plus a rounded-oval mask, a
 * fade-in display helper and a file-extension check. The five- and six-argument getBitmap
 * overloads form the main pipeline. They first shrink the image: by sampled decoding from a file
 * or resource, or by aspect-preserving scaling of a bitmap already in memory. Next, if isClip is
 * set, clipBitmap center-crops it to exactly width x height. Last, compressBitmap re-encodes it as
 * JPEG at falling quality until it fits a byte limit. Each step returns null for null input, so a
 * failure early in the chain comes out as null. There is no shared state beyond the log tag, and
 * every method is static except bytes2Drawable.
 */
package com.share.sdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * ImageUtil 图片处理
 *
 */
public class ImageUtil {
  private static final String LOG_TAG = "ImageUtil";
  
  /**
   * 将图片四个角设置为圆角样式
   * @param bitmap 原图
   * @return 处理后的图片
   */
  public static Bitmap toRoundCorner(Bitmap bitmap) {
    // A null input is returned as it is, so the method never throws on null.
    if(bitmap!=null){
      Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);

      final int color = 0xff424242;
      final Paint paint = new Paint();
      final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      final RectF rectF = new RectF(rect);
      // The radii are half the width and half the height (integer division), so the rounded
      // rectangle becomes a full ellipse; e.g. a 100x60 bitmap gets radii 50 and 30.
      final float roundPx = bitmap.getWidth() / 2;
      final float roundPy = bitmap.getHeight() / 2;

      paint.setAntiAlias(true);
      // Clearing to transparent first leaves every pixel outside the oval at zero alpha.
      canvas.drawARGB(0, 0, 0, 0);
      paint.setColor(color);
      canvas.drawRoundRect(rectF, roundPx, roundPy, paint);

      // With SRC_IN the source pixels are kept only where the opaque mask was drawn, so the mask
      // colour never shows; a new ARGB_8888 bitmap is returned and the input is left as it was.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(bitmap, rect, rect, paint);
      bitmap = output;
    }
    return bitmap;
  }
  
  /**
   * 设置相册相片
   * @param imageView 显示图片的控件
   * @param resultStream 操作成功返回的位图流
   */
  public static void setAnimationPhoto(ImageView imageView, Bitmap resultStream) {
    imageView.setImageBitmap(resultStream);
    // The bitmap is set before the animation starts; the view then fades from nearly transparent
    // to opaque over 800 ms.
    AlphaAnimation alphaAnimation = new AlphaAnimation(0.005f, 1.0f);
    alphaAnimation.setDuration(800);
    imageView.startAnimation(alphaAnimation);
  }
  
  // Bitmap转Byte  
  public static byte[] bitmap2Bytes(Bitmap bm) {  
      ByteArrayOutputStream baos = new ByteArrayOutputStream();  
      bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
      return baos.toByteArray();  
  }  
    
   // Byte转 Bitmap  
   public static Bitmap bytes2Bitmap(byte[] b) {
       // An empty array gives null without calling the decoder; a null array throws at the length
       // check.
       return b.length != 0 ? BitmapFactory.decodeByteArray(b, 0, b.length) : null;
   }
         
   // Drawable转Byte
   public static byte[] drawable2Bytes(Drawable d){ 
        Bitmap bitmap = drawable2Bitmap(d); 
        return bitmap2Bytes(bitmap); 
    }
    
  // Byte转Drawable    
  public Drawable bytes2Drawable(byte[] b){
      // This is an instance method, so it needs an ImageUtil object, unlike the other helpers.
      Bitmap bitmap = bytes2Bitmap(b); 
      return bitmap2Drawable(bitmap);
  } 
  
  // Drawable转Bitmap  
  public static Bitmap drawable2Bitmap(Drawable drawable) {
	  // The size comes from the intrinsic width and height, which createBitmap needs to be at
	  // least 1; drawables that are not opaque get ARGB_8888 to keep alpha, and opaque ones get
	  // RGB_565.
	  Bitmap bitmap = Bitmap  
            .createBitmap(  
                    drawable.getIntrinsicWidth(),  
                    drawable.getIntrinsicHeight(),  
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888  
                            : Bitmap.Config.RGB_565);  
    
    Canvas canvas = new Canvas(bitmap);  
    // The bounds must be set before draw, or the drawable paints into its current bounds, which
    // start out empty.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable  
            .getIntrinsicHeight());  
    drawable.draw(canvas);  
    return bitmap;  
  }  
  
  // Bitmap转Drawable    
  public static Drawable bitmap2Drawable(Bitmap bitmap){
      return new BitmapDrawable(bitmap);
  }  
  
	/**
	 * 获取合适大小的图片
	 * 这里设置的是裁剪
	 * @param filePath
	 * 			图片地址
	 * @param width
	 * 			宽度
	 * @param height
	 * 			高度
	 * @param toByte
	 * 			目标大小(byte，必须大于0)
	 * @return 图片位图流
	 * 			如果失败返回null
	 */
	public static Bitmap getBitmap(String filePath, int width, int height, int toByte, boolean isClip) {
		// A null from the decode step passes through clipBitmap and compressBitmap unchanged, so
		// the caller gets null.
		Bitmap bitmap = getBitmap(filePath, width, height);
		if(isClip) {
			//裁剪
			bitmap = clipBitmap(bitmap, width, height);
		}
		//压缩
		return compressBitmap(bitmap, toByte);
	}
	
	/**
	 * 获取合适大小的图片
	 * 这里设置的是裁剪
	 * @param res
	 * 			图片资源
	 * @param width
	 * 			宽度
	 * @param height
	 * 			高度
	 * @param toByte
	 * 			目标大小(byte，必须大于0)
	 * @return 图片位图流
	 * 			如果失败返回null
	 */
	public static Bitmap getBitmap(Resources res, int rId, int width, int height, int toByte, boolean isClip) {
		Bitmap bitmap = getBitmap(res, rId, width, height);
		if(isClip) {
			//裁剪
			bitmap = clipBitmap(bitmap, width, height);
		}
		//压缩
		return compressBitmap(bitmap, toByte);
	}
	
	/**
	 * 获取合适大小的图片
	 * 这里设置的是裁剪
	 * @param srcBitmap
	 * 			位图
	 * @param width
	 * 			宽度
	 * @param height
	 * 			高度
	 * @param toByte
	 * 			目标大小(byte，必须大于0)
	 * @return 图片位图流
	 * 			如果失败返回null
	 */
	public static Bitmap getBitmap(Bitmap srcBitmap, int width, int height, int toByte, boolean isClip) {
		// Scaling fits only one side exactly, so when isClip is false the result keeps the source
		// aspect ratio and may be smaller than the target on the other side.
		Bitmap bitmap = scaleBitmap(srcBitmap, width, height);
		if(isClip) {
			//裁剪
			bitmap = clipBitmap(bitmap, width, height);
		}
		//压缩
		return compressBitmap(bitmap, toByte);
	}
	/**
	 * 按目标宽度和高度采样读取图片
	 * @param filePath 图片地址
	 * @param width 目标宽度
	 * @param height 目标高度
	 * @return bitmap 位图
	 */
	public static Bitmap getBitmap(String filePath, int width, int height){
		Bitmap bitmap = null;
		// Only a missing file or a size of zero is rejected. A negative size makes the factor
		// non-positive, and it then falls back to 1.
		if(new File(filePath).exists() == false){
			//文件不存在
			Log.e(LOG_TAG, "文件"+filePath+"不存在");
		}else if(width == 0 || height == 0){
			Log.e(LOG_TAG, "getBitmap width=0或者height=0");
		} else {//事先压缩一次
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
            //开始读入图片，此时把options.inJustDecodeBounds 设回true了
            newOpts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
            // memory is allocated.
            BitmapFactory.decodeFile(filePath,newOpts);//此时返回的bitmap为null
            
            newOpts.inJustDecodeBounds = false;
            int  w = newOpts.outWidth;
            int  h = newOpts.outHeight;
            //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
            int be = 0;
            // The factor compares the longer source side with its matching target side; e.g. a
            // 4000x3000 file with target 800x600 gives 4000/800 = 5.
            if (w > h) {
            	be = newOpts.outWidth/width;
            } else {
            	be = newOpts.outHeight/height;
            }
            // A source smaller than the target gives 0 from integer division, so the factor is
            // raised to 1 and the image is never enlarged.
            if (be <= 0){
            	be = 1;
            }
            // BitmapFactory rounds a factor that is not a power of two down to one, so 5 decodes
            // like 4 and gives 1000x750 in the example above.
            newOpts.inSampleSize = be;//设置按比例缩放
            bitmap = BitmapFactory.decodeFile(filePath, newOpts);
		}
		return bitmap;
	}
	/**
	 * 按目标宽度和高度采样读取资源图片
	 * @param res 图片资源
	 * @param rId 资源id
	 * @param width 目标宽度
	 * @param height 目标高度
	 * @return bitmap 位图
	 */
	public static Bitmap getBitmap(Resources res, int rId, int width, int height){
		Bitmap bitmap = null;
		// Only ids of zero or below are rejected here; the sizing that follows matches the file
		// variant.
		if(rId <= 0){
			//资源不存在
			Log.e(LOG_TAG, "资源id="+rId+"不存在");
		}else if(width == 0 || height == 0){
			Log.e(LOG_TAG, "getBitmap width=0或者height=0");
		}else {
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
            //开始读入图片，此时把options.inJustDecodeBounds 设回true了
            newOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, rId, newOpts);
            //此时只读取尺寸，不分配内存
            //图片大小判断，过大会抛出OOM异常
            newOpts.inJustDecodeBounds = false;
            int  w = newOpts.outWidth;
            int  h = newOpts.outHeight;
            //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
            int be = 0;
            if (w > h) {
            	be = newOpts.outWidth/width;
            } else {
            	be = newOpts.outHeight/height;
            }
            if (be <= 0){
            	be = 1;
            }
            newOpts.inSampleSize = be;//设置按比例缩放
            bitmap = BitmapFactory.decodeResource(res, rId, newOpts);
		}
		return bitmap;
	}
	/**
	 * 压缩图片到toByte，如果一次压缩不行，则多次循环压缩，直到压缩到指定大小为止
	 * @param bitmap 位图流
	 * @param toByte 目标大小(byte，必须大于0)
	 * @return 压缩后的位图流
	 */
	public static Bitmap compressBitmap(Bitmap bitmap, int toByte) {
		Bitmap compressBitmap = null;
		if(bitmap != null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int quilty = 100;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quilty, baos);
			// Quality runs 100, 90 and so on down to 10, then 0, with one encode per step; after
			// the encode at 0 the loop logs and stops even if the data is still larger than
			// toByte.
			while (baos.toByteArray().length> toByte) {  // 循环判断压缩后图片是否大于toByte,大于继续压缩
				// Without the reset each encode would be appended to the earlier bytes, and the
				// length test would only grow.
				baos.reset();  //重置baos即清空baos
				quilty -= 10;
				if(quilty < 0){
					quilty = 0;
				}
				bitmap.compress(Bitmap.CompressFormat.JPEG, quilty, baos);  // 这里压缩quilty%，把压缩后的数据存放到baos中
				if(quilty == 0){//不能再压缩了
					Log.e(LOG_TAG, "压缩图片quilty=0，大小无法压缩到"+toByte+",请尝试调用getBitmap的时候把isClip参数设为true，即允许裁剪，或减小要读取图片的宽度、高度");
					break;
				}
			}
			Log.i(LOG_TAG, "compressBitmap length=="+baos.toByteArray().length);
			// The JPEG bytes are decoded again, so toByte limits the encoded size, not the memory
			// the returned Bitmap takes.
			compressBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
		}
		return compressBitmap;
	}
	
	/**
	 * 压缩图片到toByte，如果一次压缩不行，则多次循环压缩，直到压缩到指定大小为止
	 * @param bitmap 位图流
	 * @param toByte 目标大小(byte，必须大于0)
	 * @return 压缩后的字节数组
	 */
	public static byte[] compressBitmapToBytes(Bitmap bitmap, int toByte) {
		if(bitmap != null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int quilty = 100;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quilty, baos);
			// Same quality steps as compressBitmap, but the JPEG bytes are returned; a null bitmap
			// gives null.
			while (baos.toByteArray().length> toByte) {  // 循环判断压缩后图片是否大于toByte,大于继续压缩
				baos.reset();  //重置baos即清空baos
				quilty -= 10;
				if(quilty < 0){
					quilty = 0;
				}
				bitmap.compress(Bitmap.CompressFormat.JPEG, quilty, baos);  // 这里压缩quilty%，把压缩后的数据存放到baos中
				if(quilty == 0){//不能再压缩了
					Log.e(LOG_TAG, "压缩图片quilty=0，大小无法压缩到"+toByte+",请尝试调用getBitmap的时候把isClip参数设为true，即允许裁剪，或减小要读取图片的宽度、高度");
					break;
				}
			}
			Log.i(LOG_TAG, "compressBitmapToBytes length=="+baos.toByteArray().length);
			return baos.toByteArray();
		}
		return null;
	}
	
	/**
	 * 把位图等比例缩放到目标尺寸desWidth*desHeight
	 * @param bitmap 位图
	 * @param desWidth 宽度
	 * @param desHeight 高度
	 * @return 压缩后的位图
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int desWidth, int desHeight) {
		Bitmap scaledBitmap = null;
		if(bitmap != null){
			if(desHeight == 0 || desWidth == 0){
				Log.e(LOG_TAG, "scaleBitmap desHeight=0或者desWidth=0");
			}else if(desWidth>desHeight){//以宽度为基准，按同比缩放
				scaledBitmap = scaleBitmapByWidth(bitmap, desWidth);
			}else{
				scaledBitmap = scaleBitmapByHeight(bitmap, desHeight);
			}
			
		}
		return scaledBitmap;
	}
	
	/**
	 * 把位图等比例按照高度缩放
	 * @param bitmap 位图
	 * @param desHeight 最终高度，图片会以desHeight为高度等比缩放
	 * @return 压缩后的位图
	 */
	public static Bitmap scaleBitmapByHeight(Bitmap bitmap, int desHeight) {
		Bitmap scaledBitmap = null;
		if(bitmap != null){
			if(desHeight == 0){
				Log.e(LOG_TAG, "scaleBitmap desHeight=0");
			}else{
				// The width follows the source ratio and is truncated; e.g. 1000x500 scaled to
				// height 100 gets width 200.
				int desWidth  = (int) (bitmap.getWidth()*desHeight/(double)bitmap.getHeight());//等比计算缩放后的宽度
				scaledBitmap = Bitmap.createScaledBitmap(bitmap,  desWidth, desHeight, true);
			}
			
		}
		return scaledBitmap;
	}
	
	/**
	 * 把位图等比例按照宽度缩放
	 * @param bitmap 位图
	 * @param desWidth 最终宽度，缩放以后的宽度图片会被宽度最终以desWidth等比缩放
	 * @return 压缩后的位图
	 */
	public static Bitmap scaleBitmapByWidth(Bitmap bitmap, int desWidth) {
		Bitmap scaledBitmap = null;
		if(bitmap != null){
			if(desWidth == 0){
				Log.e(LOG_TAG, "scaleBitmap desWidth=0");
			}else{
				// E.g. 1000x500 scaled to width 300 gets height 150; the int cast truncates any
				// fraction.
				int desHeight  = (int) (bitmap.getHeight()*desWidth/(double)bitmap.getWidth());//等比计算缩放后的高度
				scaledBitmap = Bitmap.createScaledBitmap(bitmap,  desWidth, desHeight, true);
			}
			
		}
		return scaledBitmap;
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
		if(bitmap != null){
			if(w == 0 || h == 0){
				Log.e(LOG_TAG, "clipBitmap width=0或者height==0");
			}else{
				// The output is always w x h, and the centered source crop is stretched into it,
				// so a source smaller than the target is enlarged.
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);  
				Canvas canvas = new Canvas(bmp);
				Rect srcF= clipRect(bitmap.getWidth(), bitmap.getHeight(), w, h);
				canvas.drawBitmap(bitmap, srcF, new RectF(0, 0, w, h),new Paint());
			}
		}
		return bmp;
	}
	
	/**
	 * Returns the largest centered source rectangle that has the target's aspect ratio; the
	 * cross-multiplied test is true when the source is relatively taller, and then rows are
	 * trimmed equally from top and bottom.
	 */
	private static Rect clipRect(int orgw, int orgh, int destw, int desth) {
		// 高宽比 （只设置源位图）
		if (destw * orgh >= orgw * desth)// 源图比目标框的高宽比大
		{
			// 目标框的比率
			float scale = desth / (float) destw;
			// E.g. a 300x400 source into 100x100: 40000 >= 30000, scale 1, tmp = (400-300)/2 = 50,
			// so the rect is (0,50,300,350).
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
			// E.g. a 400x300 source into 100x100: 30000 < 40000, tmp = (400-300)/2 = 50, so the
			// rect is (50,0,350,300).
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
	 * 判断某个文件路径是否为图片
	 * @param filePath 文件路径
	 * @return true:是图片
	 */
	public static boolean isImage(String filePath) {
		// Only the suffix is tested, in all-lower or all-upper case and with no dot required:
		// "a.Jpg" gives false, "xpng" gives true, and a null path throws.
		if (filePath.endsWith("jpg") || filePath.endsWith("JPG") || 
				filePath.endsWith("jpeg") || filePath.endsWith("JPEG") || 
					filePath.endsWith("png") || filePath.endsWith("PNG")) {
			return true;
		} else {
			return false;
		}
	}
}
