/*
 * Shows a three-page swipe pager of self-resource content, with three image tabs above it. The
 * first two pages load the same asset page but use different request actions, and the third page
 * is a category grid. loadCurData builds the tabs and pager only once the layout is inflated
 * (isPrepared) and the inherited isVisible flag is set, and onCreateView sets the first flag and
 * then calls it. Tapping a tab moves the pager to that tab's index. Each page change swaps the tab
 * images so that only the selected tab shows its highlighted drawable.
 */
package com.zalratec.bookcity.bookcityselfres.bookcityselfresmain;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalratec.bookcity.bookcityselfres.bookcityselfresnewhot.BookCitySelfResNewHotSelfResFragment;
import com.zalratec.bookcity.bookcityselfres.bookcityselfressort.BookCitySelfResSortSelfResFragment;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderFragmentPagerAdapter;
import com.zalratec.ui.ManageFragment;

import java.util.ArrayList;

public class BookCitySelfResFragment extends ManageFragment
{
	private ViewPager mBookCitySelfResPager;
	private ArrayList<Fragment> fragmentsList;
	BookCitySelfResNewHotSelfResFragment mBookCitySelfResNewSelfRes = null;
	BookCitySelfResNewHotSelfResFragment mBookCitySelfResHotSelfRes = null;
	Fragment mBookCitySelfResSortSelfRes = null;
	private ImageView tvTabBookCitySelfResNewSelfRes,
			tvTabBookCitySelfResHotSelfRes, tvTabBookCitySelfResSortSelfRes;

	/**
	 * Set to true only in onCreateView, so loadCurData never looks up views before mainview
	 * exists.
	 */
	private boolean isPrepared = false;
	private View mainview = null;

	@Override
	protected void loadCurData()
	{
		// If either flag is false, nothing is built; the call from onCreateView handles the case
		// where isVisible is already true when the view is created.
		if (isPrepared && isVisible)
		{
			InitTextView(mainview);
			InitViewPager(mainview);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mainview = inflater.inflate(R.layout.bookcityselfres, null);
		isPrepared = true;
		loadCurData();
		return mainview;
	}

	/**
	 * The indices passed to MyOnClickListener (0, 1, 2) must match the order in which
	 * InitViewPager adds the pages to fragmentsList.
	 */
	private void InitTextView(View parentView)
	{
		tvTabBookCitySelfResNewSelfRes = (ImageView) parentView
				.findViewById(R.id.tv_bookcityselfresnewselfrestab);
		tvTabBookCitySelfResHotSelfRes = (ImageView) parentView
				.findViewById(R.id.tv_bookcityselfreshotselfrestab);
		tvTabBookCitySelfResSortSelfRes = (ImageView) parentView
				.findViewById(R.id.tv_bookcityselfressortselfrestab);

		tvTabBookCitySelfResNewSelfRes
				.setOnClickListener(new MyOnClickListener(0));
		tvTabBookCitySelfResHotSelfRes
				.setOnClickListener(new MyOnClickListener(1));
		tvTabBookCitySelfResSortSelfRes
				.setOnClickListener(new MyOnClickListener(2));

	}

	/**
	 * A new fragment list and adapter are built on each call, so every call replaces the pager's
	 * pages.
	 */
	private void InitViewPager(View parentView)
	{
		mBookCitySelfResPager = (ViewPager) parentView
				.findViewById(R.id.vbookcityselfresPager);
		fragmentsList = new ArrayList<Fragment>();

		mBookCitySelfResNewSelfRes = new BookCitySelfResNewHotSelfResFragment();
		Bundle mBookCitySelfResNewSelfResArgs = new Bundle();
		// The new-list and hot-list pages differ only in requestheader and log;
		// BookCitySelfResNewHotSelfResFragment reads requestPage and requestheader with
		// toString(), so both keys must be present.
		mBookCitySelfResNewSelfRes.addParams("type", 0);
		mBookCitySelfResNewSelfResArgs.putString("requestPage",
				"file:///android_asset/pages/selfreslist.html");
		mBookCitySelfResNewSelfResArgs.putString("requestheader",
				"getRecentSelfResource.action");
		mBookCitySelfResNewSelfResArgs.putString("log",
				"mBookCitySelfResNewSelfRes");
		mBookCitySelfResNewSelfRes.setArguments(mBookCitySelfResNewSelfResArgs);

		mBookCitySelfResHotSelfRes = new BookCitySelfResNewHotSelfResFragment();
		Bundle mBookCitySelfResHotSelfResArgs = new Bundle();
		mBookCitySelfResHotSelfRes.addParams("type", 0);
		mBookCitySelfResHotSelfResArgs.putString("requestPage",
				"file:///android_asset/pages/selfreslist.html");
		mBookCitySelfResHotSelfResArgs.putString("requestheader",
				"getRankingSelfResource.action");
		mBookCitySelfResHotSelfResArgs.putString("log",
				"mBookCitySelfResHotSelfRes");
		mBookCitySelfResHotSelfRes.setArguments(mBookCitySelfResHotSelfResArgs);
		// The category page is created without an arguments bundle.
		mBookCitySelfResSortSelfRes = new BookCitySelfResSortSelfResFragment();

		fragmentsList.add(mBookCitySelfResNewSelfRes);
		fragmentsList.add(mBookCitySelfResHotSelfRes);
		fragmentsList.add(mBookCitySelfResSortSelfRes);

		// The child fragment manager nests the pages inside this fragment rather than in the
		// activity.
		mBookCitySelfResPager.setAdapter(new ReaderFragmentPagerAdapter(
				getChildFragmentManager(), fragmentsList));
		mBookCitySelfResPager
				.setOnPageChangeListener(new MyOnPageChangeListener());
		mBookCitySelfResPager.setCurrentItem(0);
	}

	/**
	 * Holds the page index that a tab moves the pager to.
	 */
	public class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;

		public MyOnClickListener(int i)
		{
			index = i;
		}

		@Override
		public void onClick(View v)
		{
			mBookCitySelfResPager.setCurrentItem(index);
		}
	};

	/**
	 * Sets the tab images from the selected page: for example, position 1 gives the hot tab
	 * hotmedia and the other two tabs their *init drawables; any position above 2 changes nothing.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageSelected(int position)
		{
			switch (position)
			{
			case 0:
				tvTabBookCitySelfResNewSelfRes
						.setImageResource(R.drawable.newmedia);
				tvTabBookCitySelfResHotSelfRes
						.setImageResource(R.drawable.hotmediainit);
				tvTabBookCitySelfResSortSelfRes
						.setImageResource(R.drawable.sortmediainit);

				break;
			case 1:
				tvTabBookCitySelfResNewSelfRes
						.setImageResource(R.drawable.newmediainit);
				tvTabBookCitySelfResHotSelfRes
						.setImageResource(R.drawable.hotmedia);
				tvTabBookCitySelfResSortSelfRes
						.setImageResource(R.drawable.sortmediainit);
				break;
			case 2:
				tvTabBookCitySelfResNewSelfRes
						.setImageResource(R.drawable.newmediainit);
				tvTabBookCitySelfResHotSelfRes
						.setImageResource(R.drawable.hotmediainit);
				tvTabBookCitySelfResSortSelfRes
						.setImageResource(R.drawable.sortmedia);
				break;
			default:
				break;
			}
		}

		/**
		 * No action while scrolling; tab images change only in onPageSelected.
		 */
		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}
	}
}
