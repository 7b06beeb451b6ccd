/*
 * Builds a row of three equal-width text segments labelled book, video and school, which share one
 * colour state list and one background drawable. init creates and styles all of them when the view
 * is inflated. setSegmentTextSize can later resize them together.
 */
package com.zalratec.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.documentreader.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * 分段 UI框
 * 
 */
public class SegmentView extends LinearLayout {
	private TextView book,video,school;
	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		book = new TextView(getContext());
		video = new TextView(getContext());
		school = new TextView(getContext());
		
		// Zero width with weight 1 gives each segment an equal share of the row's width.
		book.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));
		video.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));
		school.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));
		
		book.setText(R.string.book_title_book);
		video.setText(R.string.book_title_video);
		school.setText(R.string.book_title_school);

		XmlPullParser xrp = getResources().getXml(R.drawable.seg_text_color);
		// If the colour list cannot be read, the exception is swallowed and the segments keep
		// their default text colour.
		try {
			ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
			book.setTextColor(csl);
			video.setTextColor(csl);
			school.setTextColor(csl);
		} catch (Exception e) {
		}

		book.setGravity(Gravity.CENTER);
		video.setGravity(Gravity.CENTER);
		school.setGravity(Gravity.CENTER);
		
		book.setPadding(3,6,3,6);
		video.setPadding(3,6,3,6);
		school.setPadding(3,6,3,6);
		
		setSegmentTextSize(12);
		
		book.setBackgroundResource(R.drawable.seg_background);
		video.setBackgroundResource(R.drawable.seg_background);
		school.setBackgroundResource(R.drawable.seg_background);

		// Clears any existing children first, so the three segments are the only ones present.
		removeAllViews();

		addView(book);
		addView(video);
		addView(school);

		invalidate();
	}

	/**
	 * The size is in dp, so 12 gives the same physical size on any screen density.
	 */
	public void setSegmentTextSize(int dp) {
		book.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
		video.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
		school.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
	}
}
