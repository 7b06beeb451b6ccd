/*
 * Hosts the new, hot and sort media tabs in a ViewPager, with three image tabs above it. Setup is
 * deferred: onCreateView inflates the layout and marks it prepared. loadCurData builds the tabs
 * and pager only when isPrepared and the inherited isVisible flag are both true, so it takes
 * effect on whichever call first finds both set. Tab clicks and page swipes both update currIndex.
 * The page listener swaps each tab image between its selected drawable and its "init" drawable.
 */
package com.zalratec.bookcity.bookcitymedia.bookcitymediamain;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalratec.bookcity.bookcitymedia.bookcitymediahot.BookCityMediaHotMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymedianew.BookCityMediaNewMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediasort.BookCityMediaSortMediaFragment;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderFragmentPagerAdapter;
import com.zalratec.ui.ManageFragment;

import java.util.ArrayList;

public class BookCityMediaFragment extends ManageFragment {

	private ImageView tvTabBookCityMediaNewmedia; // 书城主界面媒体最新标签
	private ImageView tvTabBookCityMediaHotMedia; // 书城主界面媒体热点标签
	private ImageView tvTabBookCityMediaSortMedia; // 书城主界面媒体分类标签
	Fragment mBookCityMediaNewMedia;
	Fragment mBookCityMediaHotMedia;
	Fragment mBookCityMediaSortMedia;
	private ViewPager mBookCityMediaPager; // 翻页视图
	private ArrayList<Fragment> fragmentsList;// Tab 页面列表
	/**
	 * Set only after mainview is inflated, so loadCurData never looks up views on a null layout.
	 */
	private boolean isPrepared = false;
	private View mainview = null;
	/**
	 * Selected page index: 0 for new, 1 for hot, 2 for sort. It is reapplied through
	 * setCurrentItem each time the pager is rebuilt.
	 */
	private int currIndex = 0;
	@Override
	protected void loadCurData() {
		// Each call that passes this check looks up the tabs again and builds three new child
		// fragments and a new adapter.
		if (isPrepared && isVisible) {
			InitTextView(mainview);
			InitViewPager(mainview);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.bookcitymedia, null);
		isPrepared = true;
		loadCurData();
		return mainview;
	}

	private void InitTextView(View mView) {
		// 初始化最新 热点 分类
		tvTabBookCityMediaNewmedia = (ImageView) mView
				.findViewById(R.id.tv_bookcitymedianewmediatab);
		tvTabBookCityMediaHotMedia = (ImageView) mView
				.findViewById(R.id.tv_bookcitymediahotmediatab);
		tvTabBookCityMediaSortMedia = (ImageView) mView
				.findViewById(R.id.tv_bookcitymediasortmediatab);

		// Each listener carries a fixed page index that matches the fragment order in
		// fragmentsList.
		tvTabBookCityMediaNewmedia.setOnClickListener(new MyOnClickListener(0));
		tvTabBookCityMediaHotMedia.setOnClickListener(new MyOnClickListener(1));
		tvTabBookCityMediaSortMedia.setOnClickListener(new MyOnClickListener(2));
	}

	private void InitViewPager(View mView) {
		mBookCityMediaPager = (ViewPager) mView
				.findViewById(R.id.vbookcitymediaPager);
		fragmentsList = new ArrayList<Fragment>();

		mBookCityMediaNewMedia = new BookCityMediaNewMediaFragment();
		mBookCityMediaHotMedia = new BookCityMediaHotMediaFragment();
		mBookCityMediaSortMedia = new BookCityMediaSortMediaFragment();

		// The order of these adds fixes which page each tab index and each onPageSelected position
		// refers to.
		fragmentsList.add(mBookCityMediaNewMedia);
		fragmentsList.add(mBookCityMediaHotMedia);
		fragmentsList.add(mBookCityMediaSortMedia);

		// getChildFragmentManager keeps the tab fragments nested in this fragment instead of the
		// activity.
		mBookCityMediaPager.setAdapter(new ReaderFragmentPagerAdapter(
				getChildFragmentManager(), fragmentsList));
		mBookCityMediaPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mBookCityMediaPager.setCurrentItem(currIndex);
	}

	/**
	 * Only moves the pager and records the index. The tab images change through onPageSelected
	 * when the page actually changes.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			currIndex = index;
			mBookCityMediaPager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) { // 0 最新 1热点 2 分类
			// For example, swiping to position 1 stores 1 and shows hotmedia, while the other two
			// tabs show their init images. A position outside 0 to 2 only updates currIndex.
			currIndex = position;
			switch (position) {
			case 0:
				tvTabBookCityMediaNewmedia.setImageResource(R.drawable.newmedia);
				tvTabBookCityMediaHotMedia.setImageResource(R.drawable.hotmediainit);
				tvTabBookCityMediaSortMedia.setImageResource(R.drawable.sortmediainit);
				break;
			case 1:
				tvTabBookCityMediaNewmedia.setImageResource(R.drawable.newmediainit);
				tvTabBookCityMediaHotMedia.setImageResource(R.drawable.hotmedia);
				tvTabBookCityMediaSortMedia.setImageResource(R.drawable.sortmediainit);
				break;
			case 2:
				tvTabBookCityMediaNewmedia.setImageResource(R.drawable.newmediainit);
				tvTabBookCityMediaHotMedia.setImageResource(R.drawable.hotmediainit);
				tvTabBookCityMediaSortMedia.setImageResource(R.drawable.sortmedia);
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
}
