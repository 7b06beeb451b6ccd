/*
 * Lets the user pick a gender with two image toggles and save it to the server. The value passed
 * in the arguments preselects a toggle, and clicking either toggle swaps both drawables and
 * records the choice in CheckItem. The save button starts a worker thread that sends userId and
 * the chosen gender to updateUser.action and posts a result text. The handler pops back to the
 * profile page on success or toasts a failure.
 */
package com.zalratec.personage.personageaccountset;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalratec.documentreader.R;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

public class PersonageInfoSetGender extends Fragment {

	private View mainView = null;
	private String strUserId = null;
	private String strgender = null;
	private Map<String, Object> PersonageGetGenderData = null;
	private ImageView checkMale = null;
	private ImageView checkFeMale = null;
	/**
	 * 0 means 男 and 1 means 女. It starts at 0, so if the incoming value matches neither form,
	 * saving sends 男 unless the user taps a toggle.
	 */
	private int CheckItem = 0;

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 返回个人信息页面
			case R.id.iv_personageinfosetGenderback:
				getFragmentManager().popBackStack();
				break;
			case R.id.btn_setgender:
				new Thread(SetPersonageInfoGender).start();
				break;
			// The two toggles behave as a radio pair: a click turns the clicked one on, turns the
			// other off and records the choice.
			case R.id.checkMale:
				checkMale.setBackgroundResource(R.drawable.btn_check_on);
				checkFeMale
						.setBackgroundResource(R.drawable.btn_check_on_disable);
				CheckItem = 0;
				break;
			case R.id.checkFeMale:
				checkMale
						.setBackgroundResource(R.drawable.btn_check_on_disable);
				checkFeMale.setBackgroundResource(R.drawable.btn_check_on);
				CheckItem = 1;
				break;
			default:
				break;
			}

		}
	};
	private Runnable SetPersonageInfoGender = new Runnable() {

		@Override
		public void run() {
			setPersonageInfoGenderData();
		}

	};
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // the user left this page before the answer came
			String result = msg.getData().get("result").toString();
			if (result.equals("修改成功！")) {
				// Popping back recreates the profile page's view, which fetches the profile again
				// and shows the saved value.
				getFragmentManager().popBackStack();
				Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.personageinfosetgender, null);
		mainView.setOnClickListener(null);
		strUserId = (String) getArguments().get("userId");
		strgender = (String) getArguments().get("gender");
		initLayout();
		return mainView;
	}

	private void initLayout() {
		ImageView ivBcack = (ImageView) mainView
				.findViewById(R.id.iv_personageinfosetGenderback);
		Button btnSetGender = (Button) mainView.findViewById(R.id.btn_setgender);
		checkMale=(ImageView)mainView.findViewById(R.id.checkMale);
		checkFeMale=(ImageView)mainView.findViewById(R.id.checkFeMale);
		// Accepts both the numeric code and the character form, the same pairs the profile grid
		// uses for display.
		if (strgender.equals("0")||strgender.equals("男")) {
			checkMale.setBackgroundResource(R.drawable.btn_check_on);
			checkFeMale.setBackgroundResource(R.drawable.btn_check_on_disable);
			CheckItem = 0;		
		} else if(strgender.equals("1")||strgender.equals("女")){
			checkMale.setBackgroundResource(R.drawable.btn_check_on_disable);
			checkFeMale.setBackgroundResource(R.drawable.btn_check_on);
			CheckItem = 1;
		}

		ivBcack.setOnClickListener(listener);
		btnSetGender.setOnClickListener(listener);
		checkMale.setOnClickListener(listener);
		checkFeMale.setOnClickListener(listener);
	}

	// 保存设置的性别
	public void setPersonageInfoGenderData() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("userId", strUserId);
			// The gender is sent in its character form, never as the numeric code.
			if (CheckItem == 0) {
				params.put("gender", "男");
			} else if(CheckItem==1){
				params.put("gender", "女");
			}

			PersonageGetGenderData = HttpUtil.getMapData(getActivity()
					.getBaseContext(), "updateUser.action", params);
			if (PersonageGetGenderData != null) {
				// Only a "0" result counts as success; any other value, a null response or an
				// exception posts the failure text.
				if (PersonageGetGenderData.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "修改成功！");
				} else {
					MessageUtil.sendMsg(handler, "result", "修改失败！");
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "修改失败！");
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageUtil.sendMsg(handler, "result", "修改失败！");
		}
	}

}
