/*
 * Shows the newest media list by configuring the inherited data-list fragment. onCreateView sets a
 * bundled bookcitymedianew.html page, the getRecentMedia.action request name, a log tag and the
 * "source" item key, then calls initView. Unlike the hot tab, it adds no request parameter.
 * PageItemGoto passes the chosen ID as "mediaId" to a new details fragment, adds it over
 * R.id.content and records it on the back stack.
 */
package com.zalratec.bookcity.bookcitymedia.bookcitymedianew;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.bookcity.bookcitymedia.bookcitymediadetails.BookCityMediaDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

/****************************************************************************
 * 标题：BookCityMediaNewMediaFragment 描述：显示阅读器书城的媒体最新数据
 ******************************************************************************/
public class BookCityMediaNewMediaFragment extends DocumentReadDataListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		strrequestPage = "file:///android_asset/pages/bookcitymedianew.html";
		strrequestheader = "getRecentMedia.action";
		strlog = "BookCityMediaNewMediaFragment";
		strsubitemkey = "source";
		mainView = inflater.inflate(R.layout.bookcitymedianewmedia, null);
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
	// Back-stack entry named "BookCityMediaDetails"; Back removes the details view and shows this
	// list again.
	transaction = fragmentManager.beginTransaction();
	transaction.add(R.id.content, mpfragment);
	transaction.addToBackStack("BookCityMediaDetails");
	transaction.commit();
	}
}
