/*
 * Renders one ranking list page: it copies the request settings passed in its arguments into the
 * fields of DocumentReadDataListFragment, inflates its layout and calls initView. Choosing an item
 * opens that book's detail screen on the activity's main content area.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingbookclassify;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

public class BookcityRankingBookSubitemClassify extends DocumentReadDataListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//创建布局文件
		params.put("statType", this.getArguments().get("statType").toString());
		strrequestPage = this.getArguments().get("requestPage").toString();
		strrequestheader = this.getArguments().get("requestheader").toString();
		strlog = (String)this.getArguments().get("log");
		strsubitemkey = "book";
		mainView = inflater.inflate(R.layout.bookcityrankingclassifydata, null);
		// The activity's manager is used, not the child manager, so the details screen added in
		// PageItemGoto covers the whole ranking screen rather than just the pager page.
		fragmentManager = getActivity().getSupportFragmentManager();
		initView();
		return mainView;
	}
	@Override
	public void PageItemGoto(String strresourceid) {
		Fragment mFragment = new BookCityBookDetails();
		Bundle data = new Bundle(); 
    	data.putString("BookId", strresourceid);
    	mFragment.setArguments(data);
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.content, mFragment);
		// The back stack entry lets the back key remove the details screen and return to this
		// list.
		transaction.addToBackStack("BookCityBookDetails");
		transaction.commit();
	}	  
}
