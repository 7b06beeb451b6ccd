/*
 * A GridView whose measured height covers every item, so the enclosing scroll view does all the
 * scrolling.
 */
package com.zalratec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 按全部内容高度测量的GridView，放在滚动视图中时每一行都会布局。
 * 它不取焦点，所以填入数据时外面的滚动视图不会滚到它。
 */
public class YcanGridView extends GridView {

	public YcanGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by two keeps the size within MeasureSpec's size bits, leaving the mode
		// bits free.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
