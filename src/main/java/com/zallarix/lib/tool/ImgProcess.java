/*
 * Applies one of eleven in-place filters to a packed RGBA buffer with four bytes per pixel and
 * rows of width*4 bytes. operatingImageData walks the pixels row by row and sends each byte offset
 * to a colour-matrix transform, a binary threshold, a stepped posterizer or an edge-based gray
 * filter. Pixels are rewritten in increasing order, so the right and lower neighbours that the
 * edge filters read are still unfiltered. Only the matrix types 0 and 1 change alpha.
 */
package com.zallarix.lib.tool;

// 对RGBA像素数据（每像素4字节）直接做滤镜处理
public class ImgProcess {
	
	
	
	// type 0-10 选择不同的滤镜效果
	public boolean operatingImageData(byte[] imgPixel, int dataW, int dataH, int type) {
	//申请在原图数据上操作
	int x = 0, off = 0;//x：横坐标，y：纵坐标
	int p = 0;//颜色索引
	// off is the byte offset of row y and p that of the current pixel. A null buffer returns false
	// only once the loop body runs, so zero width or height returns true. Any type outside 0-10
	// leaves the data unchanged and also returns true.
	for (int y = 0; y < dataH; y++) {
		p = off;
		for (x = 0; x < dataW; x++) {
			
			if (imgPixel == null) {
				return false;
			}
			if (type == 0) {
				float colorMatrix[] =
					{0.6823529412f, 1.482352941f, 0.08235294118f, -0.1176470588f, -164.0180392f,
					 0.6823529412f, 1.482352941f, 0.08235294118f, -0.1176470588f, -164.0180392f,
					 0.6823529412f, 1.482352941f, 0.08235294118f, -0.1176470588f, -164.0180392f,
					 -0.1176470588f, -0.1176470588f, -0.1176470588f, 0.8823529412f, -0.1176470588f};
				doCharWith(imgPixel, p, dataW, colorMatrix);
			} else if (type == 1) {
				float colorMatrix[] =
					{ 4.682352941f, -1.117647059f, -0.2176470588f, -0.1176470588f, -388.5183922f,
					-0.6176470588f, 4.282352941f, -0.2176470588f, -0.1176470588f, -388.5183922f,
					-0.6176470588f, -1.117647059f, 5.082352941f, -0.1176470588f, -388.5183922f,
					-0.1176470588f, -0.1176470588f, -0.1176470588f, 0.8823529412f, -0.1176470588f};
				doCharWith(imgPixel, p, dataW, colorMatrix);
			} else if (type == 2) {
				int R, G, B;
				R = (int)(imgPixel[p] & 0xFF);
				G = (int)(imgPixel[p + 1] & 0xFF);
				B = (int)(imgPixel[p + 2] & 0xFF);
				int S = (int)((R + G + B) / 3.0);
				// An average above 140 becomes white, otherwise black; for example, (150,140,120)
				// averages 136 and turns black.
				S = (S > 140)?(255):(0);
				R = G = B = S;
				imgPixel[p] = (byte)R;
				imgPixel[p + 1] = (byte)G;
				imgPixel[p + 2] = (byte)B;
			} else if (type == 3) {
				doChar(imgPixel, p, 255, 255, 255, 3);
			} else if (type == 4) {
				doChar(imgPixel, p, 101, 78, 83, 5);
			} else if (type == 5) {
				doChar(imgPixel, p, 220, 150, 130, 5);
			} else if (type == 6) {
				doChar(imgPixel, p, 43, 79, 64, 5);
			} else if (type == 7) {
				doGrayChar(imgPixel, p, off / dataW, dataW, dataH, 0.54f, 1);
			} else if (type == 8) {
				doGrayChar(imgPixel, p, off / dataW, dataW, dataH, 0.76f, 1);
			} else if (type == 9) {
				doGrayChar(imgPixel, p, off / dataW, dataW, dataH, 0.52f, 0);
			} else if (type == 10) {
				doGrayChar(imgPixel, p, off / dataW, dataW, dataH, 0.0f, 2);
			}
			p += 4;
		}
		off += dataW * 4;
	}
	return true;
	}
	
