/*
 * Shows one message in full. Title, author and publish time come from the fragment arguments, and
 * the body text is fetched over HTTP. onCreateView binds the text views in initLayout, then starts
 * a worker thread that calls getMessageDetails.action with the id. The worker posts a result
 * string to a Handler that runs on the thread that created the fragment. The views are filled only
 * when that string is the success text. The two maps are written on the worker thread and read
 * later in CreateMessageDetailItemData, after the handler receives the message.
 */
package com.zalratec.personage.personagemessage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

public class PersonageMessageDetailsInfo extends Fragment
{
	private View mainView = null;
	
	private Map<String, Object> MessageDetailData = null;//消息数据         
		
	private Map<String, Object> MessageDetailDataItem = null;//消息项数据
	
	private String strMessageId ="";//消息ID
	
	private String strMessageTitle ="";//消息标题
	
	private String strMessageAuthorwithSubTime ="";//消息作者以及发布时间
	
	private String strMessageContent ="";//消息内容
	
	private TextView mMessageDetailTitle = null;//消息详情标题
	
	private TextView mMessageDetailTAuthwithtime = null;//消息的作者以及发布时间
	
	private TextView mMessageDetailContent = null;//消息详情的内容
	//返回事件监听
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.iv_personageMessageDetailback:
					getFragmentManager().popBackStack();
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.personagemessagedetailsinfo,
				null);
		mainView.setOnClickListener(null);
		
		strMessageId= (String)getArguments().get("messageId");
		
		// String concatenation joins author and time with three spaces. If either argument is
		// absent, the literal text "null" appears in its place.
		strMessageAuthorwithSubTime= ((String)getArguments().get("Messageauthor"))+"   "+((String)getArguments().get("MessagepubTime"));
		
		strMessageTitle= (String)getArguments().get("MessageTitle");
		
		initLayout();
		//获取消息详情数据
		new Thread(getMessageDetailInfo).start();
		return mainView;
	}
	//界面初始化
	private void initLayout()
	{
		ImageView mpersonageMessageback = (ImageView) mainView
				.findViewById(R.id.iv_personageMessageDetailback);
		mpersonageMessageback.setOnClickListener(listener);
		mMessageDetailTitle = (TextView)mainView.findViewById(R.id.MessageDetailTitle);
		mMessageDetailTAuthwithtime = (TextView)mainView.findViewById(R.id.MessageDetailAuthwithSubTime);
		mMessageDetailContent= (TextView)mainView.findViewById(R.id.MessageDetailConent);
	}
	/***************************************************************
	 * 加载消息详情数据
	 ***************************************************************/
	private Runnable getMessageDetailInfo = new Runnable()
	{
		@Override
		public void run()
		{
			getgetpMessageDetailInfoData();
		}
	};
	
	public void getgetpMessageDetailInfoData()
	{
		Map<String, Object> params = new HashMap<String, Object>();
		try
		{
			params.put("id", strMessageId);
			MessageDetailData = HttpUtil.getMapData(this.getActivity()
					.getBaseContext(), "getMessageDetails.action", params);
			if (MessageDetailData != null)
			{
				// The "message" entry holds the body map; its "content" is read later on the UI
				// thread.
				MessageDetailDataItem = (Map<String, Object>)MessageDetailData.get("message");
				// Only a "result" equal to the string "0" counts as success. Any other value,
				// including a non-String value, produces the failure text.
				String result = MessageDetailData.get("result").equals("0")?"获取成功":"数据加载失败！";
				if (result.equals("获取成功"))
				{
					MessageUtil.sendMsg(handler, "result", "获取成功");
				}
				else
				{
					MessageUtil.sendMsg(handler, "result", "数据加载失败！");
				}
			}
			else
			{
				MessageUtil.sendMsg(handler, "result", "数据加载失败！");
			}

		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
	 * handleMessage runs there.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String result = (String) msg.getData().get("result");
			// The failure text is received but ignored; only success fills the views.
			if (result.equals("获取成功"))
			{
				CreateMessageDetailItemData();//创建消息项
			}
		}
	};
	//创建消息详情Item
	public void CreateMessageDetailItemData()
	{
		
		strMessageContent= MessageDetailDataItem.get("content").toString();
		mMessageDetailTitle.setText(strMessageTitle);
		mMessageDetailTAuthwithtime.setText(strMessageAuthorwithSubTime);
		// Six leading spaces indent the first line of the body.
		mMessageDetailContent.setText("      "+strMessageContent);
	}
	

}
