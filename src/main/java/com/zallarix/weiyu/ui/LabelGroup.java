/*
 * Adds no behaviour: its only member is the two-argument constructor used for XML inflation.
 */
package com.zallarix.weiyu.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 标签行：子视图从左到右排，排不下换行（即FloatView）。
 */
public class LabelGroup extends FloatView {

	public LabelGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