	//color.矩阵处理，传入colorMatrix的矩阵参数
	void doCharWith(byte[] imgPixel, int p, int n, float[] colorMatrix) {
		// colorMatrix is four rows of five. Each output channel is the fifth entry, truncated to
		// int, plus the row weights times the original R, G, B and A. The int accumulator
		// truncates after every term, and the result is clamped to 0..255. The inputs are copied
		// to rgba first, so later channels still see the original values.
		int idx = 0;
		int value = 0;
		int rgba[] = new int[4];
		int i = 0;
		for (i = 0; i < 4; i++)
			rgba[i] = (int)(imgPixel[p + i] & 0xFF);

		for (i = 0; i < 4; i++) {
		value = (int)colorMatrix[idx + 4];
		for (int j = 0; j < 4; j++) {
		value += rgba[j] * colorMatrix[idx + j];
		}
		value = (value < 0) ? 0 :((value > 255) ? 255 : value);
		imgPixel[p + i] = (byte)value;
		idx += 5;
		}
	}
	
	//color 按RGB和段数分段处理
	void doChar(byte[] imgPixel, int p, int r, int g, int b, int duan) {

		// Posterizes into duan steps toward (r,g,b) by comparing channel sums. A darker pixel
		// takes the first k from 1 to duan where its sum is below ((r+g+b)/duan)*k and becomes
		// (r/duan)*k per channel. A brighter pixel steps down from white in the same way using 255
		// minus each target channel. For type 3 with duan 3, a sum of 300 fails k=1 (255) and
		// passes k=2 (510), giving 170. A sum of 765 matches no step and stays unchanged.
		int R, G, B;
		R = (int)(imgPixel[p] & 0xFF);
		G = (int)(imgPixel[p + 1] & 0xFF);
		B = (int)(imgPixel[p + 2] & 0xFF);
		int i = 0, j = 0;
		for (i = duan; i > 0; i--) {
			// 最亮时
			if (R + G + B > r + g + b) {
				int rr = 255 - r;
				int gg = 255 - g;
				int bb = 255 - b;
				for (j = duan; j > 0; j--) {
					if ((255 * 3 - R - G - B) < ((rr + gg + bb) / duan) * (duan - j + 1)) {
						R = 255 - (rr / duan) * (duan - j + 1);
						G = 255 - (gg / duan) * (duan - j + 1);
						B = 255 - (bb / duan) * (duan - j + 1);
						break;
					}
				}
				break;

			} else if (R + G + B < ((r + g + b) / duan) * (duan - i + 1)) {
				R = (r / duan) * (duan - i + 1);
				G = (g / duan) * (duan - i + 1);
				B = (b / duan) * (duan - i + 1);
				break;
			}
		}
		imgPixel[p] = (byte)R;
		imgPixel[p + 1] = (byte)G;
		imgPixel[p + 2] = (byte)B;
	}
	
