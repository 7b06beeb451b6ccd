/*
 * Inflates a new row for each position and passes the row, the note list and the from/to keys to a
 * shared note-binding routine. This replaces SimpleAdapter's default binding.
 */
package com.zalratec.bookread.viewinfopublic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.zalratec.personage.personagenotebook.PersonageNoteBookDetailsAdp;

import java.util.List;
import java.util.Map;

/**
 * 笔记列表：显示给定的列表本身，每行按笔记XML显示类型、选中文字和批注
 */
public class BookNoteAdapter extends SimpleAdapter {
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mLayoutInflater;

	public BookNoteAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds a fresh row and no state carries over from a
		// reused one.
		View view = mLayoutInflater.inflate(mResource, parent, false);
		PersonageNoteBookDetailsAdp.bindNote(view, mData, position, mFrom, mTo);
		return view;
	}
}
