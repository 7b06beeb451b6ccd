/*
 * Lets the user edit the signature passed in as the signature argument and save it for the account
 * passed as userId. The field starts filled with the passed text, and a text watcher keeps a
 * character counter beside it current. The submit button starts a worker thread that checks the
 * text (not empty, at most 100 characters), sends it to updateUser.action through HttpUtil and
 * posts one result text to the handler. The handler turns that text into a toast, and on success
 * also hides the keyboard and pops the back stack.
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
import android.view.View.OnClickListener;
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

public class PersonageInfoSetSignature extends Fragment {
	
	private View mainView = null;
	private TextView SetSignatureCount=null;
	
	/**
	 * Reply map of the last updateUser.action call, set and read on the worker thread.
	 */
	private Map<String,Object> PersonageGetSignatureData=null;
	private String strUserId=null;
	
	private EditText PersonageSetSignature=null;
	private String strSignature=null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.personageinfosetsignature, null);
		// A null listener still makes the root clickable, so taps on blank areas stay on this page
		// instead of reaching views beneath it.
		mainView.setOnClickListener(null);
		
		strUserId=(String)(getArguments().get("userId"));
		// Both arguments are read as Strings; without an arguments bundle these lines throw.
		strSignature=(String)(getArguments().get("signature"));
		
		initLayout();
        // The text watcher is already attached by initLayout, so this setText updates the counter
        // to the length of the passed signature.
        PersonageSetSignature.setText(strSignature);
		return mainView;
	}
	
	private void initLayout(){ 
		PersonageSetSignature=(EditText)mainView.findViewById(R.id.personageeditSetSignature);
		ImageView ivBcack=(ImageView)this.mainView.findViewById(R.id.iv_personageinfosetSignatureback);
		Button btnSetSignature =(Button)mainView.findViewById(R.id.btn_setsignature);
		SetSignatureCount=(TextView)this.mainView.findViewById(R.id.iv_personageeditSetSignatureCount);
		
		ivBcack.setOnClickListener(listener);
		btnSetSignature.setOnClickListener(listener);
		
		PersonageSetSignature.addTextChangedListener(textWatcher);
    }
	
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.iv_personageinfosetSignatureback:
				// Hiding the keyboard first keeps it from staying open after this page is popped.
				InputMethodManager imm = (InputMethodManager) getActivity()
	                     .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(PersonageSetSignature.getWindowToken(),0);
				getFragmentManager().popBackStack();
				break;
			case R.id.btn_setsignature:
				// Each tap starts a separate worker thread for validation and the request.
				new Thread(SetPersonageInfoSignature).start();
				break;
			default:
				break;
			}

		}
	};
	
	private Runnable SetPersonageInfoSignature = new Runnable() {
		@Override
		public void run() {
			setPersonageInfoSignatureData();
		}
	};	
	
	
	/**
	 * Bound to the looper of the thread that creates the fragment, so results posted by the worker
	 * are handled where views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // the user left this page before the answer came
			String result = (String) msg.getData().get("result");
			// The worker's success text must match this one exactly; its failure text matches none
			// of the branches and reaches the final else.
			if (result.equals("修改成功！")) {
				Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
				InputMethodManager imm = (InputMethodManager) getActivity()
	                     .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(PersonageSetSignature.getWindowToken(),0);
				getFragmentManager().popBackStack();
				
			} else if (result.equals("修改输入内容不能为空")) {
				Toast.makeText(getActivity(), "修改输入内容不能为空", Toast.LENGTH_SHORT).show();
			} 
			 else if (result.equals("输入内容长度大于100")) {
					Toast.makeText(getActivity(), "修改失败,输入内容长度大于100", Toast.LENGTH_SHORT).show();
			} 
			else {
				Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT).show();
			}

		}
	};
	
	/**
	 * Runs on the worker thread and sends exactly one result text: the empty check first, then the
	 * 100-character limit, then the server reply. For example a 120-character signature sends the
	 * too-long text and makes no request.
	 */
	public void setPersonageInfoSignatureData() {
		Map<String,Object> params=new HashMap<String,Object>();
		try {
			
			String strSetSignature = PersonageSetSignature.getText().toString();
			if (strSetSignature != null && !strSetSignature.equals("")){
				 // length() counts UTF-16 chars, so exactly 100 passes and 101 fails.
				 if(strSetSignature != null && strSetSignature.length() <= 100){
					    params.put("userId", strUserId);
				        params.put("signature", strSetSignature);
				        
				        PersonageGetSignatureData=HttpUtil.getMapData(getActivity().getBaseContext(), "updateUser.action", params);
					     if(PersonageGetSignatureData!=null){
					    	 // Success needs a non-null reply whose result entry is "0"; anything
					    	 // else sends the failure text.
					    	 if(PersonageGetSignatureData.get("result").equals("0")){
					    		 MessageUtil.sendMsg(handler, "result", "修改成功！");
					    	 }else{
					    		 MessageUtil.sendMsg(handler, "result", "修改失败！");
					    	 }
					     }
					     else{
				             MessageUtil.sendMsg(handler, "result", "修改失败！");
					     }			 
				 } else
				{
					 MessageUtil.sendMsg(handler, "result","输入内容长度大于100");
				}
			}else{
				MessageUtil.sendMsg(handler, "result", "修改输入内容不能为空");
			}

		} catch (Exception e) {
			// Any exception along the way is turned into the generic failure toast.
			e.printStackTrace();
			MessageUtil.sendMsg(handler, "result", "修改失败！");
		}
	}
	
	private TextWatcher textWatcher=new TextWatcher(){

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
			// Counts the whole current text, not just the characters changed by this edit, so
			// pasting 10 characters into 5 shows 15.
			int Ccount=s.length();
			SetSignatureCount.setText("当前已输入"+Ccount+"个字符");
		}		
	};
	
}
