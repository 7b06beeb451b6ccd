package com.zalratec.bookcity.bookcitymedia.bookcitymediasort;

import android.content.Context;

import com.zalratec.bookcity.bookcitybook.bookcitybooksort.BookCityBookSortBookAda;

import java.util.List;
import java.util.Map;

/****************************************************************************
 * 标题：BookCityMediaSortMediaListItemAdp 描述：媒体分类格子
 * Same cell as the book category grid, with no local covers: the downloaded cover under from[0],
 * otherwise booksortbk.
 ******************************************************************************/
public class BookCityMediaSortMediaListItemAdp extends BookCityBookSortBookAda {

	public BookCityMediaSortMediaListItemAdp(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, new int[0], resource, from, to);
	}
}
