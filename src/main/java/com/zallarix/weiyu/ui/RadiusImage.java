/*
 * Plain ImageView subclass with only the single-argument Context constructor.
 */
package com.zallarix.weiyu.ui;

import android.content.Context;
import android.widget.ImageView;

public class RadiusImage extends ImageView {

    public RadiusImage(Context context) {
        super(context);
    }

}
