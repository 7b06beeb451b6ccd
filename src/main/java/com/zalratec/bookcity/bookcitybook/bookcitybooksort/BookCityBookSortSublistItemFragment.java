/*
 * Serves as one page of the sort list. It copies its arguments into fields of
 * DocumentReadDataListFragment, namely the request parameters, page, request header, log tag and
 * item key, then inflates its layout and calls initView. PageItemGoto opens the book details
 * screen for a chosen id.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybooksort;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

public class BookCityBookSortSublistItemFragment extends DocumentReadDataListFragment{
  	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
	   String StrlevelCode = getArguments().get("levelCode").toString();
	   String StrSotrType = getArguments().get("sorttype").toString();
	   // The sort type is used as the parameter name and the level code as its value.
	   this.params.put(StrSotrType,StrlevelCode);//排序类型 -> 分类ID
	   this.strrequestPage = getArguments().get("requestPage").toString();//加载页面URL
	   this.strrequestheader = getArguments().get("requestheader").toString();//请求接口名
	   this.strlog = (String)getArguments().get("log");//日志 
	   this.strsubitemkey = "books";
	   mainView = inflater.inflate(R.layout.bookcitybooksortlisthot, null);
	   fragmentManager = getActivity().getSupportFragmentManager(); 
	   initView();
	   return mainView;
    }
    
    /**
     * Adds the details fragment over R.id.content and puts it on the back stack, so pressing back
     * returns to this list.
     */
    public void PageItemGoto(String strresourceid){
    	Fragment fragment = new BookCityBookDetails();
		Bundle bundle = new Bundle(); 
		bundle.putString("BookId", strresourceid);
		fragment.setArguments(bundle);
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.addToBackStack("BookCityBookDetails");
        transaction.commit();
    }
}