	//color.处理黑白灰，海报，传入灵敏度
	void doGrayChar(byte[] imgPixel, int xx, int yy, int w, int h, float fa, int type) {

	// xx is the pixel's byte offset and w the row width in pixels. Only red is computed, then it
	// is copied to green and blue. Types 0 and 1 measure edge strength as the root of the summed
	// squared differences from the right, lower and lower-right averages, divided by 3, against
	// fa*20; for example, 0.52 gives 10.4.
	float hui[] = { 0.229f, 0.587f, 0.114f, };
	//海报
	if (type == 0) {
		fa = fa * 20;
		int s = ((imgPixel[xx] & 0xFF) + (imgPixel[xx + 1] & 0xFF) + (imgPixel[xx + 2] & 0xFF)) / 3;
		// Neighbours are read only when the lower-right pixel is inside the buffer. The last row,
		// and the last pixel of the row above it, use a plain mid-gray threshold instead.
		if (w * 4 + xx + 3 + 4 < w * h * 4) {
		int sx1 = ((imgPixel[xx + 4] & 0xFF) + (imgPixel[xx + 4 + 1] & 0xFF) + (imgPixel[xx + 4 + 2] & 0xFF)) / 3;
		int sy1 = ((imgPixel[w * 4 + xx] & 0xFF) + (imgPixel[w * 4 + xx + 1] & 0xFF) + (imgPixel[w * 4 + xx + 2] & 0xFF)) / 3;
		int sxy1 = ((imgPixel[w * 4 + xx + 4] & 0xFF) + (imgPixel[w * 4 + xx + 1 + 4] & 0xFF) + (imgPixel[w * 4 + xx + 2 + 4] & 0xFF)) / 3;
		float ave = (float)(Math.sqrt((s - sx1) * (s - sx1) + (s - sy1) * (s - sy1) + (s - sxy1) * (s - sxy1)) / 3);

		// Strong edges keep their average, and flat areas are inverted.
		if (ave > fa)
		s = s;
		else
		s = 255 - s;
		imgPixel[xx] = (byte)s;
		} else {
		imgPixel[xx] = (byte)((s < 127.5) ? (0) : (255));
		}
		imgPixel[xx + 1] = imgPixel[xx];
		imgPixel[xx + 2] = imgPixel[xx];
		}
	//黑白
	else if (type == 1) {
		fa = fa * 20;
		int s = ((imgPixel[xx] & 0xFF) + (imgPixel[xx + 1] & 0xFF) + (imgPixel[xx + 2] & 0xFF)) / 3;
		if (w * 4 + xx + 3 + 4 < w * h * 4) {
		int sx1 = ((imgPixel[xx + 4] & 0xFF) + (imgPixel[xx + 4 + 1] & 0xFF) + (imgPixel[xx + 4 + 2] & 0xFF)) / 3;
		int sy1 = ((imgPixel[w * 4 + xx] & 0xFF) + (imgPixel[w * 4 + xx + 1] & 0xFF) + (imgPixel[w * 4 + xx + 2] & 0xFF)) / 3;
		int sxy1 = ((imgPixel[w * 4 + xx + 4] & 0xFF) + (imgPixel[w * 4 + xx + 1 + 4] & 0xFF) + (imgPixel[w * 4 + xx + 2 + 4] & 0xFF)) / 3;
		float ave = (float)(Math.sqrt((s - sx1) * (s - sx1) + (s - sy1) * (s - sy1) + (s - sxy1) * (s - sxy1)) / 3);

		// Strong edges turn black and everything else turns white.
		if (ave > fa)
		s = 0;
		else
		s = 255;
		imgPixel[xx] = (byte)s;
		} else {
		imgPixel[xx] = (byte)((s < 127) ? (0) : (255));
		}
		imgPixel[xx + 1] = imgPixel[xx];
		imgPixel[xx + 2] = imgPixel[xx];
		}
	//灰色
	else if (type == 2){
		// Each channel is ANDed with 255 minus the right and lower neighbour bytes and becomes 255
		// minus twice the length of that pair. This runs only while the lower pixel exists, but
		// the weighted gray mix below runs for every pixel.
		if (w * 4 + xx + 3 < w * h * 4) {
		imgPixel[xx] = (byte)(255 - 2 * Math.sqrt((imgPixel[xx] & (255 - imgPixel[xx + 4]) & 0xFF) * (imgPixel[xx] & (255 - imgPixel[xx + 4]) & 0xFF) + (imgPixel[xx] & (255 - imgPixel[w * 4 + xx]) & 0xFF) * (imgPixel[xx] & (255 - imgPixel[w * 4 + xx]) & 0xFF)));
		imgPixel[xx + 1] = (byte)(255 - 2 * Math.sqrt((imgPixel[xx + 1] & (255 - imgPixel[xx + 1 + 4]) & 0xFF) * (imgPixel[xx + 1] & (255 - imgPixel[xx + 1 + 4]) & 0xFF) + (imgPixel[xx + 1] & (255 - imgPixel[w * 4 + xx + 1]) & 0xFF) * (imgPixel[xx + 1] & (255 - imgPixel[w * 4 + xx + 1]) & 0xFF)));
		imgPixel[xx + 2] = (byte)(255 - 2 * Math.sqrt((imgPixel[xx + 2] & (255 - imgPixel[xx + 2 + 4]) & 0xFF) * (imgPixel[xx + 2] & (255 - imgPixel[xx + 2 + 4]) & 0xFF) + (imgPixel[xx + 2] & (255 - imgPixel[w * 4 + xx + 2]) & 0xFF) * (imgPixel[xx + 2] & (255 - imgPixel[w * 4 + xx + 2]) & 0xFF)));
		}
		imgPixel[xx] = (byte)(hui[0] * (imgPixel[xx] & 0xFF) + hui[1] * (imgPixel[xx + 1] & 0xFF) + hui[2] * (imgPixel[xx + 2] & 0xFF));
		imgPixel[xx + 1] = imgPixel[xx];
		imgPixel[xx + 2] = imgPixel[xx];
		}
	}
	
	
}
