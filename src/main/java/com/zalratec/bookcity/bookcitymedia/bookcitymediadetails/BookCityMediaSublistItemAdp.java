/*
 * Adapts an album's file list to grid rows. Each row shows the file id and name, plus a download
 * or play icon. The icon is chosen by comparing a file's recorded downloadSize, taken as 0 when
 * absent, with its fileSize. The progress text is hidden in both cases.
 */
package com.zalratec.bookcity.bookcitymedia.bookcitymediadetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;

import java.util.List;
import java.util.Map;

public class BookCityMediaSublistItemAdp extends BaseAdapter {
	private Context context = null;

 
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mLayoutInflater;
	 
	public BookCityMediaSublistItemAdp(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		this.context = context;
		mData = data;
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
		// The list position also serves as the row id.
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; each call inflates a fresh row from mResource.
		View view = mLayoutInflater.inflate(mResource, parent, false);

		Map<String, Object> book = (Map<String, Object>) mData.get(position);
		// Only the first two target ids are used: index 0 shows "id" and index 1 shows "fileName",
		// whatever mFrom holds.
		for (int index = 0; index < mTo.length; index += 1) {

			if (index == 0) {
				TextView idView = (TextView) view.findViewById(mTo[index]);
				idView.setText(book.get("id").toString());
			} else if (index == 1) {
				TextView nameView = (TextView) view.findViewById(mTo[index]);
				nameView.setText(book.get("fileName").toString());
			}
		}
		long downloadSize = 0;
		
		if (book.containsKey("downloadSize")) {
			downloadSize = Long.valueOf(book.get("downloadSize").toString());
		}

		// Every item must have a numeric fileSize, or Long.valueOf throws.
		long bookSize = Long.valueOf(book.get("fileSize").toString());
		
		ImageView downloadView = (ImageView) view.findViewById(R.id.item_download);
		ImageView playView = (ImageView) view.findViewById(R.id.item_play);
		TextView processView = (TextView) view.findViewById(R.id.item_process);

		// Example: downloadSize "1024" with fileSize "1024" shows the play icon. With no
		// downloadSize, only a fileSize of 0 shows play.
		if (bookSize == downloadSize) {
			downloadView.setVisibility(View.INVISIBLE);
			playView.setVisibility(View.VISIBLE);
			processView.setVisibility(View.INVISIBLE);
		} else {
			downloadView.setVisibility(View.VISIBLE);
			playView.setVisibility(View.INVISIBLE);
			processView.setVisibility(View.INVISIBLE);
		}
		return view;
	}

}
