/*
 * Fills one list row per map in data. Each from[i] key is read from the row's map, converted with
 * toString, and written into the child view with id to[i]; the index decides how the value is
 * shown. The last row always gets a fixed icon, a gray background and fixed text instead of its
 * data. Every row shows a download percentage only while its download is partial.
 */
package com.zalratec.bookshelf.bookshelfselfres;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.pellato.data.util.StringUtils;

import java.util.List;
import java.util.Map;

public class BookShelfSelfResAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private int resource;
	/**
	 * Parallel arrays: from[i] names the map key for view to[i]. The loop runs over to.length, so
	 * from needs at least as many entries.
	 */
	private String[] from;
	private int[] to;
	private List<? extends Map<String, ?>> data;

	public BookShelfSelfResAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so nothing carries over
		// between rows.
		View view = inflater.inflate(resource, parent, false);
		boolean isShowReadRate = true;
		Map<String, Object> rowData = (Map<String, Object>) data.get(position);
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			String val = rowData.get(from[i]).toString();
			if (i == 0) {
				ImageView iv = (ImageView) v;
				iv.setImageResource(R.drawable.selfres);
				if (position == data.size() - 1) {
					iv.setImageResource(R.drawable.gobookcity_small);
					view.setBackgroundColor(context.getResources().getColor(
							R.color.gray_background));
				} else {
					iv.setImageResource(R.drawable.selfres);
				}
			} else if (i == 1) {
				TextView tx = (TextView) v;
				// Titles longer than 15 characters keep their first 14 plus an ellipsis, so 20
				// characters become 17; a title of exactly 15 is kept whole.
				if(val.length() > 15){
					val = val.substring(0, 14) + "...";
				}
				if (position == data.size() - 1) {
					tx.setTextColor(context.getResources().getColor(
							R.color.item_read_color));
					tx.setPadding(0, 10, 0, 0);
					tx.setText("去图书馆");

				} else {
					tx.setText(val);

				}
			} else if (i == 2) {
				CheckBox tx = (CheckBox) v;
				tx.setText(val);
			} else if (i == 3) {
				if (isShowReadRate) {
					TextView tx = (TextView) v;
					if (StringUtils.isNoneBlank(val)) {
						val = "作者：" + val;
					}
					tx.setText(val);
				}
			} else {
				if (isShowReadRate) {
					TextView tx = (TextView) v;
					tx.setText(val);
				}
			}
		}
		
		long downloadSize = 0l;
		if(rowData.containsKey("downloadSize")){
			downloadSize = Long.valueOf(rowData.get("downloadSize").toString());
		}
		long bookSize = Long.valueOf(rowData.get("bookSize").toString());
		TextView itemRead = (TextView) view.findViewById(R.id.item_read);
		// Shown only for a partial download: downloadSize 512 of bookSize 2048 gives 51200 / 2048
		// = 25 percent. A size of 0 or a full download hides the label.
		if (downloadSize > 0 && downloadSize < bookSize ) {
			int rate = (int) ((downloadSize * 100) / bookSize);
			itemRead.setText("已下载" + rate + "%");
			itemRead.setVisibility(View.VISIBLE);

		} else {
			itemRead.setVisibility(View.GONE);
		}
		return view;
	}
}
