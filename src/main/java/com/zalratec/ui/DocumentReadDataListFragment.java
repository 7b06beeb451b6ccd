/*
 * Base fragment for list screens that render in a WebView page and fetch their rows through a
 * JavaScript bridge. Subclasses set mainView, the page URL, the request action, the list key and
 * any params, then call initView, which exposes the fragment to the page as Android. The page
 * reads paging values from getParams and calls getMore with a page number. A worker thread fetches
 * that page, constructData turns the list into jsonData, and the main-thread handler passes it to
 * the page's load function. Row taps come back through openBook and reach the subclass's
 * PageItemGoto on the main thread.
 */
package com.zalratec.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalratec.documentreader.R;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;
import com.pellato.data.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public abstract class DocumentReadDataListFragment extends Fragment{
	protected FragmentManager fragmentManager = null;
	protected FragmentTransaction transaction = null;
	protected WebView webView = null;
	protected View mainView = null;
	
	/**分页公共属性*/
	protected int page = 1;
	protected int pagesize = 15;
	// strrequestheader names the server action and strsubitemkey names the list inside the
	// response map.
	protected String strlog = "";
	protected String strrequestheader = "";
	protected String strrequestPage = "";
	protected String strsubitemkey = "";
	protected String jsonData;
	
	// The page receives this map through getParams, and addParams adds to it. params is the map
	// actually sent with each request.
	private Map<String, Object> pageparams = new HashMap<String, Object>();
	protected Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * 基本界面控件加载
	 */
	public void initView(){
		// pageSize goes in first so getParams already has it when the page's script asks.
		pageparams.put("pageSize", pagesize);
		webView = (WebView) mainView.findViewById(R.id.documentreadlist_webview);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Exposes this fragment's JavascriptInterface methods to the page under the name Android.
		webView.addJavascriptInterface(this, "Android");
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(strrequestPage);
		WebSettings setting=webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setBlockNetworkImage(false);
		// Returning true consumes every long press, so the WebView's own long-press handling does
		// not run.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}
	
	/**
	 * 执行子类某种数据请求的公共方法
	 */
	private Runnable getRemoteBooks = new Runnable(){
		public void run(){
			try {
				// With a blank action the thread sends no request and posts no message. Otherwise
				// page and pageSize are written into params, replacing the values from the
				// previous request.
				if(!StringUtils.isBlank(strrequestheader)){
					Log.d(strlog, "当前加载页数---->"+page);
		    		params.put("page", page);
	                params.put("pageSize", pagesize);
	                Map<String, Object> newBookData = HttpUtil.getMapData(mainView.getContext(),strrequestheader,params);
	                if(null != newBookData){
						if (newBookData.get("result").equals("0")) {
							// A missing or empty-string list becomes an empty list, so the page
							// still gets a JSON array, such as [].
							Object objbookList = newBookData.get(strsubitemkey);
							@SuppressWarnings("unchecked")
							List<Map<String,Object>> bookList = (objbookList==null||objbookList.equals(""))?new ArrayList<Map<String,Object>>():(List<Map<String,Object>>)objbookList;
							constructData(bookList);
						    MessageUtil.sendMsg(handler, "result", "success");
						}else{
							MessageUtil.sendMsg(handler, "result", "faile");
						}
					}else{
						MessageUtil.sendMsg(handler, "result", "faile");
					}
				}
	         }catch (Exception e) {
				e.printStackTrace();
				// Failures post the text faile, which the handler shows unchanged in a toast.
				MessageUtil.sendMsg(handler, "result", "faile");
			}
		}
	};
	
	/**
	 * 主线程处理
	 */
	private Handler handler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) {
			String result = (String) msg.getData().get("result");
			if (result.equals("success")) {
				// Both strings are escaped so they stay inside the single-quoted arguments of the
				// load call.
				webView.loadUrl("javascript:load('"+escapeJsString(jsonData)+"','"+escapeJsString(HttpUtil.getBaseUrl(getActivity()))+"')");
			} else {
				Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * 转换为单引号JavaScript字符串字面量的内容
	 * @param value
	 * @return
	 */
	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
					|| c == '\u2028' || c == '\u2029' || c < 0x20 || c == 0x7f) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * 构建数据
	 * @param bookList
	 */
	protected void constructData(List<Map<String, Object>> bookList) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Jackson writes a title He said "hi" as He said \"hi\". The chain then drops escaped
			// tabs and line breaks, turns \" into &quot; and ' into &apos;, and deletes any
			// backslash left, giving He said &quot;hi&quot;. On a JSON error jsonData keeps its
			// previous value.
			jsonData = mapper.writeValueAsString(bookList);
			//去除换行符
			jsonData = jsonData.replaceAll("\\\\t", "").replaceAll("\\\\n", "").replaceAll("\\\\r", "").replaceAll("\\\\\"", "&quot;").replaceAll("'", "&apos;").replaceAll("\\\\","");
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 加载更多
	 * @param page
	 */
	@JavascriptInterface
	public void getMore(int page) {
		// The page's script calls this off the main thread. page is stored for the worker to read,
		// and each call starts a new thread.
		this.page = page;
		new Thread(getRemoteBooks).start();
	}
	/**
	 * 书籍列表、书籍信息、视频列表界面跳转
	 * 页面的情况有些不同，所以每个界面都必须要做自己的实现，父类可提供一个公共方法作为回调
	 * @param strresourceid
	 */
	@JavascriptInterface
	public void openBook(String strresourceid) {
		// Goes through a Handler so PageItemGoto runs on the main thread, not the bridge thread.
		Bundle bundle = new Bundle();
		bundle.putString("strresourceId", strresourceid);
		MessageUtil.sendMsg(openBook, bundle);
	}
	/**
	 * 实现界面跳转的公共接口
	 * strresourceId---资源ID
	 */
	public abstract void PageItemGoto(String strresourceId);
	/**
	 * 资源跳转处理
	 */
	private Handler openBook = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String strresourceId = (String) msg.getData().get("strresourceId");
			// A blank id shows a parameter-error toast instead of navigating.
			if (StringUtils.isNoneBlank(strresourceId)) {
				PageItemGoto(strresourceId);
			}else{
				Toast.makeText(getActivity(), "参数错误", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * 获取分页请求参数
	 * @return
	 */
	@JavascriptInterface
	public String getParams(){
		// Returns an empty string if serialization fails.
		String params = "";
		try {
			ObjectMapper mapper = new ObjectMapper();
			params = mapper.writeValueAsString(pageparams);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return params;
	}
	/**
	 * 可动态添加请求参数对象
	 * @param key
	 * @param value
	 */
	public void addParams(String key,Object value){
		pageparams.put(key, value);
	}
}
