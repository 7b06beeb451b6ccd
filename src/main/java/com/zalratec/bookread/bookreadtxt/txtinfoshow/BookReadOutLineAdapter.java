/*
 * Extends SimpleAdapter's row binding for a table of contents. After the base class fills a row,
 * the title gets leading spaces per level, and the selected row turns red while the others are
 * black. Subclasses change the depth by overriding level.
 */
package com.zalratec.bookread.bookreadtxt.txtinfoshow;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 目录：按层级缩进，选中的一行标红
 */
public class BookReadOutLineAdapter extends SimpleAdapter {
	private List<? extends Map<String, ?>> mData;
	private int mTitleId;
	private int mSelectedIndex;

	public BookReadOutLineAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int selectedIndex) {
		super(context, data, resource, from, to);
		mData = data;
		// The title view is always the first target id.
		mTitleId = to[0];
		mSelectedIndex = selectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView title = (TextView) view.findViewById(mTitleId);
		String indent = "";
		for (int i = 0; i < level(position); i++)
			indent += "    ";
		// The text is trimmed first, so a reused row does not accumulate spaces; each level adds
		// four.
		title.setText(indent + title.getText().toString().trim());
		title.setTextColor(position == mSelectedIndex ? Color.RED : Color.BLACK);
		return view;
	}

	/** 0 for a chapter ("§§"), 1 for a section ("§§§") */
	protected int level(int position) {
		// Only the Integer 1 counts as a parent; any other value, including a missing key, gives
		// level 1.
		return Integer.valueOf(1).equals(mData.get(position).get("isparent")) ? 0 : 1;
	}
}
