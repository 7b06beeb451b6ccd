/*
 * Shows the remote book recommendation list in the inherited WebView and fetches two header images
 * in the background. onCreateView copies the page, request header and log from the fragment
 * arguments into inherited fields, then calls initView and starts a worker thread. The worker
 * calls two server actions and posts "image-success" to the handler only when both return result
 * "0". The page can also ask for the images through getHeaderImages. Either path ends with the
 * handler passing both escaped URLs to the page's addImages function.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookrecommendnew;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderMainPage;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;
import com.pellato.data.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BookCityBookRecommendNewBookFragment extends DocumentReadDataListFragment {
	/**
	 * Stays empty until the worker fills it; if the page asks first, addImages receives an empty
	 * string.
	 */
	private String activityImageUrl="";
	private String subjectImageUrl="";
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// 远程书库
		((ReaderMainPage)getActivity()).setBookCitySearchType(0);

		// Both argument keys must be present, because a missing key gives null and toString then
		// throws.
		strrequestPage = getArguments().get("requestPage").toString();
		strrequestheader = getArguments().get("requestheader").toString();
		strlog = (String) getArguments().get("log");
		// The inherited fields are all set before initView runs.
		strsubitemkey = "books";
		mainView = inflater.inflate(R.layout.bookcitybookrecommendnewbookfragment,
				null);
		fragmentManager = getActivity().getSupportFragmentManager();
		// 初始化WebView
		initView();
		// The network calls run off the UI thread; results reach the WebView only through the
		// handler.
		new Thread(getHeadImages).start();
		return mainView;
	}

	@Override
	public void PageItemGoto(String strresourceid) {

		Fragment fragment = new BookCityBookDetails();
		Bundle bundle = new Bundle();
		bundle.putString("BookId", strresourceid);
		fragment.setArguments(bundle);
		// add rather than replace keeps this list underneath, so Back returns to it.
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.content, fragment);
		transaction.addToBackStack("BookCityBookDetails");
		transaction.commit();
	}

	private Runnable getHeadImages=new Runnable() {
		@Override
		public void run() {
			Map<String,Object> params=new HashMap<String,Object>();
			try {
				// One failed action suppresses the push, but the page can still pull the images
				// through getHeaderImages.
				boolean finished=true;
				Map<String,Object> bookCityLatestData=HttpUtil.getMapData(getActivity(), "getFirstActivity.action", params);
				if(bookCityLatestData.get("result").equals("0")){
					Map<String,Object> bookCityLatestDataItem=(Map<String, Object>) bookCityLatestData.get("activity");
					activityImageUrl=bookCityLatestDataItem.get("banner").toString();
					if(StringUtils.isNoneBlank(activityImageUrl)){
						// A non-blank relative path p becomes getBaseUrl plus p; a blank value is
						// left as it is.
						activityImageUrl=HttpUtil.getBaseUrl(getActivity())+activityImageUrl;
					}
				}else{
					finished=false;
				}

				Map<String,Object> bookCitySubjectData=HttpUtil.getMapData(getActivity(), "getFirstSubject.action", params);
				if(bookCitySubjectData.get("result").equals("0")){
					Map<String,Object> bookCitySubjectDataItem=(Map<String, Object>) bookCitySubjectData.get("subject");
					subjectImageUrl=bookCitySubjectDataItem.get("headImage").toString();
					if(StringUtils.isNoneBlank(subjectImageUrl)){
						subjectImageUrl=HttpUtil.getBaseUrl(getActivity())+subjectImageUrl;
					}
				}else{
					finished=false;
				}
				if(finished){
					MessageUtil.sendMsg(handler, "image-success");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	@JavascriptInterface
	public void getHeaderImages(){
		// This runs on a WebView thread, so it only posts a message and leaves the WebView work to
		// the handler.
		MessageUtil.sendMsg(handler, "result","send-image");
	}

	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String result=(String) msg.getData().get("result");
			if(result.equals("image-success")||result.equals("send-image")){
				// Both values are escaped so a quote or backslash cannot end the single-quoted
				// JavaScript literals early.
				webView.loadUrl("javascript:addImages('"+toJsString(activityImageUrl)+"','"+toJsString(subjectImageUrl)+"')");
			}else{
				Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private static String toJsString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
