package com.zalratec.bookshelf.bookshelfmedia;

import android.content.Context;

import com.zalratec.bookshelf.bookshelfbook.BookShelfAdapter;

import java.util.List;
import java.util.Map;

/**
 * 书架（多媒体）适配器。Rows are media albums and bind like the book list rows: cover, title, the
 * seq of the last file played (pageNum), checkbox with the bookId, reciter. Covers are cached
 * under the media folder, and albums have no expiry badge.
 */
public class BookShelfMediaAdapter extends BookShelfAdapter {

	public BookShelfMediaAdapter(Context context,
			List<Map<String, Object>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, 2, from, to);
		super.type = 1;
	}
}
