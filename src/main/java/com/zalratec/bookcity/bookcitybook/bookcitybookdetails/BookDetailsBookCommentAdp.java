package com.zalratec.bookcity.bookcitybook.bookcitybookdetails;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;

import java.util.List;
import java.util.Map;

/**
 * 图书评论列表：头像 提交时间 用户名 评论内容
 * from[0] is the avatar Bitmap key, bound into the ImageView to[0]. The avatars arrive after the
 * texts, so a row without one shows the default commentpersonal. The other keys are texts.
 */
public class BookDetailsBookCommentAdp extends BaseAdapter
{
	private List<? extends Map<String, ?>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mLayoutInflater;

	public BookDetailsBookCommentAdp(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to)
	{
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Each call inflates a fresh row, so no avatar carries over from a reused view.
		View view = mLayoutInflater.inflate(mResource, parent, false);

		Map<String, ?> comment = mData.get(position);
		//用户头像
		ImageView UserportraitView = (ImageView) view.findViewById(mTo[0]);
		Object Userportrait = comment.get(mFrom[0]);
		if (Userportrait instanceof Bitmap)
		{
			UserportraitView.setImageBitmap((Bitmap) Userportrait);
		}
		else
		{
			UserportraitView.setImageResource(R.drawable.commentpersonal);
		}

		// 提交时间 用户名 评论内容
		for (int index = 1; index < mTo.length; index++)
		{
			TextView textView = (TextView) view.findViewById(mTo[index]);
			textView.setText(comment.get(mFrom[index]).toString());
		}
		return view;
	}
}
