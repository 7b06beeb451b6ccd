/*
 * Feeds a font picker list. Each row shows a font name taken from its map using the first from/to
 * pair, and the row whose position equals the selected id also shows its iv_select icon.
 * setSelectId only changes the stored position; the list shows the new choice when rows are built
 * again.
 */
package com.zalratec.bookread.bookreadtxt.txtviewshow;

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

public class TextFontSetAdp extends BaseAdapter{
	private Context context=null;
	private List<Map<String,Object>> mData;
	private int mResource;
	private String[] mFrom;
	private int [] mTo;
	private LayoutInflater mLayoutInflater;
	/**
	 * -1 matches no position, so no row is marked.
	 */
	private int mFontSelectId=-1;

	public TextFontSetAdp(Context context,
			List<Map<String, Object>> data,int resource, 
			String[] from, int[] to,int SelectFontId)
	{
		this.context=context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mLayoutInflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		mFontSelectId=SelectFontId;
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
		// A new row is inflated on each call; convertView is not used.
		View view = mLayoutInflater.
				inflate(mResource, parent, false);
		int count = mTo.length;
		// Only i == 0 does any work, so any further from/to pairs have no effect.
		for(int i=0; i<count; i++){
			//文字字体名字显示
			if(i==0){
				TextView tvFontName = (TextView)view.findViewById(mTo[i]);
				// A missing key returns null here, and toString then throws NullPointerException.
				String FontName  = mData.get(position).get(mFrom[i]).toString();
				tvFontName.setText(FontName);
				if(mFontSelectId == position)
				{
					//是否被选中
					ImageView FontSelect = (ImageView)view.findViewById(R.id.iv_select);
					FontSelect.setVisibility(View.VISIBLE);
				}
				
			}
		}	
		return view;
	} 
	
	protected void setSelectId(int SelectId){
		
		mFontSelectId = SelectId;
	}
}
