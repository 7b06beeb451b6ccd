/*
 * Lets the user edit an e-mail address and save it to the server. onCreateView reads userId and
 * the current address from the fragment arguments and prefills the text box, while a text watcher
 * shows the running character count. The save button starts a worker thread that checks the text
 * and calls updateUser.action, then posts a result text to the handler. On success the handler
 * toasts, hides the keyboard and pops back to the profile page; otherwise it toasts the reason.
 */
package com.zalratec.personage.personageaccountset;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.documentreader.R;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

public class PersonageInfoSetEmail extends Fragment {

	private View mainView = null;
	private TextView SetEmailCount = null;
	private Map<String, Object> PersonageGetEmailData = null;
	private String strUserId = null;
	private String strEmail = null;
	private EditText PersonageSetEmail = null;
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 返回个人信息页面
			case R.id.iv_personageinfosetEmailback:
				// The soft keyboard is hidden before popping so it does not stay open over the
				// page beneath.
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(PersonageSetEmail.getWindowToken(),
						0); 
				getFragmentManager().popBackStack();
				break;
			case R.id.btn_setemail:
				// The network call runs off the UI thread; its outcome returns through handler.
				new Thread(SetPersonageInfoEmail).start();
				break;
			default:
				break;
			}

		}
	};
	private Runnable SetPersonageInfoEmail = new Runnable() {

		@Override
		public void run() {
			setPersonageInfoEmailData();
		}

	};
	/**
	 * Matches the exact texts posted by setPersonageInfoEmailData; any other text, including the
	 * failure text, falls to the generic failure toast.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // the user left this page before the answer came
			String result = msg.getData().get("result").toString();
			if (result.equals("修改成功！")) {
				Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(PersonageSetEmail.getWindowToken(),
						0); 
				getFragmentManager().popBackStack();

			} else if (result.equals("修改输入内容不能为空")) {
				Toast.makeText(getActivity(), "修改输入内容不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("输入内容长度大于100")) {
				Toast.makeText(getActivity(), "修改失败,输入内容长度大于100",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.personageinfosetemail, null);
		mainView.setOnClickListener(null);
		// Both arguments are expected; the profile page always supplies email, as an empty string
		// when the field is absent.
		strUserId = (String) getArguments().get("userId");
		strEmail = (String) getArguments().get("email");
		initLayout();
		PersonageSetEmail.setText(strEmail);

		return mainView;
	}

	private void initLayout() {
		PersonageSetEmail = (EditText) mainView
				.findViewById(R.id.personageeditSetEmail);
		ImageView ivBcack = (ImageView) mainView
				.findViewById(R.id.iv_personageinfosetEmailback);
		Button btnSetEmail = (Button) mainView.findViewById(R.id.btn_setemail);
		SetEmailCount = (TextView) mainView
				.findViewById(R.id.iv_personageeditSetEmailCount);
		ivBcack.setOnClickListener(listener);
		btnSetEmail.setOnClickListener(listener);
		PersonageSetEmail.addTextChangedListener(textWatcher);
	}

	// 保存设置的邮箱
	public void setPersonageInfoEmailData() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			String strSetEmail = PersonageSetEmail.getText().toString();
			// Empty text or text longer than 100 characters is rejected without contacting the
			// server. For example, 101 characters posts the too-long text, while exactly 100 is
			// sent.
			if (strSetEmail != null && !strSetEmail.equals("")) {
				if (strSetEmail == null || strSetEmail.length() > 100) {
					MessageUtil.sendMsg(handler, "result", "输入内容长度大于100");
				} else {
					params.put("userId", strUserId);
					params.put("email", strSetEmail);
					PersonageGetEmailData = HttpUtil.getMapData(getActivity()
							.getBaseContext(), "updateUser.action", params);
					if (PersonageGetEmailData != null) {
						// Only a "0" result counts as success; any other value or a null response
						// posts the failure text.
						if (PersonageGetEmailData.get("result").equals("0")) {
							MessageUtil.sendMsg(handler, "result", "修改成功！");
						} else {
							MessageUtil.sendMsg(handler, "result", "修改失败！");
						}
					} else {
						MessageUtil.sendMsg(handler, "result", "修改失败！");
					}
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "修改输入内容不能为空");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions still post the failure text, so the user always sees a toast after
			// pressing save.
			MessageUtil.sendMsg(handler, "result", "修改失败！");
		}
	}
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The watcher is attached before onCreateView calls setText, so the count is already
			// filled in when the page opens with the prefilled address.
			int Ccount = s.length();
			SetEmailCount.setText("当前已输入" + Ccount + "个字符");
		}
	};
}
