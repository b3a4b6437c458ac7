/*
 * Reads bitmaps downsampled to a byte budget, turns bitmaps into JPEG bytes and applies pixel
 * filters; scaling, rounding and file loading are passed to the share SDK's ImageUtil. Every
 * filter copies the pixels into an int array with pixels, rewrites them and builds a new ARGB_8888
 * bitmap with create. Most colour filters build each pixel through argb, which clamps RGB to
 * 0..255 and keeps the source alpha.
 */
package com.zallarix.weiyu.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

/**
 * 图片处理：头像滤镜与按大小读取。缩放、裁剪、圆角等见com.share.sdk.utils.ImageUtil。
 */
public class ImageUtil {

	/** 序号会被保存（ReferStorage.writeFilterType），不要改变顺序 */
	public enum FilterType {
		FAST_BLUR, FEATHER, OLD_PHOTO, FROZEN
	}

	public static Bitmap toRoundCorner(Bitmap bitmap) {
		return com.share.sdk.utils.ImageUtil.toRoundCorner(bitmap);
	}

	public static void setAnimationPhoto(ImageView imageView, Bitmap bitmap) {
		com.share.sdk.utils.ImageUtil.setAnimationPhoto(imageView, bitmap);
	}

	public static Bitmap getBitmap(String filePath, int width, int height) {
		return com.share.sdk.utils.ImageUtil.getBitmap(filePath, width, height);
	}

	public static boolean isImage(String filePath) {
		return com.share.sdk.utils.ImageUtil.isImage(filePath);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int desWidth, int desHeight) {
		return com.share.sdk.utils.ImageUtil.scaleBitmap(bitmap, desWidth, desHeight);
	}

	public static Bitmap scaleBitmapByHeight(Bitmap bitmap, int desHeight) {
		return com.share.sdk.utils.ImageUtil.scaleBitmapByHeight(bitmap, desHeight);
	}

	/** 居中裁剪成正方形 */
	public static Bitmap clipBitmap(Bitmap bitmap) {
		// A null bitmap is passed back; a 300×200 source gives a 200×200 square.
		if (bitmap == null)
			return null;
		int s = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return com.share.sdk.utils.ImageUtil.clipBitmap(bitmap, s, s);
	}

