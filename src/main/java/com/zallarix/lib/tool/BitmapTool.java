/*
 * Scales a bitmap to an exact width and height using separate x and y ratios. For example, 200x100
 * to 100x100 gives ratios of 0.5 and 1.0; null input returns null.
 */
package com.zallarix.lib.tool;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapTool {
	
	public static Bitmap zoomBitmap(Bitmap bm, int newWidth ,int newHeight)  
    {  
		if (bm == null){
			return null;
		}
        // 获得图片的宽高  
        int width = bm.getWidth();  
        int height = bm.getHeight();  
        // 计算缩放比例  
        Matrix matrix = new Matrix();  
        float wRatio = ((float) newWidth) / width;
        float hRatio = ((float) newHeight) / height;
        matrix.postScale(wRatio, hRatio);
        // 得到新的图片  
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);  
    }

}
