/*
 * Blurs packed ARGB pixels in place, indexed y*w+x, with a 3x3 Gaussian kernel. doFilter first
 * sets the static width and height that readPixel relies on. For each pixel it gathers nine
 * neighbours, weights them in a fresh copy of the kernel through fillMatrix, and lets avgMatrix
 * average the eight outer cells into an opaque colour. getGauss separately flattens a 5x5, sigma 2
 * kernel row by row.
 */
package com.zallarix.weiyu.utils;

import android.graphics.Color;

public class GaussFilter2 {
	static int width;
	static int height;

	public static void doFilter(int[] pixels, int w, int h) {

		width = w;
		height = h;

		int[] values = new int[9];
		// Neighbours come from this copy, so pixels already blurred in this pass don't feed into
		// later ones.
		int[] src = pixels.clone();
		float[][] matrixOrgin = get2DKernalData(1, 1);
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				readPixel(src, i, j, values);
				// Each row is cloned because fillMatrix overwrites cells in place; rows shared
				// with matrixOrgin would replace the kernel weights after the first pixel.
				float[][] matrix = matrixOrgin.clone();
				for (int k = 0; k < matrix.length; k++) {
					matrix[k] = matrixOrgin[k].clone();
				}
				fillMatrix(matrix, values);
				pixels[j * w + i] = avgMatrix(matrix);
			}
		}
	}

	/**
	 * Multiplies each colour channel of the nine neighbour values by their kernel weights in
	 * row-major order and stores the weighted channels packed as RGB; values needs at least
	 * rows*cols entries.
	 */
	private static void fillMatrix(float[][] matrix, int[] values) {
		int filled = 0;
		for (int i = 0; i < matrix.length; i++) {
			float[] x = matrix[i];
			for (int j = 0; j < x.length; j++) {
				int v = values[filled++];
				// The 24-bit mask keeps the packed value within a float's 24-bit significand, so
				// avgMatrix can cast it back to int unchanged.
				x[j] = Color.rgb((int) (Color.red(v) * matrix[i][j]), (int) (Color.green(v) * matrix[i][j]),
						(int) (Color.blue(v) * matrix[i][j])) & 0xffffff;
			}
		}
	}

	private static void readPixel(int[] orgpixels, int x, int y, int[] pixels) {
		int xStart = x - 1;
		int yStart = y - 1;

		int current = 0;

		// 3x3 neighbourhood around (x, y), edges folded back
		for (int i = xStart; i < xStart + 3; i++) {
			for (int j = yStart; j < yStart + 3; j++) {
				int tx = i;
				// Edges fold back: index -1 becomes 1, and past the last column or row the centre
				// pixel's own column or row is used.
				if (tx < 0) {
					tx = -tx;
				} else if (tx >= width) {
					tx = x;
				}
				int ty = j;
				if (ty < 0) {
					ty = -ty;
				} else if (ty >= height) {
					ty = y;
				}
				pixels[current++] = orgpixels[ty * width + tx];
			}
		}
	}

	static float[][] get2DKernalData(int n, float sigma) {
		int n1, n2;
		float dis;
		float tmpbase = 2 * sigma * sigma;
		float square = tmpbase * (float) Math.PI;
		n1 = 2 * n + 1;
		n2 = 2 * n + 1;
		float[][] kernalData = new float[n1][n2];

		int bindex_1 = 0, bindex_2 = 0;
		for (int i_1 = -n; i_1 <= n; i_1++) {
			bindex_2 = 0;
			for (int i_2 = -n; i_2 <= n; i_2++) {
				// For n=1 and sigma=1 the weights come out near 0.159 at the centre, 0.097 at the
				// four edges and 0.059 at the corners.
				dis = i_1 * i_1 + i_2 * i_2;
				kernalData[bindex_1][bindex_2] = (float) Math.exp(-(dis)
						/ tmpbase)
						/ square;
				bindex_2++;
			}
			bindex_1++;
		}
		return kernalData;
	}

	
	public static float[] getGauss(){
		float[] matrix = new float[25];
		int num = 0;
		float[][] kernel = get2DKernalData(2, 2);
		for(int i=0;i<5;i++)
			for(int j=0;j<5;j++)
				matrix[num++] = kernel[i][j];
		return matrix;
	}
	
	
	private static int avgMatrix(float[][] matrix) {

		int r = 0;
		int g = 0;
		int b = 0;
		for (int i = 0; i < matrix.length; i++) {
			float[] x = matrix[i];
			for (int j = 0; j < x.length; j++) {
				if (i == 1 && j == 1) {
					continue;
				}
				r += Color.red((int) matrix[i][j]);
				g += Color.green((int) matrix[i][j]);
				b += Color.blue((int) matrix[i][j]);
			}
		}
		return Color.argb(255, r / 8, g / 8, b / 8);
	}
}
