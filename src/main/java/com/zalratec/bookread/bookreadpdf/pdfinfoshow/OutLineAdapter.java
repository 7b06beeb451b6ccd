/*
 * Lets the shared table-of-contents adapter indent PDF outline rows. The maps in data supply each
 * row's text, and the parallel OutlineItem list supplies each row's depth.
 */
package com.zalratec.bookread.bookreadpdf.pdfinfoshow;

import android.content.Context;

import com.pelviro.OutlineItem;
import com.zalratec.bookread.bookreadtxt.txtinfoshow.BookReadOutLineAdapter;

import java.util.List;
import java.util.Map;

/**
 * PDF目录：每个目录项一行，按层级缩进
 */
public class OutLineAdapter extends BookReadOutLineAdapter {
	private List<OutlineItem> mItems;

	public OutLineAdapter(Context context, List<OutlineItem> items, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int selectedIndex) {
		super(context, data, resource, from, to, selectedIndex);
		mItems = items;
	}

	@Override
	protected int level(int position) {
		// Assumes items and data line up position by position; the outline level becomes the
		// number of four-space indent steps.
		return mItems.get(position).getLevel();
	}
}
