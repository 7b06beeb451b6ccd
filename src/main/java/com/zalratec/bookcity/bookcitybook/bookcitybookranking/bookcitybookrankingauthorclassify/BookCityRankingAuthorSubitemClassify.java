/*
 * Shows one ranking list inside the pager of BookCityRankingAuthorClassify. It copies statType,
 * the page, the request header and the log tag from its arguments into inherited fields, inflates
 * the list layout and then calls initView.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingauthorclassify;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

public class BookCityRankingAuthorSubitemClassify extends DocumentReadDataListFragment {

    @Override
    public void PageItemGoto(String strresourceid) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every one of these argument keys must be set by the parent, because calling toString on
        // a missing entry throws a NullPointerException.
        params.put("statType",getArguments().get("statType").toString());
        strrequestPage=getArguments().get("requestPage").toString();
        strrequestheader=getArguments().get("requestheader").toString();
        strlog=(String)getArguments().get("log");
        strsubitemkey="user";
        mainView = inflater.inflate(R.layout.bookcityrankingclassifydata, null);
        fragmentManager = getActivity().getSupportFragmentManager();
        initView();
        return mainView;
    }

}
