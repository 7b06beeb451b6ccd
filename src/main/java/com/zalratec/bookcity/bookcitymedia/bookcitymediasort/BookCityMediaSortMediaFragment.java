/*
 * Loads media categories on background threads, shows them in a grid, and opens a subcategory list
 * for the one tapped. loadCurData decodes a default cover to get its size and starts a thread for
 * getMediaSortByStat.action. On success the handler builds the grid and starts a second thread
 * that downloads each cover at that size, then rebuilds the grid. A tap stores the row's
 * levelCode, subNames and name, and another thread fetches its children with getMediaSort.action.
 * Worker threads write shared fields and then report through result strings that the handler
 * matches.
 */
package com.zalratec.bookcity.bookcitymedia.bookcitymediasort;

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

/****************************************************************************
 * 标题：BookCityMediaSortMediaFragment 描述：显示阅读器书城主页媒体分类数据
 ******************************************************************************/
public class BookCityMediaSortMediaFragment extends ManageFragment {

	private boolean isPrepared = false;
	private View mainView = null;
	/**
	 * Raw category response. Its "sort" list feeds the grid, and its "result" must equal "0" for
	 * the grid to be built.
	 */
	private Map<String, Object> BookCityMediaSortListData = null;
	/**
	 * Category rows. The cover thread adds a "bookCoverBmp" entry to each row map in place, so the
	 * second grid build sees the covers.
	 */
	private List<Map<String, Object>> BookCityMediaSortListDataItem = null;
	private YcanGridView MediaSortItemInfogridview = null;
	private BookCityMediaSortMediaListItemAdp mBookCityMediaSortMediaListItemAdp = null;
	/**
	 * Decoded in initLayout. Its width and height are the target size passed for every downloaded
	 * cover.
	 */
	private Bitmap MediaDefaultPicBmp = null;
	private Bitmap MediaPicbmp = null;
	private int MediaDefaultPicBmpW = 0;
	private int MediaDefaultPicBmpH = 0;

	/**
	 * Values from the tapped row, written on the UI thread by the click listener and read by the
	 * child-fetch thread and the handler.
	 */
	private String StrlevelCode = "";
	private String StrsubNames = "";
	private String StrSubTitle = "";
	/**
	 * Child categories of the tapped row, passed to the sublist fragment as a Serializable.
	 */
	private List<Map<String, Object>> BookSortSubListData = null;

	private Runnable getMediaSortData = new Runnable() {
		public void run() {
			getMediaSortDataItem();
		}
	};

	private Runnable getMediaSortBmpItem = new Runnable() {
		public void run() {
			getMediaSortBmpItemInfo();
		}
	};

