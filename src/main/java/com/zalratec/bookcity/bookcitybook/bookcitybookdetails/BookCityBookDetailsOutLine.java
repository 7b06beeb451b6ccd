package com.zalratec.bookcity.bookcitybook.bookcitybookdetails;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zalratec.documentreader.R;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图书详情：目录。Added over the details page in R.id.bookdetailsframe; the layout's root is
 * clickable, so taps do not reach the details page below. Needs the "BookId" argument.
 */
public class BookCityBookDetailsOutLine extends Fragment
{
	private View mainview = null;
	private String strBookId = "";

	private Map<String, Object> BookOutLineData = null;
	private List<Map<String, Object>> BookOutLineDataItem = null;

	/**
	 * The worker reports back through this Handler with a "result" string, so the list is built on
	 * the thread that created the fragment.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String result = (String) msg.getData().get("result");
			if (result.equals("目录获取成功"))
			{
				CreateOutLineItemData();
			}
			else if (result.equals("目录获取失败"))
			{
				Toast.makeText(getActivity(), "数据加载失败！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	private Runnable getBookOutLineData = new Runnable()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void run()
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("bookId", strBookId);
			try
			{
				BookOutLineData = HttpUtil.getMapData(getActivity(),
						"getBookOutline.action", params);
				if (BookOutLineData != null)
				{
					BookOutLineDataItem = (List<Map<String, Object>>) BookOutLineData
							.get("outline");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// A server "result" of "0" means success. Any other value, or a null map, is a
			// failure.
			if (BookOutLineData != null && BookOutLineData.get("result").equals("0"))
			{
				MessageUtil.sendMsg(handler, "result", "目录获取成功");
			}
			else
			{
				MessageUtil.sendMsg(handler, "result", "目录获取失败");
			}
		}
	};

	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.iv_bookdetailoutlinetitlebarback:
				// 删除当前fragment
				getFragmentManager().popBackStack();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mainview = inflater.inflate(R.layout.bookcitybookdetailsoutline, null);
		strBookId = (String) getArguments().get("BookId");

		ImageView ivbookdetailoutlinetitlebarback = (ImageView) mainview
				.findViewById(R.id.iv_bookdetailoutlinetitlebarback);
		ivbookdetailoutlinetitlebarback.setOnClickListener(listener);

		new Thread(getBookOutLineData).start();
		return mainview;
	}

	/**
	 * 目录每行：标题 页码。The rows use the readers' outline row layout.
	 */
	public void CreateOutLineItemData()
	{
		ListView BookOutLineListView = (ListView) mainview
				.findViewById(R.id.bookcitybookdetailsoutlinelist);
		SimpleAdapter mOutLineAdapter = new SimpleAdapter(mainview.getContext(),
				BookOutLineDataItem, R.layout.showoutline, new String[]
				{ "title", "pageNum" }, new int[]
				{ R.id.outlinetitle, R.id.outlinepagenum });
		BookOutLineListView.setAdapter(mOutLineAdapter);
	}
}
