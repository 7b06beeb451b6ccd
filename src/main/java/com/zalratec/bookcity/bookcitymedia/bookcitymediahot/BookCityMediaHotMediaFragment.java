/*
 * Shows the hot media list by configuring the inherited data-list fragment. onCreateView sets a
 * type parameter of 2, a bundled booklist.html page, the getRankingMedia.action request name, a
 * log tag and the "source" item key, then calls initView. PageItemGoto opens the media details
 * fragment for a chosen ID over R.id.content and pushes it onto the back stack, so Back returns
 * here.
 */
package com.zalratec.bookcity.bookcitymedia.bookcitymediahot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.bookcity.bookcitymedia.bookcitymediadetails.BookCityMediaDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

/****************************************************************************
 * 标题：BookCityMediaHotMediaFragment 描述：显示阅读器书城的媒体热点数据
 ******************************************************************************/
public class BookCityMediaHotMediaFragment extends DocumentReadDataListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//初始化本地化数据
		addParams("type", 2);
		strrequestPage = "file:///android_asset/pages/booklist.html";
		strrequestheader = "getRankingMedia.action";
		strlog = "BookCityMediaHotMediaFragment";
		strsubitemkey = "source";
		mainView = inflater.inflate(R.layout.bookcitymediahotmedia, null);
		fragmentManager = getActivity().getSupportFragmentManager();
		initView();
		return mainView;
	}

	/**
	 * 描述：打开指定媒体的详情页
	 * @param strresourceid 媒体ID
	 */
	@Override
	public void PageItemGoto(String strresourceid) {
	Fragment mpfragment = new BookCityMediaDetails();
	Bundle data = new Bundle();
	data.putString("mediaId", strresourceid);
	mpfragment.setArguments(data);
	// transaction is an inherited field. Using add rather than replace leaves the existing content
	// in place beneath the details view.
	transaction = fragmentManager.beginTransaction();
	transaction.add(R.id.content, mpfragment);
	transaction.addToBackStack("BookCityMediaDetails");
	transaction.commit();
	}
}
