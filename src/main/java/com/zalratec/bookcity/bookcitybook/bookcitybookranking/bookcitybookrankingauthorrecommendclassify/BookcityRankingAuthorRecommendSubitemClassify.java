/*
 * Shows one recommended-book ranking list inside the pager of
 * BookCityRankingAuthorRecommendClassify and opens a BookCityBookDetails screen for a chosen item.
 * onCreateView copies the request settings from the arguments and stores the activity's fragment
 * manager. PageItemGoto relies on that manager, so items can open details only after the view is
 * created.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingauthorrecommendclassify;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

public class BookcityRankingAuthorRecommendSubitemClassify  extends DocumentReadDataListFragment {

   @Override
    public void PageItemGoto(String strresourceid) {
       Fragment bookcitybookdetails = new BookCityBookDetails();
       Bundle args=new Bundle();
       args.putString("BookId",strresourceid);
       bookcitybookdetails.setArguments(args);
       // The details fragment is added over R.id.content rather than replacing it. The back stack
       // entry lets a back press remove it and show the list again.
       transaction= fragmentManager.beginTransaction();
       transaction.add(R.id.content, bookcitybookdetails);
       transaction.addToBackStack("BookCityBookDetails");
       transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All four argument keys must be present, because toString on a missing entry throws a
        // NullPointerException.
        params.put("statType",getArguments().get("statType").toString());
        strrequestPage=getArguments().get("requestPage").toString();
        strrequestheader=getArguments().get("requestheader").toString();
        strlog=(String)getArguments().get("log");
        strsubitemkey="book";
        mainView = inflater.inflate(R.layout.bookcityrankingclassifydata, null);
        fragmentManager = getActivity().getSupportFragmentManager();
        initView();
        return mainView;
    }
}
