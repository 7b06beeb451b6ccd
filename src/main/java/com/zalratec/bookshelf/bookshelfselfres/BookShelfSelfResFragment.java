/*
 * Sets the inherited gridviewMode to 5 and type to 2 before calling the parent onCreateView, so
 * the parent builds its view with these values.
 */
package com.zalratec.bookshelf.bookshelfselfres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.bookshelf.bookshelfbook.BookShelfBookFragment;

public class BookShelfSelfResFragment extends BookShelfBookFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.gridviewMode  = 5;
		super.type = 2;
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
