/*
 * Adapter that inflates one row per message map from a shared list. Each row gets a read or unread
 * icon, depending on whether the DAO finds the map's "id". It also gets up to three text fields,
 * taken from mFrom keys into mTo views by index. getCount and getItem read the list directly, and
 * the item id is just the position.
 */
package com.zalratec.personage.personagemessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.pellato.data.dao.PersonageMessageDao;

import java.util.List;
import java.util.Map;

public class PersonageMessageAda extends BaseAdapter
{
	private Context context = null;
	private PersonageMessageDao mPersonageMessageDao = null;
	
	/**
	 * The caller's list is held by reference, so getCount and getView see whatever that list
	 * holds.
	 */
	private List<? extends Map<String, ?>> mData = null;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mLayoutInflater;


	public PersonageMessageAda(Context context,List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
	
		this.context = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getView queries this DAO once per row to choose the icon.
		mPersonageMessageDao = new PersonageMessageDao(this.context);	
	}

	@Override
	public int getCount()
	{

		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{

		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
	
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view ;
		// The row is inflated against the parent without being attached, so the parent's layout
		// params apply.
		view	= mLayoutInflater.inflate(mResource, parent, false);
		ImageView IvmessagepicTip = (ImageView)view.findViewById(R.id.Iv_messagepicTip) ;;
		// Any non-null lookup result for the row's id counts as already read.
		if(mPersonageMessageDao.find(mData.get(position).get("id").toString())!= null)
		{
			IvmessagepicTip.setBackgroundResource(R.drawable.horn_iconreaded);
		}
		else
		{
			IvmessagepicTip.setBackgroundResource(R.drawable.horn_icon);
		}
		// The index decides both the key and the fallback text. With from
		// {"title","author","pubTime"}, an entry whose "author" is "" shows 暂无. Indexes above 2
		// are skipped, and mFrom must be at least as long as mTo.
		for (int index = 0; index < mTo.length; index++)
		{
			if(index==0)
			{
				TextView Tv_Title = (TextView) view.findViewById(mTo[0]);
				String strTitle = (String) mData.get(position).get(mFrom[index]);
				if (strTitle== null || strTitle.equals(""))
				{
					strTitle = "暂无";
				}
				Tv_Title.setText(strTitle);
			}
			else
				if(index==1)
				{
					TextView Tv_Author = (TextView) view.findViewById(mTo[index]);
					String strAuthor = (String) mData.get(position).get(mFrom[index]);
					if (strAuthor== null || strAuthor.equals(""))
					{
						strAuthor = "暂无";
					}
					Tv_Author.setText(strAuthor);
				}
				else
					if(index==2)
					{
						TextView Tv_Time = (TextView) view.findViewById(mTo[index]);
						String strTime = (String) mData.get(position).get(mFrom[index]);
						if (strTime== null || strTime.equals(""))
						{
							// An empty or missing time shows a fixed placeholder date instead of
							// blank text.
							strTime = "0000-00-00";
						}
						Tv_Time.setText(strTime);
					}
			
		}
		return view;
	}
}
