/*
 * Decodes a whole GIF from a stream into a list of full-canvas bitmaps and a matching list of
 * delays. read buffers the stream into data and runs decode. decode walks the blocks with the
 * shared cursor pos through u8, u16 and blocks. Graphic control fields are held until the next
 * image descriptor uses them. Each image is LZW-decoded, de-interlaced and painted onto a running
 * canvas, then snapshotted as one frame. nextBitmap and nextDelay step through the frames
 * cyclically by cur.
 */
package com.zallarix.weiyu.widget.gifview;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF(87a/89a)解码：读入时解出所有帧，每帧是合成到整幅画布后的位图。
 */
public class GifOpenHelper {

	/**
	 * Kept only while read runs; it is nulled afterwards, so the decode helpers work only inside
	 * read.
	 */
	private byte[] data;
	private int pos;
	private int width, height;
	private int[] gct;
	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();
	private int cur = 0;

	// 图形控制扩展，作用于下一帧
	private int dispose, delay, transIndex;
	private boolean transparent;

	/** 读取并解码全部帧，读完关闭流 */
	public void read(InputStream is) {
		frames.clear();
		delays.clear();
		cur = 0;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			data = bos.toByteArray();
			decode();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			// 数据损坏：保留已解出的帧
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		data = null;
	}

	public Bitmap getImage() {
		return frames.size() > 0 ? frames.get(0) : null;
	}

	/** 切到下一帧(循环)并返回它 */
	public Bitmap nextBitmap() {
		if (frames.size() == 0)
			return null;
		cur = (cur + 1) % frames.size();
		return frames.get(cur);
	}

