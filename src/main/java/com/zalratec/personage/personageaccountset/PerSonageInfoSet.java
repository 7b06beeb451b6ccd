/*
 * Shows the user's profile as a five-row grid and opens an editor fragment for whichever row is
 * tapped. onCreateView inflates the layout, decodes the default portrait and starts a worker
 * thread that fetches the profile map from the server. That thread posts a result text to the
 * handler; on the success text the handler builds the grid on the UI thread and then starts a
 * second thread for the portrait. The portrait thread posts back either a circular downloaded
 * bitmap or a request for the default one. Both threads and every row click read
 * PersonageDataItem, so the grid and its clicks depend on the profile fetch having finished first.
 */
package com.zalratec.personage.personageaccountset;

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
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerSonageInfoSet extends Fragment {

	/**
	 * Whole server response; its "result" entry equal to "0" marks success.
	 */
	private Map<String, Object> PersonageData = null;
	/**
	 * The "user" sub-map of the response, read by the grid builder, the portrait thread and every
	 * item click; it must be filled before any of these run.
	 */
	private Map<String, Object> PersonageDataItem = null;
	private View mainView = null;
	private ImageView PersonagePicSet = null;
	private ImageView PersonageInfoSetBack = null;
	/**
	 * Decoded once in initLayout; besides serving as the fallback image, its size is the target
	 * size for the downloaded portrait.
	 */
	private Bitmap PersonageDefaultPicBmp = null;
	private Bitmap PersonagePicbmp = null;

	private int PersonageDefaultPicBmpW = 0;
	private int PersonageDefaultPicBmpH = 0;
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 返回个人信息页面
			case R.id.iv_personageinfosetback:
				// Pops this fragment off the back stack, returning to the page beneath it.
				getFragmentManager().popBackStack();
				break;

			default:
				break;
			}

		}
	};
	private Runnable getpPersonageInfo = new Runnable() {

		@Override
		public void run() {
			getpPersonageInfoData();
		}

	};
	/**
	 * Created on the UI thread, so the view updates the worker threads cannot make happen here.
	 * Any result text other than the three checked, such as the load-failure text, changes nothing
	 * on screen.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().get("result").toString();
			if (result.equals("获取成功")) {
				// The grid is built before the portrait thread starts, and only once this text
				// arrives, because the success text is posted after PersonageDataItem is filled.
				CreatePersonInfoItemData();
				new Thread(getPersonageBmpItem).start();
			} else if (result.equals("图片数据获取成功")) {
				PersonagePicSet.setImageBitmap(PersonagePicbmp);
			} else if (result.equals("没有图片数据")) {
				PersonagePicSet.setImageBitmap(PersonageDefaultPicBmp);
			}
		}

	};
	private Runnable getPersonageBmpItem = new Runnable() {

		@Override
		public void run() {
			getpPersonageBmpInfo();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Setting a click listener, even null, makes the root clickable, so taps on empty areas
		// are consumed here instead of reaching views beneath this fragment.
		mainView = inflater.inflate(R.layout.personageinfoset, null);
		mainView.setOnClickListener(null);
		// Must run before the fetch thread starts, since the portrait download later uses the
		// default bitmap's width and height recorded here.
		initLayout();
		// 设置个人个人信息
		new Thread(getpPersonageInfo).start();
		return mainView;
	}

	private void initLayout() {
		PersonagePicSet = (ImageView) mainView
				.findViewById(R.id.Iv_setpersonagepic);
		PersonageInfoSetBack = (ImageView) mainView
				.findViewById(R.id.iv_personageinfosetback);
		PersonageInfoSetBack.setOnClickListener(listener);
		PersonageDefaultPicBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.personal);
		PersonageDefaultPicBmpW = PersonageDefaultPicBmp.getWidth();
		PersonageDefaultPicBmpH = PersonageDefaultPicBmp.getHeight();
	}

	// 向服务器上获取个人信息
	public void getpPersonageInfoData() {
		// The request carries an empty parameter map and runs on a worker thread.
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			PersonageData = HttpUtil.getMapData(getActivity()
					.getBaseContext(), "getUserInfoMore.action", params);
			if (PersonageData != null) {
				// The user sub-map is stored whatever the result code; only a "0" result posts the
				// text that makes the handler build the grid.
				PersonageDataItem = (Map<String, Object>) PersonageData.get("user");
				if (PersonageData.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "获取成功");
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

	// 获取服务器上个人头像图片
	private void getpPersonageBmpInfo() {
		try {	
			// The portrait entry is a path appended to the server's base URL; if the entry is
			// missing, toString throws and control lands in the catch.
			String strPersonagePic = PersonageDataItem.get("portrait")
					.toString();
			String strPersonagePicTmp = HttpUtil.getBaseUrl(getActivity()) + strPersonagePic;
			// The download is scaled to the default portrait's size, then cropped to a circle.
			PersonagePicbmp = GlobalFunc.getHttpBitmap(strPersonagePicTmp,
					PersonageDefaultPicBmpW, PersonageDefaultPicBmpH);
			PersonagePicbmp = GlobalFunc.getCircleBitmap(PersonagePicbmp);
			// When the final bitmap is null but the path is non-empty, neither message is sent and
			// the image view is left as it was.
			if (PersonagePicbmp != null) {
				MessageUtil.sendMsg(handler, "result", "图片数据获取成功");
			} else if (strPersonagePic == null || strPersonagePic.equals("")) {
				MessageUtil.sendMsg(handler, "result", "没有图片数据");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the five grid rows from PersonageDataItem and must run on the UI thread, which is why
	 * only the handler calls it. Row order is the order the position checks in ItemClickListener
	 * expect.
	 */
	public void CreatePersonInfoItemData() {
		YcanGridView PersonageItemInfogridview = (YcanGridView) mainView
				.findViewById(R.id.gv_PersonageSetInfoList);
		List<Map<String, ?>> listItem = new ArrayList<Map<String, ?>>();
		// Labels and keys are parallel arrays indexed by the loop counter; the bound of 5 matches
		// their length.
		String[] ItemAttribute = { "姓名: ", "邮箱: ", "签名: ", "性别:", "修改密码: " };
		String[] ItemValueKey = { "trueName", "email", "signature", "gender",
				"password" };
		for (int i = 0; i < 5; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ItemAttribute", ItemAttribute[i]);
			Object objPersonageDataItem = PersonageDataItem.get(ItemValueKey[i]);
			// Row 3 is gender: "0" or 男 shows 男, "1" or 女 shows 女, and null or anything else shows
			// an empty string. For example, a server value of "1" displays 女.
			if (i == 3) {
				if (objPersonageDataItem != null && (objPersonageDataItem
						.equals("0") || objPersonageDataItem.equals("男"))) {
					map.put("ItemValue", "男");
				}

				else if (objPersonageDataItem != null && (objPersonageDataItem
						.equals("1") || objPersonageDataItem.equals("女"))) {
					map.put("ItemValue", "女");
				} else {
					map.put("ItemValue", "");
				}
			} else {
				// Missing values become empty strings so the adapter never binds null.
				if (objPersonageDataItem != null) {
					map.put("ItemValue", objPersonageDataItem);
				} else {
					map.put("ItemValue", "");
				}
			}
			// Every row gets the same icon.
			map.put("ItemImage", R.drawable.personageinfoset);
			listItem.add(map);
		}
		// Binds each map's three keys, in array order, to the row layout's two text views and its
		// image view.
		SimpleAdapter saImageItems = new SimpleAdapter(mainView.getContext(),
				listItem, R.layout.personageinfosetitem, new String[] {
						"ItemAttribute", "ItemValue", "ItemImage" }, new int[] {
						R.id.Tv_PersonageInfoSetItemAttribute,
						R.id.Tv_PersonageInfoSetItemValue,
						R.id.Iv_PersonageInfoSet });
		PersonageItemInfogridview.setAdapter(saImageItems);
		PersonageItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT)); // gridview选中项是否是全黑，设置为透明
		PersonageItemInfogridview.setOnItemClickListener(new ItemClickListener()); // 点击item的处理
	}

	// 点击item 跳转至每一项对应的设置页面中
	class ItemClickListener implements AdapterView.OnItemClickListener {

		/**
		 * Each position opens its own editor in R.id.content, passing userId and the field's
		 * current value (the password row gets only userId). Adding the transaction to the back
		 * stack is what lets the editor's back button return here with popBackStack.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			FragmentManager fragmentManager = getActivity()
					.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			// A fresh bundle per click; userId is read with toString, so a missing userId throws
			// before any fragment is shown.
			Bundle bundle = new Bundle();
			// 修改姓名
			if (position == 0) {

				Fragment fragment = new PersonageInfoSetName();
				String strUserId = PersonageDataItem.get("userId").toString();
				bundle.putString("userId", strUserId);
				Object objstrtrueName = PersonageDataItem.get("trueName");
				// Defaults to an empty string so the editor always receives a non-null value even
				// when the field is absent.
				String strtrueName = "";
				if (objstrtrueName != null) {
					strtrueName = objstrtrueName.toString();
				}
				bundle.putString("trueName", strtrueName);
				fragment.setArguments(bundle);
				transaction.replace(R.id.content, fragment);
				transaction.addToBackStack("PersonageInfoSetName");
				transaction.commit();
			}
			// 修改邮箱
			if (position == 1) {
				Fragment fragment = new PersonageInfoSetEmail();
				String strUserId = PersonageDataItem.get("userId").toString();
				bundle.putString("userId", strUserId);

				Object objstremail = PersonageDataItem.get("email");
				String stremail = "";
				if (objstremail != null) {
					stremail = objstremail.toString();
				}
				bundle.putString("email", stremail);
				fragment.setArguments(bundle);
				transaction.replace(R.id.content, fragment);
				transaction.addToBackStack("PersonageInfoSetEmail");
				transaction.commit();
			}

			// 修改签名
			if (position == 2) {

				Fragment fragment = new PersonageInfoSetSignature();
				String strUserId = PersonageDataItem.get("userId").toString();
				bundle.putString("userId", strUserId);

				Object objstrsignature = PersonageDataItem.get("signature");
				String strsignature = "";
				if (objstrsignature != null) {
					strsignature = objstrsignature.toString();
				}
				bundle.putString("signature", strsignature);
				fragment.setArguments(bundle);
				transaction.replace(R.id.content, fragment);
				transaction.addToBackStack("PersonageInfoSetSignature");
				transaction.commit();
			}
			// 修改性别
			if (position == 3) {
				Fragment fragment = new PersonageInfoSetGender();
				String strUserId = PersonageDataItem.get("userId").toString();
				bundle.putString("userId", strUserId);

				Object objstrgender = PersonageDataItem.get("gender");
				String strgender = "";
				if (objstrgender != null) {
					strgender = objstrgender.toString();
				}
				// Passed unconverted; the gender editor accepts both the numeric and the character
				// form.
				bundle.putString("gender", strgender);
				fragment.setArguments(bundle);
				transaction.replace(R.id.content, fragment);
				transaction.addToBackStack("PersonageInfoSetGender");
				transaction.commit();
			}

			// 修改口令
			if (position == 4) {
				Fragment fragment = new PersonageInfoSetPassword();
				String strUserId = PersonageDataItem.get("userId").toString();
				bundle.putString("userId", strUserId);
				fragment.setArguments(bundle);
				transaction.replace(R.id.content, fragment);
				transaction.addToBackStack("PersonageInfoSetPassword");
				transaction.commit();
			}
		}
	}

}
