/*
 * Loads the self-resource category list from the server and shows it in a grid, first without
 * covers and then again with downloaded cover images. Tapping a category fetches its subcategories
 * and opens a sublist fragment. Network work runs on new threads through the Runnable fields. Each
 * thread reports back by sending a "result" string to handler, and handler compares that string to
 * pick the next step. The chain is loadCurData → getSelfResSortDataItem → grid plus cover thread →
 * grid rebuilt, and separately tap → getSelfResSortChildListDataItem → sublist fragment. The list
 * data and the selected category fields are shared between these threads.
 */
package com.zalratec.bookcity.bookcityselfres.bookcityselfressort;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.ui.ManageFragment;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCitySelfResSortSelfResFragment extends ManageFragment
{
	private boolean isPrepared = false;
	private View mainView = null;

	private Map<String, Object> BookCitySelfResSortListData = null;
	private List<Map<String, Object>> BookCitySelfResSortListDataItem = null;
	private YcanGridView SelfResSortItemInfogridview = null;
	private BookCitySelfResSortSelfResListItemAdp mBookCitySelfResSortSelfResListItemAdp = null;

	/**
	 * Decoded only so that its width and height can serve as the target size for each downloaded
	 * cover.
	 */
	private Bitmap MediaDefaultPicBmp = null;

	private Bitmap MediaPicbmp = null;

	private int MediaDefaultPicBmpW = 0;

	private int MediaDefaultPicBmpH = 0;
	// 用户点击获得的标签id
	private String StrlevelCode = "";

	/**
	 * StrsubNames and StrSubTitle are set from the tapped row by ItemClickListener; they keep
	 * their previous value when the row lacks the key.
	 */
	private String StrsubNames = "";

	private String StrSubTitle = "";

	private List<Map<String, Object>> BookSortSubListData = null;

	@Override
	protected void loadCurData()
	{
		// 如果是view可见就去加载页面所需数据
		if (isPrepared && isVisible)
		{
			// initLayout runs before the data thread starts, so the cover dimensions are set
			// before the cover thread, which starts later, reads them.
			initLayout();
			new Thread(getSelfResSortData).start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.bookcityselfressort, null);
		isPrepared = true;
		loadCurData();
		return mainView;
	}

	private void initLayout()
	{
		MediaDefaultPicBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.booksortbk);
		MediaDefaultPicBmpW = MediaDefaultPicBmp.getWidth();
		MediaDefaultPicBmpH = MediaDefaultPicBmp.getHeight();
	}

	private Runnable getSelfResSortData = new Runnable()
	{

		@Override
		public void run()
		{
			getSelfResSortDataItem();
		}
	};

	private Runnable getSelfResSortBmpItem = new Runnable()
	{

		@Override
		public void run()
		{
			getSelfResSortBmpItemInfo();
		}
	};
	/**
	 * Handler() binds to the looper of the thread that creates the fragment, so grid updates and
	 * fragment transactions run there. Result strings other than the three checked here, such as
	 * the failure messages, cause no action.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			String result = (String) data.get("result");
			if (result.equals("数据获取成功"))
			{
				// The grid is first built without covers; the cover thread starts only after this
				// success, because it walks BookCitySelfResSortListDataItem.
				CreateMeaidItemData();
				new Thread(getSelfResSortBmpItem).start();
			}
			else if (result.equals("图片数据获取成功"))
			{
				// Rebuilds the adapter so the rows now show the SelfResCoverBmp entries.
				CreateMeaidItemData();
			}
			else if (result.equals("获取子类levelCode数据成功") && getActivity() != null)
			{
				// The getActivity() check skips opening the sublist if the fragment has been
				// detached by the time the reply arrives.
				FragmentManager mFragmentManager = getActivity()
						.getSupportFragmentManager();
				Fragment BookCitySelfResSortSublistItemFragment = new BookCitySelfResSortSublistItemFragment();

				Bundle args = new Bundle();
				args.putString("levelCode", StrlevelCode);
				args.putSerializable("MediaSortChildListDataItem",
						(Serializable) BookSortSubListData);
				// levelFirstCode repeats the tapped code; name is a fixed label, while the tapped
				// category's name goes in SubTitle.
				args.putString("levelFirstCode", StrlevelCode);
				args.putString("subNames", StrsubNames);
				args.putString("name", "全部");
				args.putString("SubTitle", StrSubTitle);
				BookCitySelfResSortSublistItemFragment.setArguments(args);

				FragmentTransaction mFragmentTransaction = mFragmentManager
						.beginTransaction();
				mFragmentTransaction.add(R.id.content,
						BookCitySelfResSortSublistItemFragment);
				mFragmentTransaction
						.addToBackStack("BookCitySelfResSortSublistItemFragment");
				// commitAllowingStateLoss does not throw if the activity's state is already saved,
				// but the transaction may then be lost.
				mFragmentTransaction.commitAllowingStateLoss();
			}
		}
	};

	/**
	 * Sends an empty parameter map. The "sort" list is stored before the result check, and only a
	 * "result" value of "0" sends the success string. Exceptions are printed and send no message,
	 * so the grid then stays empty.
	 */
	public void getSelfResSortDataItem()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		try
		{
			BookCitySelfResSortListData = HttpUtil
					.getMapData(getActivity().getBaseContext(),
							"getSlefSortByStat.action", map);
			if (BookCitySelfResSortListData != null)
			{
				BookCitySelfResSortListDataItem = (List<Map<String, Object>>) BookCitySelfResSortListData
						.get("sort");
				if (BookCitySelfResSortListData.get("result").equals("0"))
				{
					MessageUtil.sendMsg(handler, "result", "数据获取成功");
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
	 * For each row, the URL is the base URL plus the row's portrait path, and the image is fetched
	 * at the default bitmap's size. The completion message is sent after the catch, so the grid is
	 * rebuilt even when an exception ends the loop early, showing covers only for the rows already
	 * reached.
	 */
	private void getSelfResSortBmpItemInfo()
	{
		try
		{
			for (int i = 0; i < BookCitySelfResSortListDataItem.size(); i++)
			{
				String strCoverPath = BookCitySelfResSortListDataItem.get(i)
						.get("portrait").toString();
				String strCoverUrl = HttpUtil
						.getBaseUrl(getActivity())
						+ strCoverPath;
				MediaPicbmp = GlobalFunc.getHttpBitmap(strCoverUrl,
						MediaDefaultPicBmpW, MediaDefaultPicBmpH);
				BookCitySelfResSortListDataItem.get(i).put("SelfResCoverBmp",
						MediaPicbmp);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		MessageUtil.sendMsg(handler, "result", "图片数据获取成功");
	}

	/**
	 * A new adapter is built on every call over the same list; the keys array maps by position
	 * onto the view ids array.
	 */
	public void CreateMeaidItemData()
	{
		SelfResSortItemInfogridview = (YcanGridView) mainView
				.findViewById(R.id.gv_BookCitSelfResSortList);
		mBookCitySelfResSortSelfResListItemAdp = new BookCitySelfResSortSelfResListItemAdp(
				mainView.getContext(), BookCitySelfResSortListDataItem,
				R.layout.bookcityselfressortlistitem, new String[]
				{ "SelfResCoverBmp", "selfResCount", "name" }, new int[]
				{ R.id.SelfResSortCount, R.id.SelfResSortCount,
						R.id.SelfResSortName });
		SelfResSortItemInfogridview
				.setAdapter(mBookCitySelfResSortSelfResListItemAdp);
		SelfResSortItemInfogridview.setSelector(new ColorDrawable(
				Color.TRANSPARENT));
		SelfResSortItemInfogridview.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * Copies levelCode, subNames and name from the tapped row into fields, then starts the child
	 * fetch, which reads StrlevelCode on its own thread.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3)
		{
			Object levelCode = BookCitySelfResSortListDataItem.get(index).get(
					"levelCode");
			if (levelCode != null)
			{
				StrlevelCode = levelCode.toString();
			}
			Object subNames = BookCitySelfResSortListDataItem.get(index).get(
					"subNames");
			if (subNames != null)
			{
				StrsubNames = subNames.toString();
			}
			Object name = BookCitySelfResSortListDataItem.get(index).get(
					"name");
			if (name != null)
			{
				StrSubTitle = name.toString();
			}
			new Thread(getSelfResSortChildListData).start();
		}
	}

	private Runnable getSelfResSortChildListData = new Runnable()
	{

		@Override
		public void run()
		{
			getSelfResSortChildListDataItem();
		}
	};

	/**
	 * Posts the selected levelCode and reads the "slefResSort" list; exceptions are only printed
	 * and send no message, so nothing opens.
	 */
	public void getSelfResSortChildListDataItem()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		try
		{
			map.put("levelCode", StrlevelCode);
			BookSortSubListData = (List<Map<String, Object>>) HttpUtil
					.getMapData(getActivity(),
							"getSelfResourceSort.action", map)
					.get("slefResSort");
			if (BookSortSubListData != null)
			{
				MessageUtil.sendMsg(handler, "result", "获取子类levelCode数据成功");
			}
			else
			{
				MessageUtil.sendMsg(handler, "result", "获取子类levelCode数据失败！");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
