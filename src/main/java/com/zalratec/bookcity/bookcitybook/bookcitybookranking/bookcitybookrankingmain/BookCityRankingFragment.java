/*
 * Runs the ranking home page, an HTML page loaded by the inherited web view. A background thread
 * fetches three ranking lists from the server: books, users and recommended books. It merges them
 * into one list, passes that list to constructData and posts a success message. The handler then
 * calls the page's load function with the inherited jsonData and the server base URL. The page
 * calls back through showAllRank to open a full ranking screen, and through PageItemGoto to open a
 * book's details.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingmain;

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
import com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingauthorclassify.BookCityRankingAuthorClassify;
import com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingauthorrecommendclassify.BookCityRankingAuthorRecommendClassify;
import com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingbookclassify.BookCityRankingBookClassify;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCityRankingFragment extends DocumentReadDataListFragment {	
	
	/**
	 * Merged result of the three requests, rebuilt on every run of getRankingData.
	 */
	private List<Map<String, Object>> bookCityBookRankingItems = new ArrayList<Map<String, Object>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sent as pageSize in each of the three requests below.
		pagesize = 1;
		params.put("statType", "2");
		strrequestPage = "file:///android_asset/pages/bookrank.html";
		strlog = "BookCityRankingFragment";
		mainView = inflater.inflate(R.layout.bookcityranking, null);
		fragmentManager = getActivity().getSupportFragmentManager();
		initView();
		
		// Keeps the three HTTP requests off the UI thread; the result reaches the web view only
		// through the handler.
		new Thread(getRankingData).start();
    	
		return mainView;
	}
	
	private Runnable getRankingData = new Runnable() {
    	public void run() {
    		// This local map shadows the inherited params, and the same map is reused for all
    		// three requests, so each one sends statType "2" and the same pageSize.
    		Map<String, Object> params = new HashMap<String, Object>();
    		try {
    			// Clearing first stops a repeated run from appending the lists a second time.
    			bookCityBookRankingItems.clear();
    			// Any request whose result is not "0" sets this false, so no message is sent and
    			// the page is never loaded, even if the other lists arrived.
    			boolean requestRanking = true;
    			
    			//图书
    			params.put("statType","2");
    			params.put("pageSize", pagesize);
				@SuppressWarnings("unchecked")
				Map<String, Object> bookCityBookRanking = HttpUtil.getMapData(getActivity(), "getBookRankingList.action", params);
				// A response without a result entry makes equals throw; the catch below only
				// prints it, so nothing is shown.
				if (bookCityBookRanking.get("result").equals("0")) {
					List<Map<String, Object>> bookCityBookRankingDataItem = (List<Map<String, Object>>)bookCityBookRanking.get("book");
					if(bookCityBookRankingDataItem != null) {
						bookCityBookRankingItems.addAll(bookCityBookRankingDataItem);
					}
				} else {
					requestRanking = false;
				}
				
				//作者
				@SuppressWarnings("unchecked")
				Map<String, Object> bookCityRankingUser = HttpUtil.getMapData(getActivity(), "getUserRankingList.action", params);
				if (bookCityRankingUser.get("result").equals("0")) {
					List<Map<String, Object>> bookCityRankingUserDataItem = (List<Map<String, Object>>)bookCityRankingUser.get("user");
					if(bookCityRankingUserDataItem != null) {
						bookCityBookRankingItems.addAll(bookCityRankingUserDataItem);
					}
				} else {
					requestRanking = false;
				}
				
				//作者推荐
				@SuppressWarnings("unchecked")
				Map<String, Object> bookCityRankAuthorRec = HttpUtil.getMapData(getActivity(), "getBookRecommendRankingList.action", params);
				if (bookCityRankAuthorRec.get("result").equals("0")) {
					List<Map<String, Object>> bookCityRankAuthorRecDataItem = (List<Map<String, Object>>)bookCityRankAuthorRec.get("book");
					if(bookCityRankAuthorRecDataItem != null){
						bookCityBookRankingItems.addAll(bookCityRankAuthorRecDataItem);
					}
				} else {
					requestRanking = false;
				}
				
				// The merged order passed to constructData is books, then users, then recommended
				// books.
				if (requestRanking) {
					constructData(bookCityBookRankingItems);
						
					// The handler reads this string back from the message data under the key
					// "result".
					MessageUtil.sendMsg(handler, "rankingdata-success");
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    };
    
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String result = (String) msg.getData().get("result");
			if (result.equals("rankingdata-success")) {
				// Passes the merged data and the base URL as two quoted string arguments to the
				// page's load function.
				webView.loadUrl("javascript:load('" + jsonData + "','" + HttpUtil.getBaseUrl(getActivity()) + "')");
			} else {
				// Any other result string is shown to the user as a short toast.
				Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
			}
		}
	};		 
	
	
	/**
	 * Called from the page's JavaScript: "0" opens the full book ranking, "1" the author ranking
	 * and "2" the author-recommended ranking. Any other value commits an empty transaction.
	 */
	@JavascriptInterface
    public void showAllRank(String strtype) {
		transaction = fragmentManager.beginTransaction();
		if (strtype.equals("0")) {
			Fragment mFragment = new BookCityRankingBookClassify();
			transaction.add(R.id.content, mFragment);
			transaction.addToBackStack("BookCityRankingBookClassify");
		} else if (strtype.equals("1")) {
			Fragment mFragment = new BookCityRankingAuthorClassify();
			transaction.add(R.id.content, mFragment);
			transaction.addToBackStack("BookCityRankingAuthorClassify");
		} else if (strtype.equals("2")) {
			Fragment mFragment = new BookCityRankingAuthorRecommendClassify();
			transaction.add(R.id.content, mFragment);
			transaction.addToBackStack("BookCityRankingAuthorRecommendClassify");
		}
		transaction.commit();
    }

	@Override
	public void PageItemGoto(String strresourceid) {
		Fragment mFragment = new BookCityBookDetails();
		Bundle data = new Bundle(); 
    	data.putString("BookId", strresourceid);
    	mFragment.setArguments(data);
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.content, mFragment);
		transaction.addToBackStack("BookCityBookDetails");
		transaction.commit();
	}
}