	/** 采样读取文件，使位图占用不超过maxBytes；文件不存在或解码失败返回null */
	public static Bitmap getBitmap(String filePath, int maxBytes) {
		// The first decode only fills outWidth and outHeight without allocating pixels; the second
		// decodes with the chosen sample size.
		if (!new File(filePath).isFile())
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		opts.inSampleSize = sampleSize(opts, maxBytes);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, opts);
	}

	/** 采样读取资源图片，使位图占用不超过maxBytes */
	public static Bitmap getBitmap(Resources res, int rId, int maxBytes) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, rId, opts);
		opts.inSampleSize = sampleSize(opts, maxBytes);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, rId, opts);
	}

	private static int sampleSize(BitmapFactory.Options opts, int maxBytes) {
		int sample = 1;
		// Assumes 4 bytes per pixel and uses long to avoid overflow. For 2000×1500 and maxBytes
		// 2,000,000: 12 MB at 1, 3 MB at 2, 750,000 bytes at 4, so the result is 4.
		while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) * 4 > maxBytes)
			sample *= 2;
		return sample;
	}

	/**
	 * Byte size of the pixel buffer: bytes per row times rows.
	 */
	public static int getBitmapBytesCount(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * JPEG keeps no alpha, so transparent areas lose their transparency; quality is on the 0..100
	 * scale.
	 */
	public static byte[] bitmap2Bytes(Bitmap bitmap, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		return baos.toByteArray();
	}

	// ---------滤镜：均返回新位图，不改动原图------------

	private static int[] pixels(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pix = new int[w * h];
		bmp.getPixels(pix, 0, w, 0, 0, w, h);
		return pix;
	}

	private static Bitmap create(int[] pix, int w, int h) {
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pix, 0, w, 0, 0, w, h);
		return out;
	}

	private static int argb(int a, float r, float g, float b) {
		return a << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
	}

	private static int clamp(float v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}

	/** 均值模糊：横向、纵向各做一次半径为radius的滑动平均（边缘取边界像素） */
	public static Bitmap fastBlur(Bitmap bmp, int radius) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pix = pixels(bmp);
		int[] tmp = new int[pix.length];
		boxBlur(pix, tmp, w, h, 1, w, radius);
		boxBlur(tmp, pix, h, w, w, 1, radius);
		return create(pix, w, h);
	}

	/**
	 * Keeps a running per-channel sum over a window of 2r+1 samples, with edge indexes clamped to
	 * the border. With r=1 the first output is (2·p0+p1)/3; then p0 leaves and p2 enters, giving
	 * (p0+p1+p2)/3. The division truncates.
	 */
	private static void boxBlur(int[] src, int[] dst, int len, int lines, int step, int stride, int r) {
		int div = 2 * r + 1;
		for (int l = 0; l < lines; l++) {
			int base = l * stride;
			int[] sum = new int[4];
			for (int j = -r; j <= r; j++)
				add(sum, src[base + Math.min(Math.max(j, 0), len - 1) * step], 1);
			for (int i = 0; i < len; i++) {
				dst[base + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
				add(sum, src[base + Math.max(i - r, 0) * step], -1);
				add(sum, src[base + Math.min(i + r + 1, len - 1) * step], 1);
			}
		}
	}

	private static void add(int[] sum, int c, int sign) {
		sum[0] += sign * (c >>> 24);
		sum[1] += sign * ((c >> 16) & 0xff);
		sum[2] += sign * ((c >> 8) & 0xff);
		sum[3] += sign * (c & 0xff);
	}

	/** 羽化：中心以外按距离向白色过渡，ratio为过渡区所占比例(0~1) */
	public static Bitmap feather(Bitmap bmp, float ratio) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pix = pixels(bmp);
		// 按宽高比把距离换算成圆形
		float cx = w / 2f, cy = h / 2f, sx = Math.min(1f, (float) h / w), sy = Math.min(1f, (float) w / h);
		float max = cx * sx * cx * sx + cy * sy * cy * sy;
		float min = max * (1 - ratio);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = (x - cx) * sx, dy = (y - cy) * sy;
				float d = dx * dx + dy * dy;
				if (d > min) {
					int c = pix[y * w + x];
					float v = (d - min) * 255 / (max - min);
					pix[y * w + x] = argb(c >>> 24, ((c >> 16) & 0xff) + v, ((c >> 8) & 0xff) + v, (c & 0xff) + v);
				}
			}
		}
		return create(pix, w, h);
	}

	/** 怀旧：棕褐色调 */
	public static Bitmap oldPhoto(Bitmap bmp) {
		int[] pix = pixels(bmp);
		for (int i = 0; i < pix.length; i++) {
			// Each output channel is a weighted sum of the input r, g and b; sums above 255, as
			// for white, are clamped.
			int c = pix[i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			pix[i] = argb(c >>> 24, 0.393f * r + 0.769f * g + 0.189f * b, 0.349f * r + 0.686f * g + 0.168f * b,
					0.272f * r + 0.534f * g + 0.131f * b);
		}
		return create(pix, bmp.getWidth(), bmp.getHeight());
	}

	/** 噪点：每个像素的亮度随机增减不超过amount */
	public static Bitmap randomNoise(Bitmap bmp, int amount) {
		Random random = new Random();
		int[] pix = pixels(bmp);
		for (int i = 0; i < pix.length; i++) {
			// v is uniform in -amount..amount and is added to all three channels alike; amount
			// must be at least 0, since nextInt needs a positive bound.
			int c = pix[i], v = random.nextInt(2 * amount + 1) - amount;
			pix[i] = argb(c >>> 24, ((c >> 16) & 0xff) + v, ((c >> 8) & 0xff) + v, (c & 0xff) + v);
		}
		return create(pix, bmp.getWidth(), bmp.getHeight());
	}

	/** 底片：反色 */
	public static Bitmap film(Bitmap bmp) {
		int[] pix = pixels(bmp);
		for (int i = 0; i < pix.length; i++)
			pix[i] = (pix[i] & 0xff000000) | (~pix[i] & 0x00ffffff);
		return create(pix, bmp.getWidth(), bmp.getHeight());
	}

	/** 冰冻：每个分量取 |本分量-另两分量|*3/2 */
	public static Bitmap frozen(Bitmap bmp) {
		int[] pix = pixels(bmp);
		for (int i = 0; i < pix.length; i++) {
			int c = pix[i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			// r=200, g=50, b=30 gives |120|·1.5=180, |−180|·1.5=270 and |−220|·1.5=330, clamped to
			// (180, 255, 255).
			pix[i] = argb(c >>> 24, Math.abs(r - g - b) * 1.5f, Math.abs(g - b - r) * 1.5f, Math.abs(b - r - g) * 1.5f);
		}
		return create(pix, bmp.getWidth(), bmp.getHeight());
	}

	/**
	 * 调色：各分量先乘red/green/blue，再按saturation调饱和度（1不变、0灰度），
	 * 按contrast调对比度（以128为中心，1不变），最后加上各分量的偏移。
	 */
	public static Bitmap adjustImage(Bitmap bmp, float red, float green, float blue, float saturation,
			float contrast, float redOffset, float greenOffset, float blueOffset) {
		int[] pix = pixels(bmp);
		// Clamping happens only at the end, so intermediate values may leave 0..255; the
		// parameters 1,1,1,1,1,0,0,0 return the input colours.
		for (int i = 0; i < pix.length; i++) {
			int c = pix[i];
			float r = ((c >> 16) & 0xff) * red, g = ((c >> 8) & 0xff) * green, b = (c & 0xff) * blue;
			float lum = 0.299f * r + 0.587f * g + 0.114f * b;
			r = lum + (r - lum) * saturation;
			g = lum + (g - lum) * saturation;
			b = lum + (b - lum) * saturation;
			pix[i] = argb(c >>> 24, 128 + (r - 128) * contrast + redOffset, 128 + (g - 128) * contrast + greenOffset,
					128 + (b - 128) * contrast + blueOffset);
		}
		return create(pix, bmp.getWidth(), bmp.getHeight());
	}
}
