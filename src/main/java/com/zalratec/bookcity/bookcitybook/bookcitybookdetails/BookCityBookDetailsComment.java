/*
 * Shows every comment on a book in a grid laid over the details page. The comment list and count
 * come from fragment arguments, not from the network, so the whole view is built synchronously in
 * onCreateView. The back button pops this fragment off the back stack, uncovering the details
 * page. Rows are bound by BookDetailsBookCommentAdp, which draws the avatar from the first key and
 * fills text views from the rest.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookdetails;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.zalratec.ui.YcanGridView;

import java.util.List;
import java.util.Map;

/**
 * 图书详情：全部评论。Added over the details page in R.id.bookdetailsframe. Needs the
 * "BookCommentsDataItem" argument (the full comment list, avatars included once they have
 * loaded) and "BookCommentsCount".
 */
public class BookCityBookDetailsComment extends Fragment
{
	private View mainview = null;
	private List<Map<String, Object>> BookCommentsDataItem = null;
	/**
	 * Replaced by the "BookCommentsCount" argument in onCreateView and shown exactly as given.
	 */
	private String strBookCommentDataCout = "";

	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.iv_bookdetailcommenttitlebarback:
				// 删除当前fragment
				getFragmentManager().popBackStack();
				break;
			default:
				break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflated without a parent, so the root takes no layout params from container.
		mainview = inflater.inflate(R.layout.bookcitybookdetailscomments, null);
		// Unchecked cast: every map needs submitTime, userName and content for the text views,
		// while the avatar bitmap is optional.
		BookCommentsDataItem = (List<Map<String, Object>>) getArguments()
				.getSerializable("BookCommentsDataItem");
		strBookCommentDataCout = getArguments().getString("BookCommentsCount");

		ImageView ivbookdetailcommenttitlebarback = (ImageView) mainview
				.findViewById(R.id.iv_bookdetailcommenttitlebarback);
		ivbookdetailcommenttitlebarback.setOnClickListener(listener);

		TextView CommentsCountView = (TextView) mainview
				.findViewById(R.id.bookDetailsCommentsCount);
		CommentsCountView.setText(strBookCommentDataCout);

		// Must run after the arguments are read and mainview is inflated, because it uses both.
		CreateCommentItemData();
		return mainview;
	}

	public void CreateCommentItemData()
	{
		//添加Item 将Item，Layout以及动态数组中的内容一一映射
		YcanGridView BookItemInfogridview = (YcanGridView) mainview
				.findViewById(R.id.gv_BookDetailsCommentsList);
		// The key and view id arrays pair by index, and index 0 must be the avatar, which the
		// adapter treats as a bitmap.
		BookDetailsBookCommentAdp mBookDetailsBookCommentAdp = new BookDetailsBookCommentAdp(
				mainview.getContext(),
				BookCommentsDataItem,
				R.layout.bookdetailsbookcommentlistitem,
				new String[] { "UserportraitBmp", "submitTime", "userName", "content" }, //数据项的键，与下面的View一一对应
				new int[] { R.id.BookDetailsCommentUserportrait, R.id.BookDetailsCommentsubmitTime, R.id.BookDetailsuserName, R.id.BookDetailsCommentcontent } //显示的View，显示的名称。
		);
		BookItemInfogridview.setAdapter(mBookDetailsBookCommentAdp);
		//消除GridView的选中框
		BookItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}
}
