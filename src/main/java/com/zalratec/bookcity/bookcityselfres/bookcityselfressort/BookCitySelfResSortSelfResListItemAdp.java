package com.zalratec.bookcity.bookcityselfres.bookcityselfressort;

import android.content.Context;

import com.zalratec.bookcity.bookcitybook.bookcitybooksort.BookCityBookSortBookAda;

import java.util.List;
import java.util.Map;

/**
 * 自建资源分类格子. Same cell as the book category grid, with no local covers: the downloaded
 * cover under from[0], otherwise booksortbk.
 */
public class BookCitySelfResSortSelfResListItemAdp extends BookCityBookSortBookAda
{

	public BookCitySelfResSortSelfResListItemAdp(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to)
	{
		super(context, data, new int[0], resource, from, to);
	}
}