	/** 当前帧的延时(毫秒) */
	public int nextDelay() {
		// Returns the delay of the frame at cur, so calling it after nextBitmap gives the delay of
		// the frame just returned.
		return delays.size() > 0 ? delays.get(cur) : 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeigh() {
		return height;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public int getDelay(int n) {
		return n >= 0 && n < delays.size() ? delays.get(n) : -1;
	}

	public Bitmap getFrame(int n) {
		return n >= 0 && n < frames.size() ? frames.get(n) : null;
	}

	private int u8() {
		return data[pos++] & 0xff;
	}

	private int u16() {
		return u8() | (u8() << 8);
	}

	private int[] colorTable(int size) {
		// Always 256 entries, so any 8-bit index is in range even when the table is smaller;
		// unused slots stay 0.
		int[] tab = new int[256];
		for (int i = 0; i < size; i++)
			tab[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
		return tab;
	}

	/** 读出一串数据子块(以长度0结束)，拼在一起 */
	private byte[] blocks() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int n;
		while ((n = u8()) > 0) {
			// Math.min keeps the copy inside the array when a sub-block claims more bytes than
			// remain.
			bos.write(data, pos, Math.min(n, data.length - pos));
			pos += n;
		}
		return bos.toByteArray();
	}

	private void decode() {
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F')
			return;
		// Offset 6 skips the three signature bytes and three version bytes; the logical screen
		// size follows.
		pos = 6;
		width = u16();
		height = u16();
		int packed = u8();
		pos += 2; // 背景色索引、像素宽高比
		if ((packed & 0x80) != 0)
			gct = colorTable(2 << (packed & 7));
		int[] canvas = new int[width * height];
		int[] saved = null;
		int lastDispose = 0, lx = 0, ly = 0, lw = 0, lh = 0;
		while (pos < data.length) {
			int code = u8();
			// Per the GIF format, 0x21 opens an extension and label 0xf9 marks graphic control.
			// Any other extension is skipped through its sub-blocks.
			if (code == 0x21) {
				int label = u8();
				if (label == 0xf9) {
					u8(); // 块长度4
					int p = u8();
					dispose = (p >> 2) & 7;
					transparent = (p & 1) != 0;
					// GIF delays are in hundredths of a second, so 5 becomes 50 ms.
					delay = u16() * 10;
					transIndex = u8();
					blocks();
				} else {
					blocks();
				}
			} else if (code == 0x2c) {
				// 先按上一帧的处置方式处理画布
				if (lastDispose == 2) {
					for (int y = ly; y < ly + lh && y < height; y++)
						for (int x = lx; x < lx + lw && x < width; x++)
							canvas[y * width + x] = 0;
				} else if (lastDispose == 3 && saved != null) {
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				}
				lx = u16();
				ly = u16();
				lw = u16();
				lh = u16();
				int p = u8();
				// A local table overrides the global one; with neither, an all-zero table is used
				// so indexing cannot fail.
				int[] act = (p & 0x80) != 0 ? colorTable(2 << (p & 7)) : gct;
				if (act == null)
					act = new int[256];
				boolean interlace = (p & 0x40) != 0;
				byte[] pixels = lzw(lw * lh);
				// The snapshot is taken before painting, so disposal 3 later restores the canvas
				// as it was under this frame.
				if (dispose == 3)
					saved = canvas.clone();
				for (int i = 0; i < lh; i++) {
					int y = ly + (interlace ? interlaceRow(i, lh) : i);
					if (y >= height)
						continue;
					for (int x = 0; x < lw && lx + x < width; x++) {
						int idx = pixels[i * lw + x] & 0xff;
						// Transparent pixels are left untouched, so what earlier frames drew shows
						// through.
						if (!(transparent && idx == transIndex))
							canvas[y * width + lx + x] = act[idx];
					}
				}
				frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
				// 延时过小按100毫秒(与常见浏览器一致)
				delays.add(delay <= 10 ? 100 : delay);
				lastDispose = dispose;
				// The control values are reset after use, so they apply to this frame only.
				dispose = 0;
				delay = 0;
				transparent = false;
			} else {
				break; // 0x3b 结束或未知块
			}
		}
	}

	/** 隔行扫描：第 i 个解出的行对应的图像行 */
	private static int interlaceRow(int i, int h) {
		// Rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2, every
		// 2nd from 1. For h = 10, the counts are 2, 1 and 2, so i = 0..4 gives rows 0, 8, 4, 2, 6,
		// and the rest give 1, 3, 5, 7, 9.
		int n1 = (h + 7) / 8, n2 = (h + 3) / 8, n3 = (h + 1) / 4;
		if (i < n1)
			return i * 8;
		i -= n1;
		if (i < n2)
			return 4 + i * 8;
		i -= n2;
		if (i < n3)
			return 2 + i * 4;
		return 1 + (i - n3) * 2;
	}

	/** LZW 解压出 npix 个颜色索引，数据不足时其余为0 */
	private byte[] lzw(int npix) {
		int minSize = u8();
		byte[] in = blocks();
		byte[] out = new byte[npix];
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		// With minSize 8, clear is 256, end is 257, the first free code is 258 and codes start at
		// 9 bits (mask 511).
		int clear = 1 << minSize, eoi = clear + 1;
		int avail = clear + 2, size = minSize + 1, mask = (1 << size) - 1;
		int old = -1, first = 0, datum = 0, bits = 0, ip = 0, op = 0;
		for (int i = 0; i < clear && i < 4096; i++)
			suffix[i] = (byte) i;
		while (op < npix) {
			while (bits < size) {
				if (ip >= in.length)
					return out;
				datum |= (in[ip++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & mask;
			datum >>= size;
			bits -= size;
			if (code == clear) {
				size = minSize + 1;
				mask = (1 << size) - 1;
				avail = clear + 2;
				old = -1;
				continue;
			}
			// A code above the next free slot cannot occur in valid data, so decoding stops and
			// leaves the rest of the pixels 0.
			if (code == eoi || code > avail)
				break;
			if (old == -1) {
				out[op++] = suffix[code];
				old = code;
				first = suffix[code] & 0xff;
				continue;
			}
			int incode = code, sp = 0;
			// A code equal to the next free slot is not yet in the table; its string is the
			// previous string plus that string's first byte.
			if (code == avail) {
				stack[sp++] = (byte) first;
				code = old;
			}
			// Following prefixes back pushes the string in reverse; the pushes are undone in order
			// when it is copied out.
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[sp++] = (byte) first;
			if (avail < 4096) {
				prefix[avail] = (short) old;
				suffix[avail] = (byte) first;
				avail++;
				// The width grows once the table fills the current width: avail 512 with mask 511
				// gives 10 bits and mask 1023. The table stops at 4096 entries.
				if ((avail & mask) == 0 && avail < 4096) {
					size++;
					mask += avail;
				}
			}
			old = incode;
			while (sp > 0 && op < npix)
				out[op++] = stack[--sp];
		}
		return out;
	}
}
