/*
 * Shows three book-city pages in a ViewPager, with the three children of a SegmentView in the
 * title bar as their tabs. On creation it reads the starting page from the hosting ReaderMainPage,
 * then resets that stored value to 0, so it affects only one creation unless set again. Tapping a
 * tab moves the pager. Each page change highlights the matching tab and passes the page index to
 * the activity as the search type. The search and scan buttons open a search fragment or the QR
 * capture activity.
 */
package com.zalratec.bookcity.bookcitymain;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qrcode.main.QrCodeCapture;
import com.zalratec.bookcity.bookcitybook.bookcitybookmain.BookCityBookFragment;
import com.zalratec.bookcity.bookcitybook.bookcitybooksearch.BookCitySearch;
import com.zalratec.bookcity.bookcitymedia.bookcitymediamain.BookCityMediaFragment;
import com.zalratec.bookcity.bookcityselfres.bookcityselfresmain.BookCitySelfResFragment;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderFragmentPagerAdapter;
import com.zalratec.documentreader.ReaderMainPage;
import com.zalratec.ui.SegmentView;

import java.util.ArrayList;

public class BookCityFragment extends  Fragment{
	
	private SegmentView segmentView = null;
	Resources resources = null;
	
	private TextView tvTabBookCityBook = null;
	private TextView tvTabBookCityAudio = null;
	private TextView tvTabBookCitySelfRes = null;
	
	private ViewPager mBookCityPager = null;
	
	private ArrayList<Fragment> fragmentsList = null;
	
	Fragment mBookCityBook = null;
	Fragment mBookCityMedia = null;
	Fragment mBookCitySelfRes = null;
	
	/**
	 * Starting page index, from 0 to 2. It picks both the highlighted tab and the pager's first
	 * page, so it must be read before either init call.
	 */
	private int currentItem = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.bookcity, null);
		
		// The cast requires the host activity to be a ReaderMainPage, or it throws
		// ClassCastException.
		currentItem = ((ReaderMainPage)getActivity()).getBookCityItem();
		
		((ReaderMainPage)getActivity()).setBookCityItem(0);
		
		resources = getResources();
		
		// Tabs are built before the pager because moving the pager to a non-zero start page can
		// fire onPageSelected, which uses the tab views.
		InitTextView(view);
		
		InitViewPager(view);
		
		return view;
	}
	
	private void InitTextView(View parentView) {
		// The child order 0, 1, 2 of the segment view must match the page order in InitViewPager.
		segmentView = (SegmentView) parentView.findViewById(R.id.bookcity_title);
		tvTabBookCityBook = (TextView) segmentView.getChildAt(0);
		tvTabBookCityAudio = (TextView) segmentView.getChildAt(1);
		tvTabBookCitySelfRes = (TextView) segmentView.getChildAt(2);
		// currentItem must name an existing child, or getChildAt yields null and setSelected
		// throws.
		segmentView.getChildAt(currentItem).setSelected(true);
		
		tvTabBookCityBook.setOnClickListener(new MyOnClickListener(0));
		tvTabBookCityAudio.setOnClickListener(new MyOnClickListener(1));
		tvTabBookCitySelfRes.setOnClickListener(new MyOnClickListener(2));
		
		tvTabBookCityBook.setOnClickListener(new MyOnClickListener(0));
		tvTabBookCityAudio.setOnClickListener(new MyOnClickListener(1));
		tvTabBookCitySelfRes.setOnClickListener(new MyOnClickListener(2));
		
		// The listener field is set when the fragment is constructed, so it is non-null here.
		parentView.findViewById(R.id.bookcity_search).setOnClickListener(listener);
		parentView.findViewById(R.id.bookcity_scancode).setOnClickListener(listener);
	}
	
	/** 搜索和扫描，与书架的相同 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bookcity_search) {
				// The search page is added over the activity's content container and put on the
				// back stack, so Back removes it and returns here.
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.content, new BookCitySearch());
				transaction.addToBackStack("BookCitySearch");
				transaction.commit();
			} else if (v.getId() == R.id.bookcity_scancode) {
				startActivity(new Intent(getActivity(), QrCodeCapture.class));
			}
		}
	};
	
	private void InitViewPager(View parentView){
		mBookCityPager = (ViewPager)parentView.findViewById(R.id.vBookCityPager);
		
		// List order fixes the page indices: 0 book, 1 media, 2 self resources. These indices are
		// shared with the tabs and with the search type set in onPageSelected.
		fragmentsList = new ArrayList<Fragment>();
					
		mBookCityBook = new BookCityBookFragment();
		mBookCityMedia= new BookCityMediaFragment();
		mBookCitySelfRes = new BookCitySelfResFragment();
		
		fragmentsList.add(mBookCityBook);
		fragmentsList.add(mBookCityMedia);
		fragmentsList.add(mBookCitySelfRes);
		
		// The child fragment manager is used because the pages are nested inside this fragment.
		mBookCityPager.setAdapter(new ReaderFragmentPagerAdapter(getChildFragmentManager(), fragmentsList));
		mBookCityPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mBookCityPager.setCurrentItem(currentItem);
	}
		
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			mBookCityPager.setCurrentItem(index);
		}
	};
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Positions outside 0–2 fall to default and change neither the tabs nor the search type.
		 */
		public void onPageSelected(int position) {
			
			ReaderMainPage ReaderMainPageTmp = (ReaderMainPage)getActivity();
			
			switch (position) {
			case 0:
				ReaderMainPageTmp.setBookCitySearchType(0);
				tvTabBookCityBook.setSelected(true);
				tvTabBookCityAudio.setSelected(false);
				tvTabBookCitySelfRes.setSelected(false);
				break;
			case 1:
				ReaderMainPageTmp.setBookCitySearchType(1);
				tvTabBookCityBook.setSelected(false);
				tvTabBookCityAudio.setSelected(true);
				tvTabBookCitySelfRes.setSelected(false);
				break;
			case 2:
				ReaderMainPageTmp.setBookCitySearchType(2);
				tvTabBookCityBook.setSelected(false);
				tvTabBookCityAudio.setSelected(false);
				tvTabBookCitySelfRes.setSelected(true);
				break;

			default:
				break;
			}
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageScrollStateChanged(int arg0) {
		}
	}
}
