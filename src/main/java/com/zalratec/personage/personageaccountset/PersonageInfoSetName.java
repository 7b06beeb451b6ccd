/*
 * Lets the user edit the name passed in as the trueName argument and save it for the account
 * passed as userId. The field starts filled with the passed name, and a text watcher keeps a
 * character counter beside it up to date. The submit button starts a worker thread that checks the
 * text (not empty, at most 20 characters), sends it to updateUser.action through HttpUtil and
 * posts one result text to the handler. The handler shows a toast, and on success hides the
 * keyboard and pops the back stack, so the texts sent by setPersonageInfoNameData are matched by
 * value in handleMessage.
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

public class PersonageInfoSetName extends Fragment {
	
	private View mainView = null;
	private TextView SetNameCount=null;
	
	/**
	 * Last reply map from updateUser.action, written on the worker thread and read there right
	 * after.
	 */
	private Map<String,Object> PersonageGetNameData=null;
	private String strUserId=null;
	/**
	 * Replaced in onCreateView by the trueName argument before it is shown in the field.
	 */
	private String strUserName="";
	
	private EditText PersonageSetName=null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.personageinfosetname, null);
		// Passing null still makes the root clickable, so taps on empty parts of this page are
		// consumed here instead of reaching views beneath it.
		mainView.setOnClickListener(null);
		
		// The fragment must be created with an arguments bundle; without one this line throws, and
		// a non-String value fails the cast.
		strUserId=(String)(getArguments().get("userId"));
		strUserName=(String)(getArguments().get("trueName"));
		
		initLayout();
        // Runs after initLayout has attached the text watcher, so this setText also fires
        // onTextChanged and the counter shows the length of the passed name at once.
        PersonageSetName.setText(strUserName);
		return mainView;
	}
	
	private void initLayout(){ 
		PersonageSetName=(EditText)mainView.findViewById(R.id.personageeditSetName);
		ImageView ivBcack=(ImageView)this.mainView.findViewById(R.id.iv_personageinfosetNameback);
		Button btnSetName=(Button)mainView.findViewById(R.id.btn_setname);
		SetNameCount=(TextView)this.mainView.findViewById(R.id.iv_personageeditSetNameCount);
		
		ivBcack.setOnClickListener(listener);
		btnSetName.setOnClickListener(listener);
		
		PersonageSetName.addTextChangedListener(textWatcher);
    }
	
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.iv_personageinfosetNameback:
				// The keyboard is hidden before popping so it does not stay open over the page
				// that comes back.
				InputMethodManager imm = (InputMethodManager) getActivity()
	                     .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(PersonageSetName.getWindowToken(),0);
				getFragmentManager().popBackStack();
				break;
			case R.id.btn_setname:
				// The request runs off the UI thread; each tap starts its own thread.
				new Thread(SetPersonageInfoName).start();
				break;
			default:
				break;
			}

		}
	};
	
	private Runnable SetPersonageInfoName = new Runnable() {
		@Override
		public void run() {
			setPersonageInfoNameData();
		}
	};	
	
	
	/**
	 * Built with the looper of the thread that creates the fragment, so replies posted from the
	 * worker are handled there and may touch views and the fragment manager.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) return; // the user left this page before the answer came
			String result = (String) msg.getData().get("result");
			// The success text must match, including the full-width mark, the one sent by the
			// worker; the worker's failure text matches no branch and falls to the last else.
			if (result.equals("修改成功！")) {
				Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
				InputMethodManager imm = (InputMethodManager) getActivity()
	                     .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(PersonageSetName.getWindowToken(),0);
				getFragmentManager().popBackStack();				
			} else if (result.equals("修改输入内容不能为空")) {
				Toast.makeText(getActivity(), "修改输入内容不能为空",
						Toast.LENGTH_SHORT).show();
			}  else if (result.equals("输入内容长度大于20")) {
				Toast.makeText(getActivity(), "修改失败,输入内容长度大于20",
						Toast.LENGTH_SHORT).show();
			} 
			else {
				Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT)
						.show();
			}

		}
	};
	
	/**
	 * Runs on the worker thread and sends exactly one result text per call: empty input first,
	 * then the length limit, then the server reply. For example a 25-character name sends the
	 * too-long text and makes no request.
	 */
	public void setPersonageInfoNameData() {
		Map<String,Object> params=new HashMap<String,Object>();
		try {
			
			String strSetName = PersonageSetName.getText().toString();
			if (strSetName != null && !strSetName.equals("")){
				 // length() counts UTF-16 chars, so "abc" is 3 and twenty Chinese characters still
				 // pass at 20.
				 if(strSetName != null && strSetName.length() <= 20){
					 params.put("userId", strUserId);
			         params.put("trueName", strSetName);
			         
			         PersonageGetNameData=   HttpUtil.getMapData(getActivity().getBaseContext(), "updateUser.action",params);
				     if(PersonageGetNameData!=null){
				    	 // Only a reply whose result entry equals "0" counts as success; any other
				    	 // value, or a null reply map, sends the failure text.
				    	 if(PersonageGetNameData.get("result").equals("0") ){
				    		 MessageUtil.sendMsg(handler, "result", "修改成功！");
				    	 }else{
				    		 MessageUtil.sendMsg(handler, "result", "修改失败！");
				    	 }
				     }
				     else{
				      MessageUtil.sendMsg(handler, "result", "修改失败！");
				     }			 
				 } else{
					 MessageUtil.sendMsg(handler, "result","输入内容长度大于20");
				 }
				        
			}else{
				MessageUtil.sendMsg(handler, "result", "修改输入内容不能为空");
			}

		} catch (Exception e) {
			// Any exception, from reading the field to the request, is reported to the user as the
			// generic failure.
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
			// Uses the full text length, not the count of changed characters, so typing a fifth
			// character shows 5.
			int Ccount=s.length();
			SetNameCount.setText("当前已输入"+Ccount+"个字符");
		}		
	};
	
}
