/*
 * Lets the user change the password of the account passed as userId, using three fields: old
 * password, new password and its confirmation. A checkbox image switches all three fields between
 * masked and plain text. The submit button starts a worker thread that checks the fields in order,
 * sends userId, oldPassword and newPassword to updateUser.action, and on a result of 0 stores the
 * new password in the local SysConfigDao record before reporting success. Each outcome reaches the
 * handler as one text, which becomes a toast, and success also hides the keyboard and leaves the
 * page.
 */
package com.zalratec.personage.personageaccountset;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalratec.documentreader.R;
import com.pellato.data.dao.SysConfigDao;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

public class PersonageInfoSetPassword extends Fragment {

	private View mainView = null;

	/**
	 * Last reply map from updateUser.action, written and read only inside
	 * setPersonageInfoPasswordData.
	 */
	private Map<String, Object> PersonageGetPasswordData = null;
	private String strUserId = null;

	private EditText PersonageSetOldPassword = null;
	private EditText PersonageSetNewPassword = null;
	private EditText PersonageSetNewPasswordaffirm = null;
    private ImageView ivShowPassWord=null;
    /**
     * True while the fields show plain text; it starts false, so the first tap on the checkbox
     * reveals the passwords.
     */
    private boolean bShowPassWord=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.personageinfosetpassword, null);
		// Passing null still makes the root clickable, so taps on empty parts of this page do not
		// fall through to views beneath it.
		mainView.setOnClickListener(null);
		// An arguments bundle holding a String userId is required; a missing bundle throws here.
		strUserId = (String) (getArguments().get("userId"));
		initLayout();
		return mainView;
	}

	private void initLayout() {
		PersonageSetOldPassword = (EditText) mainView
				.findViewById(R.id.et_oldpassword);
		PersonageSetNewPassword = (EditText) mainView
				.findViewById(R.id.et_newpassword);
		PersonageSetNewPasswordaffirm = (EditText) mainView
				.findViewById(R.id.et_affirmnewpassword);
		ImageView ivBcack = (ImageView) this.mainView
				.findViewById(R.id.iv_personageinfosetPasswordback);
		ivShowPassWord=(ImageView)mainView.findViewById(R.id.iv_personageinfosetPasswordShowCheck);
		ivShowPassWord.setOnClickListener(listener);
		Button btnSetPassword = (Button) mainView
				.findViewById(R.id.btn_setpassword);

		ivBcack.setOnClickListener(listener);
		btnSetPassword.setOnClickListener(listener);

	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_personageinfosetPasswordback:
				getFragmentManager().popBackStack();
				break;
			case R.id.iv_personageinfosetPasswordShowCheck:
				// The flag, the checkbox image and the input type of all three fields change
				// together, so every tap flips the whole page between one look and the other.
				if(bShowPassWord){
					ivShowPassWord.setBackgroundResource(R.drawable.checkbox_normal);
					bShowPassWord=false;
					// Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD masks the
					// characters; plain TYPE_CLASS_TEXT in the other branch shows them.
					PersonageSetOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					PersonageSetNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					PersonageSetNewPasswordaffirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				else{
					ivShowPassWord.setBackgroundResource(R.drawable.checkbox_pressed);
					bShowPassWord=true;
					PersonageSetOldPassword.setInputType(InputType.TYPE_CLASS_TEXT );
				    PersonageSetNewPassword.setInputType(InputType.TYPE_CLASS_TEXT );
				    PersonageSetNewPasswordaffirm.setInputType(InputType.TYPE_CLASS_TEXT );
				}
				break;

			case R.id.btn_setpassword:
				// Validation and the request run on a new worker thread per tap, keeping the UI
				// thread free.
				new Thread(SetPersonageInfoPassword).start();
				break;
			default:
				break;
			}

		}
	};

	private Runnable SetPersonageInfoPassword = new Runnable() {
		@Override
		public void run() {
			setPersonageInfoPasswordData();
		}
	};

	/**
	 * Created on the thread that builds the fragment and bound to its looper, so results from the
	 * worker are handled where views and the fragment manager may be used.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // the user left this page before the answer came
			String result = (String) msg.getData().get("result");
			// Texts are matched exactly, so the strings sent in setPersonageInfoPasswordData and
			// the ones tested here must stay identical; the worker's failure text matches none of
			// them and reaches the last else.
			if (result.equals("修改成功！")) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						PersonageSetOldPassword.getWindowToken(), 0);
				// The fragment is popped before the toast, but getActivity is still valid inside
				// this same call, so the toast can be shown.
				getFragmentManager().popBackStack();
				Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
			} else if (result.equals("原始密码不能为空")) {
				Toast.makeText(getActivity(), "原始密码不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("新密码不能为空")) {
				Toast.makeText(getActivity(), "新密码不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("旧密码不正确")) {
				Toast.makeText(getActivity(), "旧密码不正确",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("第二次输入新密码不能为空")) {
				Toast.makeText(getActivity(), "第二次输入新密码不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("两次输入新密码不一致")) {
				Toast.makeText(getActivity(), "两次输入新密码不一致",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT)
						.show();
			}

		}
	};

	/**
	 * Runs on the worker thread and sends exactly one result text. Checks stop at the first
	 * failure in this order: old password empty, new password empty, confirmation empty, new and
	 * confirmation differ. For example old "a1", new "abc" and confirmation "abd" send the
	 * mismatch text and make no request.
	 */
	public void setPersonageInfoPasswordData() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {

			String strSetOldPassword = PersonageSetOldPassword.getText()
					.toString();
			if (strSetOldPassword != null && !strSetOldPassword.equals("")) {
				String strSetNewPassword = PersonageSetNewPassword.getText()
						.toString();
				if (strSetNewPassword != null && !strSetNewPassword.equals("")) {
					String strSetNewPasswordaffirm = PersonageSetNewPasswordaffirm
							.getText().toString();
					if (strSetNewPasswordaffirm != null
							&& !strSetNewPasswordaffirm.equals("")) {
						// Exact, case-sensitive comparison: "Abc" and "abc" count as different.
						if (strSetNewPassword.equals(strSetNewPasswordaffirm)) {
							params.put("userId", strUserId);
							params.put("oldPassword", strSetOldPassword);
							params.put("newPassword", strSetNewPassword);
							PersonageGetPasswordData = HttpUtil.getMapData(
									getActivity().getBaseContext(),
									"updateUser.action", params);
							if (PersonageGetPasswordData != null) {
								// The reply's result entry decides the text: "0" is success, "2"
								// means the old password was wrong, and any other value is a
								// generic failure.
								if (PersonageGetPasswordData.get("result")
										.equals("0")) {
									// 保存新密码，自动登录时用它
									SysConfigDao config = new SysConfigDao(getActivity());
									// Rewrites the single stored config record with its own server
									// and account plus the new password. If findOne returns no
									// record, or one missing server or account, the exception goes
									// to the catch below and the failure text is sent.
									Map<String, Object> settings = config.findOne();
									config.update(settings.get("server").toString(),
											settings.get("account").toString(), strSetNewPassword);
									// Success is only reported after the local record has been
									// updated.
									MessageUtil.sendMsg(handler, "result",
											"修改成功！");

								} else if (PersonageGetPasswordData.get(
										"result").equals("2")) {
									MessageUtil.sendMsg(handler, "result",
											"旧密码不正确");
								} else {
									MessageUtil.sendMsg(handler, "result",
											"修改失败！");
								}
							} else {
								MessageUtil.sendMsg(handler, "result", "修改失败！");
							}
						} else {
							MessageUtil.sendMsg(handler, "result",
									"两次输入新密码不一致");
						}

					} else {
						MessageUtil.sendMsg(handler, "result",
								"第二次输入新密码不能为空");
					}
				} else {
					MessageUtil.sendMsg(handler, "result", "新密码不能为空");
				}

			} else {
				MessageUtil.sendMsg(handler, "result", "原始密码不能为空");
			}

		} catch (Exception e) {
			// Any exception in reading the fields, the request or the local update ends as the
			// generic failure toast.
			e.printStackTrace();
			MessageUtil.sendMsg(handler, "result", "修改失败！");
		}
	}

}
