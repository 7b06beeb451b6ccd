package com.zalratec.bookcity.bookcitybook.bookcitybooksort;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalratec.documentreader.R;

import java.util.List;
import java.util.Map;

/****************************************************************************
 * 标题：BookCityBookSortBookAda 描述：书城分类格子，封面 数量 名称
 * from[0] 封面Bitmap的键，作为to[0]的背景；from[1] 数量放入to[1]；from[2] 名称放入to[2]。
 * The media and self-resource category grids use the same binding through their subclasses.
 ******************************************************************************/
public class BookCityBookSortBookAda extends BaseAdapter {
	private Context context = null;

	private List<? extends Map<String, ?>> mData;
	private int[] mCoverResIds;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mLayoutInflater;

	public BookCityBookSortBookAda(Context context,
			List<? extends Map<String, ?>> data, int[] coverResIds,
			int resource, String[] from, int[] to) {
		this.context = context;
		mData = data;
		mCoverResIds = coverResIds;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh cell, so no cover carries over from a reused view.
		View view = mLayoutInflater.inflate(mResource, parent, false);

		Map<String, ?> sort = mData.get(position);
		// 封面：下载的Bitmap优先，其次按顺序对应的本地封面，都没有时用booksortbk。
		// A row past the end of the local covers gets the default as well.
		View coverView = view.findViewById(mTo[0]);
		Object cover = sort.get(mFrom[0]);
		if (cover instanceof Bitmap) {
			coverView.setBackgroundDrawable(new BitmapDrawable(context
					.getResources(), (Bitmap) cover));
		} else if (position < mCoverResIds.length) {
			coverView.setBackgroundResource(mCoverResIds[position]);
		} else {
			coverView.setBackgroundResource(R.drawable.booksortbk);
		}

		// 数量 and 名称. The counts arrive as numbers, so every value is shown through toString.
		for (int index = 1; index < mTo.length; index++) {
			TextView textView = (TextView) view.findViewById(mTo[index]);
			textView.setText(sort.get(mFrom[index]).toString());
		}
		return view;
	}
}
