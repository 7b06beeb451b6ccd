/*
 * Shows two category grids filled from the server and opens a list screen when a cell is tapped.
 * loadCurData starts a worker thread for the first fetch, and each fetch method stores its
 * response in fields and posts a result string to the handler. When the handler sees the first
 * success string it builds the first grid and only then starts the second fetch; the second
 * success string builds the second grid. The list fields are written on worker threads and later
 * read by the handler and the click listener, so a grid only exists after its list arrived.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybooksort;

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
import com.zalratec.ui.ManageFragment;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCityBookSortFragment extends ManageFragment {

	/**
	 * Set only in onCreateView, so loading cannot start before mainView exists, which the grid
	 * builders need for findViewById.
	 */
	private boolean isPrepared = false;
	private View mainView = null;

	private Map<String, Object> BookCityBookSortZtListData = null;
	/**
	 * Top-level categories in server order; the click listener reads "levelCode", "name" and
	 * "subList" from the entry at the tapped grid position.
	 */
	private List<Map<String, Object>> BookCityBookSortListZtDataItem = null;
	/**
	 * Filled only when a cell is tapped, then handed to the next fragment.
	 */
	private List<Map<String, Object>> BookCityBookSortSubListZtDataItem = null;// 子类列表

	private YcanGridView BookItemInfoZtgridview = null;

	private Map<String, Object> BookCityBookSortSpecialtyListData = null;

	private List<Map<String, Object>> BookCityBookSortListSpecialtyDataItem = null;
	private List<Map<String, Object>> BookCityBookSortSubListSpecialtyDataItem = null;

	private YcanGridView BookItemInfoSpecialtygridview = null;

	/**
	 * Shared by both builders, so after both loads it points at the second grid's adapter; the
	 * first grid still holds its own via setAdapter.
	 */
	private BookCityBookSortBookAda mBookCityBookSortAda = null;

	@Override
	protected void loadCurData() {
		// Both the view and the fragment's visibility flag must be set; otherwise nothing is
		// fetched until loadCurData is called again.
		if (!isPrepared || !isVisible)
			return;
		// Network work runs off the main thread, and only the first fetch starts here because the
		// handler chains the second.
		new Thread(getBookSortZtData).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.bookcitybooksort, null);

		isPrepared = true;
		loadCurData();

		return mainView;
	};

	private Runnable getBookSortZtData = new Runnable() {
		@Override
		public void run() {
			getBookSortZtDataItem();
		}
	};

	private Runnable getBookSortSpecialtyData = new Runnable() {
		@Override
		public void run() {
			getBookSortSpecialtyDataItem();
		}
	};

	/**
	 * Runs on a worker thread with an empty parameter map; a "result" of "0" sends the success
	 * string, any other value or a null response sends the failure string.
	 */
	public void getBookSortZtDataItem() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			BookCityBookSortZtListData = HttpUtil.getMapData(getActivity().getBaseContext(), "getBookSortZt.action", params);

			if (BookCityBookSortZtListData != null) {
				// Stored before the result check, so the list may be set even when a failure is
				// reported.
				BookCityBookSortListZtDataItem = (List<Map<String, Object>>) BookCityBookSortZtListData.get("sorts");

				if (BookCityBookSortZtListData.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "中图分类数据获取成功");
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

	public void getBookSortSpecialtyDataItem() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			BookCityBookSortSpecialtyListData = HttpUtil.getMapData(getActivity().getBaseContext(), "getBookSortSpecialty.action", params);

			if (BookCityBookSortSpecialtyListData != null) {
				BookCityBookSortListSpecialtyDataItem = (List<Map<String, Object>>) BookCityBookSortSpecialtyListData.get("sorts");
				if (BookCityBookSortSpecialtyListData.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "专业分类数据获取成功");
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

	/**
	 * Matches the exact strings sent by the fetch methods; the failure string fits neither branch
	 * and is dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String result = (String) bundle.get("result");
			if (result.equals("中图分类数据获取成功")) {
				CreateRankingClassifyZtItemData();

				// Started only after the first grid is built, so the two requests never overlap.
				new Thread(getBookSortSpecialtyData).start();
			} else if (result.equals("专业分类数据获取成功")) {
				CreateRankingClassifySpecialtyItemData();
			}
		}
	};

	public void CreateRankingClassifyZtItemData() {
		BookItemInfoZtgridview = (YcanGridView) mainView.findViewById(R.id.gv_BookCityBookSortListzt);// 获取该组件对象
		// Twenty-two first-grid images, passed to the adapter together with the list.
		int[] CoverResIds = { R.drawable.zt0, R.drawable.zt1, R.drawable.zt2, R.drawable.zt3, R.drawable.zt4, R.drawable.zt5, R.drawable.zt6,
				R.drawable.zt7, R.drawable.zt8, R.drawable.zt9, R.drawable.zt10, R.drawable.zt11, R.drawable.zt12, R.drawable.zt13, R.drawable.zt14,
				R.drawable.zt15, R.drawable.zt16, R.drawable.zt17, R.drawable.zt18, R.drawable.zt19, R.drawable.zt20, R.drawable.zt21 };

		// Map keys are paired by index with the view ids in the item layout.
		mBookCityBookSortAda = new BookCityBookSortBookAda(mainView.getContext(), BookCityBookSortListZtDataItem, CoverResIds,
				R.layout.bookcitybooksortlistitem, new String[] { "bookCoverBmp", "bookCount", "name" }, new int[] { R.id.bookSortBookCount,
						R.id.bookSortBookCount, R.id.bookSortName });

		BookItemInfoZtgridview.setAdapter(mBookCityBookSortAda);
		// A transparent selector hides the default highlight when a cell is pressed.
		BookItemInfoZtgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Both grids share one listener class, which tells them apart by the parent view's id.
		BookItemInfoZtgridview.setOnItemClickListener(new ItemClickListener());
	}

	public void CreateRankingClassifySpecialtyItemData() {
		// Twenty entries, where array position 11 starts the sequence over at sort0 after sort10.
		int[] CoverResIds = { R.drawable.sort0, R.drawable.sort1, R.drawable.sort2, R.drawable.sort3, R.drawable.sort4, R.drawable.sort5,
				R.drawable.sort6, R.drawable.sort7, R.drawable.sort8, R.drawable.sort9, R.drawable.sort10, R.drawable.sort0, R.drawable.sort1,
				R.drawable.sort2, R.drawable.sort3, R.drawable.sort4, R.drawable.sort5, R.drawable.sort6, R.drawable.sort7, R.drawable.sort8 };
		BookItemInfoSpecialtygridview = (YcanGridView) mainView.findViewById(R.id.gv_BookCityBookSortListspecialty);// 获取该组件对象

		mBookCityBookSortAda = new BookCityBookSortBookAda(mainView.getContext(), BookCityBookSortListSpecialtyDataItem, CoverResIds,
				R.layout.bookcitybooksortlistitem, new String[] { "bookCoverBmp", "bookCount", "name" }, new int[] { R.id.bookSortBookCount,
						R.id.bookSortBookCount, R.id.bookSortName });

		BookItemInfoSpecialtygridview.setAdapter(mBookCityBookSortAda);
		BookItemInfoSpecialtygridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		BookItemInfoSpecialtygridview.setOnItemClickListener(new ItemClickListener());
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes the same list that fed this grid's adapter.
			if (parent.getId() == R.id.gv_BookCityBookSortListzt)// 判断查询的标识是否正确
			{
				String StrlevelCode = BookCityBookSortListZtDataItem.get(position).get("levelCode").toString();

				String StrSubTitle = BookCityBookSortListZtDataItem.get(position).get("name").toString();

				BookCityBookSortSubListZtDataItem = (List<Map<String, Object>>) BookCityBookSortListZtDataItem.get(position).get("subList");

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

				Fragment fragment = new BookCityBookSortListFragment();

				Bundle bundle = new Bundle();

				// The cast requires the parsed sub-list to be serializable at runtime, or a
				// ClassCastException is thrown.
				bundle.putSerializable("subListItem", (Serializable) BookCityBookSortSubListZtDataItem);

				// levelCode and levelFirstCode both start as the tapped top-level code.
				bundle.putString("levelCode", StrlevelCode);
				bundle.putString("levelFirstCode", StrlevelCode);
				// sorttype tells the list fragment which family of codes levelCode belongs to.
				bundle.putString("sorttype", "ztLevelCode");
				bundle.putString("name", "全部");

				bundle.putString("SubTitle", StrSubTitle);

				fragment.setArguments(bundle);

				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// The fragment is added on top of this one, not replacing it, so popping the back
				// stack returns to these grids.
				transaction.add(R.id.content, fragment);
				transaction.addToBackStack("BookCityBookSortListFragment");
				transaction.commit();
			} else if (parent.getId() == R.id.gv_BookCityBookSortListspecialty)// 判断查询的标识是否正确
			{
				String StrlevelCode = BookCityBookSortListSpecialtyDataItem.get(position).get("levelCode").toString();

				String StrSubTitle = BookCityBookSortListSpecialtyDataItem.get(position).get("name").toString();

				BookCityBookSortSubListSpecialtyDataItem = (List<Map<String, Object>>) BookCityBookSortListSpecialtyDataItem.get(position).get(
						"subList");

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

				Fragment fragment = new BookCityBookSortListFragment();

				Bundle bundle = new Bundle();

				bundle.putSerializable("subListItem", (Serializable) BookCityBookSortSubListSpecialtyDataItem);

				bundle.putString("levelCode", StrlevelCode);
				bundle.putString("levelFirstCode", StrlevelCode);
				// The only difference from the first branch, apart from which list is read, is
				// this sorttype value.
				bundle.putString("sorttype", "specialLevelCode");
				bundle.putString("name", "全部");

				bundle.putString("SubTitle", StrSubTitle);

				fragment.setArguments(bundle);

				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.content, fragment);
				transaction.addToBackStack("BookCityBookSortListFragment");
				transaction.commit();
			}
		}
	}
}
