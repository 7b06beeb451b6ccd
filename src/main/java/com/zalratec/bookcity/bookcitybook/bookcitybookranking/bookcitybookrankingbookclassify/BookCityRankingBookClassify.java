/*
 * Shows book rankings on two swipeable pages, total and monthly, with a tab label for each page
 * and a back button. onCreateView first wires the back image and tabs, then builds the pager. The
 * two pages are BookcityRankingBookSubitemClassify instances whose arguments differ only in
 * statType and log tag. Tapping a tab moves the pager to that page. Selecting a page recolours
 * both tabs, and the back button pops the back stack entry that put this screen on top.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingbookclassify;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderFragmentPagerAdapter;

import java.util.ArrayList;

public class BookCityRankingBookClassify extends Fragment{
	
	/**
	 * Pager holding the two ranking pages, shared by the tab click listeners and set in
	 * InitViewPager.
	 */
	private ViewPager mBookCityBookRankingPager = null;
	/**
	 * Page list handed to the pager adapter; list order defines the page indexes used by the tabs
	 * and onPageSelected.
	 */
	private ArrayList<Fragment> fragmentsList = null; 
	/**
	 * Tab labels recoloured by MyOnPageChangeListener, so they must be assigned before the pager
	 * can report a page change.
	 */
	private TextView tvTabBookCityBookToatlRanking = null;
	private TextView tvTabBookCityBookMonthRanking = null;
	private BookcityRankingBookSubitemClassify mBookCityBookToatlRanking = null;
	private BookcityRankingBookSubitemClassify mBookCityBookMonthRanking = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bookcityrankingclassify, null);
		// initLayout must run before InitViewPager, because the page listener installed there
		// writes to the tab views that initLayout looks up.
		initLayout(view);
		InitViewPager(view);
		return view;
	}
	
	private void initLayout(View view){
		ImageView ivBcack = (ImageView)view.findViewById(R.id.BookCityrankingclassifyback);
		ivBcack.setOnClickListener(listener);
		
		tvTabBookCityBookToatlRanking = (TextView)view.findViewById(R.id.btn_bookcitytoatlrankingtab);
		tvTabBookCityBookMonthRanking = (TextView)view.findViewById(R.id.btn_bookcitymonthrankingtab);
		
		// Indexes 0 and 1 must match the order the pages are added in InitViewPager: total first,
		// then month.
		tvTabBookCityBookToatlRanking.setOnClickListener(new MyOnClickListener(0));
		tvTabBookCityBookMonthRanking.setOnClickListener(new MyOnClickListener(1));
		
		TextView tittle = (TextView)view.findViewById(R.id.BookCityrankingclassifytip);
		tittle.setText("图书排行榜");
	}

	
    private void InitViewPager(View view) {
    	mBookCityBookRankingPager = (ViewPager) view.findViewById(R.id.vbookcityrankingbookPager);

    	fragmentsList = new ArrayList<Fragment>();
        
    	mBookCityBookToatlRanking = new BookcityRankingBookSubitemClassify();
    	// Both pages get the same type parameter; they are told apart only by the statType
    	// argument below.
    	mBookCityBookToatlRanking.addParams("type", 0);
    	Bundle toatldata = new Bundle();
    	// statType "2" selects the total ranking here and "1" the monthly one below; the sub-item
    	// fragment copies it into its request params.
    	toatldata.putString("statType", "2");
    	toatldata.putString("requestPage", "file:///android_asset/pages/booklist.html");
    	toatldata.putString("requestheader","getBookRankingList.action");
    	toatldata.putString("log", "BookCityBookToatlRanking");
    	mBookCityBookToatlRanking.setArguments(toatldata);
    	
    	mBookCityBookMonthRanking = new BookcityRankingBookSubitemClassify();
    	mBookCityBookMonthRanking.addParams("type", 0);
    	Bundle monthdata = new Bundle();
    	monthdata.putString("statType", "1");
    	monthdata.putString("requestPage", "file:///android_asset/pages/booklist.html");
    	monthdata.putString("requestheader","getBookRankingList.action");
    	monthdata.putString("log", "BookCityBookMonthRanking");
    	mBookCityBookMonthRanking.setArguments(monthdata);
    	
    	fragmentsList.add(mBookCityBookToatlRanking);
    	fragmentsList.add(mBookCityBookMonthRanking);
    	
    	// The child fragment manager is used because the pages live inside this fragment rather
    	// than directly in the activity.
    	mBookCityBookRankingPager.setAdapter(new ReaderFragmentPagerAdapter(this.getChildFragmentManager(), fragmentsList));
    	mBookCityBookRankingPager.setOnPageChangeListener(new MyOnPageChangeListener());
    	mBookCityBookRankingPager.setCurrentItem(0);
    }
    
    /**
     * Click handler bound to one fixed page index, so each tab always jumps to its own page.
     */
    public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		
		public MyOnClickListener(int i) {
			index = i;
		}
		@Override
		public void onClick(View v) {
			mBookCityBookRankingPager.setCurrentItem(index);
		}
	};
	/**
	 * Handles only the back image; clicks from any other view id fall through and do nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.BookCityrankingclassifyback:
				// getFragmentManager is the manager that added this screen, so popping it removes
				// the transaction that showed this screen.
				BookCityRankingBookClassify.this.getFragmentManager().popBackStack();
				break;
			default:
				break;
			}
		}
	
	};
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The selected tab gets #DCDCDC and the other #EEEEE0; any position other than 0 or 1
			// leaves both colours unchanged.
			switch (position) {
			case 0:
				tvTabBookCityBookToatlRanking.setBackgroundColor(Color.parseColor("#DCDCDC"));
				tvTabBookCityBookMonthRanking.setBackgroundColor(Color.parseColor("#EEEEE0"));
				break;
			case 1:
				tvTabBookCityBookToatlRanking.setBackgroundColor(Color.parseColor("#EEEEE0"));
				tvTabBookCityBookMonthRanking.setBackgroundColor(Color.parseColor("#DCDCDC"));
				break;
			}
		}

	};
}
