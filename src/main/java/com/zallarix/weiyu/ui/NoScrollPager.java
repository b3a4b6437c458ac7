package com.zallarix.weiyu.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose scrollTo does nothing, so its content never moves on screen.
 */
public class NoScrollPager extends ViewPager {

    public NoScrollPager(Context context) {
        super(context);
    }

    public NoScrollPager(Context context, AttributeSet sets) {
        super(context, sets);
    }

    //  ignore scrolling so the pager never moves by itself
    @Override
    public void scrollTo(int x, int y) {
    }

}
