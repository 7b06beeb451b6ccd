/*
 * Shows a list of personal messages, passed in as a fragment argument, in a grid, and opens one
 * message's details when a row is tapped. initLayout creates the DAO that the item click handler
 * uses, so it runs before the grid is built. On each tap the message id is recorded in the DAO if
 * it is not already there, and the row's fields are copied into a Bundle for
 * PersonageMessageDetailsInfo. That fragment replaces the shared content container and is added to
 * the back stack. Popping it recreates this view, so the adapter is rebuilt and shows the updated
 * read state.
 */
package com.zalratec.personage.personagemessage;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.zalratec.documentreader.R;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.PersonageMessageDao;

import java.util.List;
import java.util.Map;

public class PersonageMessage extends Fragment
{
	private View mainView = null;
	
	private List<Map<String, Object>> MessageDataItem = null;//消息列表项数据
	
	private PersonageMessageAda mPersonageMessageAda = null;//消息列表适配器
	
	private PersonageMessageDao mPersonageMessageDao = null;//个人消息dao
	//返回事件监听
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.iv_personageMessageback:
					// Removes the top back-stack entry, returning to whatever fragment was shown
					// before this list.
					getFragmentManager().popBackStack();
					break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.personagemessage, null);
		// Passing null still marks the root as clickable, so taps on empty areas stop here and
		// don't reach views behind this fragment.
		mainView.setOnClickListener(null);
		initLayout();
		// The list arrives as a Serializable argument. Each map needs "id"; the adapter and the click
		// handler also read "title", "author" and "pubTime", which may be missing.
		MessageDataItem = (List<Map<String, Object>>) getArguments()
				.getSerializable("MessageItems");
		CreateMessageItemData();
		return mainView;
	}
	//界面初始化
	private void initLayout()
	{
		// The click handler uses this DAO both to check and to record that a message has been
		// opened.
		mPersonageMessageDao = new PersonageMessageDao(getActivity());
		
		ImageView mpersonageMessageback = (ImageView) mainView
				.findViewById(R.id.iv_personageMessageback);
		mpersonageMessageback.setOnClickListener(listener);
	}
	//创建消息列表
	public void CreateMessageItemData()
	{
		YcanGridView PersonageItemInfogridview = (YcanGridView) mainView
				.findViewById(R.id.gv_PersonageMessageList);
		// The from keys and to view ids pair up by index (title, author, pubTime), and the adapter
		// relies on exactly this order.
		mPersonageMessageAda = new PersonageMessageAda(mainView.getContext(),
				MessageDataItem, R.layout.personagemessageitem, new String[]
				{ "title", "author", "pubTime" }, new int[]
				{ R.id.Tv_messagepubTitle, R.id.Tv_messagepubAuthor,
						R.id.Tv_messagepubTime });
		PersonageItemInfogridview.setAdapter(mPersonageMessageAda);
		// A transparent selector removes the default highlight drawn on a pressed cell.
		PersonageItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		PersonageItemInfogridview.setOnItemClickListener(new ItemClickListener());
		
	}
	/*********************************************************
	 * 事件监听
	 *********************************************************/
	class ItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			FragmentManager fragmentManager = getActivity()
					.getSupportFragmentManager();
			
			Fragment fragment = new PersonageMessageDetailsInfo();

			Bundle bundle = new Bundle();
			// Position indexes straight into MessageDataItem because the adapter is backed by this
			// same list in the same order.
			String strMessageId = MessageDataItem.get(position).get("id").toString();
			bundle.putString("messageId", strMessageId);
			// The id is recorded only once, so repeated taps on one message don't add duplicate
			// entries.
			if(mPersonageMessageDao.find(strMessageId) == null)
			{
				mPersonageMessageDao.add("messageId", strMessageId);
			}
			
			// Missing keys yield null, and putString stores that null as is for the details
			// screen.
			String strMessagepubTime = (String) MessageDataItem.get(position).get("pubTime");
			bundle.putString("MessagepubTime", strMessagepubTime);
			
			String strMessageTitle = (String) MessageDataItem.get(position).get("title");
			bundle.putString("MessageTitle", strMessageTitle);
			
			String strMessageAuthor = (String) MessageDataItem.get(position).get("author");
			bundle.putString("Messageauthor", strMessageAuthor);
			fragment.setArguments(bundle);
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(R.id.content, fragment);
			// Putting this on the back stack lets both the back icon and the system back button
			// return to the list.
			transaction.addToBackStack("PersonageMessageDetailsInfo");
			transaction.commit();
		
		}
	}

}
