/*
 * Adds nothing to SimpleAdapter's key-to-view binding; only a constructor is declared.
 */
package com.zalratec.bookread.viewinfopublic;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 书签列表：显示给定的列表本身，删除一行后调用notifyDataSetChanged
 */
public class BookMarkAdapter extends SimpleAdapter {
	public BookMarkAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
