/*
 * Maps an open PDF document onto adapter positions, one per page. Every request builds a new page
 * view that shares one library object and document handle; no view is reused.
 */
package com.zalratec.bookread.bookreadpdf.pdfviewshow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelviro.PDFLib;

import java.util.List;
import java.util.Map;

/**
 * PDF的页面，第position项是第position+1页
 */
public class PellaToPageAdapter extends BaseAdapter {
	private Context mContext;
	private PDFLib mLib;
	private long mHandle;
	private String mBookId;

	public PellaToPageAdapter(Context context, PDFLib lib, long handle, String bookId, List<Map<String, Object>> bookNotes) {
		mContext = context;
		mLib = lib;
		mHandle = handle;
		mBookId = bookId;
		// The notes list goes into a static field of the page view, so every page view draws from
		// it, including views created earlier.
		PellaToPageView.mBookNoteDataItem = bookNotes;
	}

	@Override
	public int getCount() {
		// The library reports the page count as a long, and it is narrowed to int here.
		return (int) mLib.getMaxPage(mHandle);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new PellaToPageView(mContext, mLib, mHandle, mBookId, position);
	}
}