	/**
	 * A Handler built with no Looper argument runs on the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
			String result = (String) msg.getData().get("result");
			// The first success builds a text-only grid and then starts the cover downloads; the
			// cover message rebuilds the grid. The failure text matches no branch, so nothing
			// happens.
			if (result.equals("数据获取成功")) {
				CreateMeaidItemData();
				new Thread(getMediaSortBmpItem).start();
			} else if (result.equals("图片数据获取成功")) {
				CreateMeaidItemData();
			} else if (result.equals("获取子类levelCode数据成功") && getActivity() != null) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Fragment mBookCityMediaSortSublistItemFragment = new BookCityMediaSortSublistItemFragment();
				Bundle data = new Bundle();
				// levelCode and levelFirstCode both get the tapped code. name is fixed to "全部",
				// and SubTitle carries the tapped row's name.
				data.putString("levelCode", StrlevelCode);
				data.putSerializable("MediaSortChildListDataItem",
						(Serializable) BookSortSubListData);
				data.putString("levelFirstCode", StrlevelCode);
				data.putString("subNames", StrsubNames);
				data.putString("name", "全部");
				data.putString("SubTitle", StrSubTitle);
				mBookCityMediaSortSublistItemFragment.setArguments(data);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.content, mBookCityMediaSortSublistItemFragment);
				transaction.addToBackStack("BookCityMediaSortSublistItemFragment");
				// commitAllowingStateLoss goes through even after the activity has saved its
				// state, where commit would throw.
				transaction.commitAllowingStateLoss();
			}
		}
	};
	@Override
	protected void loadCurData() {
		// Each call that passes this check decodes the default cover again and refetches all
		// categories.
		if (isPrepared && isVisible) {
			initLayout();
			new Thread(getMediaSortData).start();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.bookcitymediasort, null);
		isPrepared = true;
		loadCurData();
		return mainView;
	}

	private void initLayout() {
		MediaDefaultPicBmp = BitmapFactory.decodeResource(getResources(),R.drawable.booksortbk );
		MediaDefaultPicBmpW = MediaDefaultPicBmp.getWidth();
		MediaDefaultPicBmpH = MediaDefaultPicBmp.getHeight();
	}

	@SuppressWarnings("unchecked")
	public void getMediaSortDataItem() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// Runs on a worker thread. An exception here, or in the equals call below when
			// "result" is absent, is only printed and no message is sent.
			BookCityMediaSortListData = HttpUtil.getMapData(getActivity().getBaseContext(),"getMediaSortByStat.action" ,params);
			if (BookCityMediaSortListData != null) {
				// Assigned before the result check, so the list is set even when the result is not
				// "0".
				BookCityMediaSortListDataItem =  (List<Map<String, Object>>) BookCityMediaSortListData.get("sort"); 
				if (BookCityMediaSortListData.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "数据获取成功");
				} else {
					MessageUtil.sendMsg(handler, "result", "数据加载失败！");
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "数据加载失败！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getMediaSortBmpItemInfo() {
		try {
			// A row without "portrait" throws on toString, and the catch ends the loop. Later rows
			// get no bitmap, but the message below is still sent.
			for (int i = 0; i < BookCityMediaSortListDataItem.size(); i++) {
				String strCoverPath = BookCityMediaSortListDataItem.get(i).get("portrait").toString();
				String strCoverUrl = HttpUtil.getBaseUrl(getActivity())+ strCoverPath;
				MediaPicbmp = GlobalFunc.getHttpBitmap(strCoverUrl,MediaDefaultPicBmpW,MediaDefaultPicBmpH);
				BookCityMediaSortListDataItem.get(i).put("bookCoverBmp", MediaPicbmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed outside the try, so the grid is rebuilt with whatever covers were fetched.
		MessageUtil.sendMsg(handler, "result", "图片数据获取成功");
	}

	/**
	 * Called twice per load, once per handler message. Each call creates a fresh adapter over the
	 * same row list.
	 */
	public void CreateMeaidItemData() {
		MediaSortItemInfogridview = (YcanGridView) mainView.findViewById(R.id.gv_BookCitMediaSortList);
		mBookCityMediaSortMediaListItemAdp = new BookCityMediaSortMediaListItemAdp(
				mainView.getContext(), BookCityMediaSortListDataItem,
				R.layout.bookcitymediasortlistitem, new String[] {"bookCoverBmp", "mediaCount", "name" }, new int[] {
					R.id.MediaSortCount, R.id.MediaSortCount, R.id.MediaSortName });
		MediaSortItemInfogridview.setAdapter(mBookCityMediaSortMediaListItemAdp);
		MediaSortItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		MediaSortItemInfogridview.setOnItemClickListener(new ItemClickListener());
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
			View view,//The view within the AdapterView that was clicked
			int position,//The position of the view in the adapter
			long id // The row id of the item that was clicked
		) {
			// Each field is overwritten only when the row has that key; otherwise it keeps the
			// value from the previous tap.
			Object temp = BookCityMediaSortListDataItem.get(position).get("levelCode");
			if (temp != null) {
				StrlevelCode = temp.toString();
			}

			temp = BookCityMediaSortListDataItem.get(position).get("subNames");
			if (temp != null) {
				StrsubNames = temp.toString();
			}
			temp = BookCityMediaSortListDataItem.get(position).get("name");
			if (temp != null) {
				StrSubTitle = temp.toString();
			}
			new Thread(getMediaSortChildListData).start();
		}
	}

	private Runnable getMediaSortChildListData = new Runnable() {
		public void run() {
			getMediaSortChildListDataItem();
		}
	};

	@SuppressWarnings("unchecked")
	public void getMediaSortChildListDataItem() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("levelCode", StrlevelCode);
			
			// If getMapData returns null, the chained get throws and is caught, so no message is
			// sent and no sublist opens.
			BookSortSubListData = (List<Map<String, Object>>) HttpUtil.getMapData(getActivity(),"getMediaSort.action" ,params).get("mediaSort"); 
			
			if (BookSortSubListData != null) {
				MessageUtil.sendMsg(handler, "result", "获取子类levelCode数据成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
