/*
 * Personal notebook screen built on DocumentReadDataListFragment. Request settings are copied from
 * the arguments into fields it inherits, and the view and fragment manager are set before initView
 * is called. After that, initlayout wires the back icon and the heading. Tapping an item opens
 * PersonageNoteBookDetails for that resource id, through the same fragment manager, on the back
 * stack.
 */
package com.zalratec.personage.personagenotebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

public class PersonageNoteBook extends DocumentReadDataListFragment
{

	//返回事件监听
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.iv_personageNoteandCollectBookback:
					getFragmentManager().popBackStack();
					break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// "requestPage", "requestheader" and "itemkey" must be present, since toString on a
		// missing value throws. "log" is only cast, so it may be absent and become null.
		strrequestPage = getArguments().get("requestPage").toString();		
		strrequestheader = getArguments().get("requestheader").toString();
		strlog = (String) getArguments().get("log");
		strsubitemkey = getArguments().get("itemkey").toString();
		mainView = inflater.inflate(R.layout.personagenoteandcollect, null);
		// PageItemGoto later uses this manager for its transaction.
		fragmentManager = getActivity().getSupportFragmentManager();
		//父类列表界面加载
		initView();
		//界面初始化(控件初始化)
		initlayout();
		return mainView;
	}
	//界面初始化(控件初始化)
	private void initlayout()
	{
		ImageView mpersonageNoteBookback = (ImageView) mainView
				.findViewById(R.id.iv_personageNoteandCollectBookback);
		mpersonageNoteBookback.setOnClickListener(listener);
		TextView TvNoteBookandCollecttip = (TextView) mainView
				.findViewById(R.id.tv_personageNoteBookandCollecttip);
		// Only this heading text marks the shared layout as the notes list.
		TvNoteBookandCollecttip.setText("我的笔记");
		
	}
	/******************************************************************
	 * Item点击事件处理（进入下个页面）strresourceid--资源（书籍）ID
	 ******************************************************************/
	@Override
	public void PageItemGoto(String strresourceid)
	{
		//进入个人笔记详情页面					
		Fragment fragment = new PersonageNoteBookDetails();
		Bundle bundle = new Bundle();
		// The tapped resource id reaches the details screen under the key "BookId".
		bundle.putString("BookId", strresourceid);
		fragment.setArguments(bundle);
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content, fragment);
		// Being on the back stack lets the details screen's back action return to this list.
		transaction.addToBackStack("PersonageNoteBookDetails");
		transaction.commit();
	}

	
}
