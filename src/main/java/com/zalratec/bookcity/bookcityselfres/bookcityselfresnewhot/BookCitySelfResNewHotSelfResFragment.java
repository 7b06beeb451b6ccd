/*
 * Shows one self-resource list page, configured by the arguments bundle from its parent, and opens
 * a detail fragment for a tapped resource. onCreateView copies requestPage, requestheader and log
 * into inherited fields and sets the item key to "source". Only after that does it call initView.
 */
package com.zalratec.bookcity.bookcityselfres.bookcityselfresnewhot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.bookcity.bookcityselfres.bookcityselfresdetails.BookCitySelfResDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

public class BookCitySelfResNewHotSelfResFragment extends
		DocumentReadDataListFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		strrequestPage = getArguments().get("requestPage").toString();
		strrequestheader = getArguments().get("requestheader").toString();
		strlog = (String) getArguments().get("log");

		strsubitemkey = "source";
		mainView = inflater.inflate(R.layout.bookcityselfresnewhotselfres,
				null);
		fragmentManager = getActivity().getSupportFragmentManager();
		initView();
		return mainView;
	}

	/**
	 * Adds BookCitySelfResDetails, carrying selfresId, into R.id.content on the back stack, so
	 * Back returns to this list; it depends on fragmentManager having been set in onCreateView.
	 */
	@Override
	public void PageItemGoto(String strresourceid)
	{
		Fragment fragment = new BookCitySelfResDetails();
		Bundle data = new Bundle();
		data.putString("selfresId", strresourceid);
		fragment.setArguments(data);
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.content, fragment);
		transaction.addToBackStack("BookCitySelfResDetails");
		transaction.commit();
	}
}
