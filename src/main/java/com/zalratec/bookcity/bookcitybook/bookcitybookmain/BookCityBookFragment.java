/*
 * Shows the book city's book section as four tab pages (recommend, new books, ranking, categories)
 * in a ViewPager, with four image tabs above it. onCreateView inflates the layout and marks the
 * fragment prepared, and loadCurData builds the tabs and the pager only once both that flag and
 * the inherited isVisible flag hold. Tab clicks move the pager, and each page selection swaps the
 * tab images; both record currIndex, which InitViewPager uses to reopen the last selected tab. The
 * tab listeners, the fragment list order and the image switch all share one numbering, 0 to 3.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookmain;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingmain.BookCityRankingFragment;
import com.zalratec.bookcity.bookcitybook.bookcitybookrecommendnew.BookCityBookRecommendNewBookFragment;
import com.zalratec.bookcity.bookcitybook.bookcitybooksort.BookCityBookSortFragment;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderFragmentPagerAdapter;
import com.zalratec.ui.ManageFragment;

import java.util.ArrayList;

/****************************************************************************
 * 标题：BookCityBookFragment 描述：书城图书页，推荐 新书 排行 分类四个标签
 ******************************************************************************/
public class BookCityBookFragment extends ManageFragment {

	private ImageView tvTabBookCityBookRecommend; // 书城主界面图书推荐标签
	private ImageView tvTabBookCityBookNewBook; // 书城主界面图书新书标签
	private ImageView tvTabBookCityBookHotSale; // 书城主界面图书排行标签
	private ImageView tvTabBookCityBookSort; // 书城主界面图书分类标签
	BookCityBookRecommendNewBookFragment mBookCityBookRecommend;
	BookCityBookRecommendNewBookFragment mBookCityBookNewBook;
	Fragment mBookCityBookHotSale;
	Fragment mBookCityBookSort;
	private ViewPager mBookCityBookPager; // 翻页视图
	private ArrayList<Fragment> fragmentsList;// Tab 页面列表
	/**
	 * Stays false until onCreateView has inflated mainview, so loadCurData never searches a
	 * missing view for the tabs and the pager.
	 */
	private boolean isPrepared = false;
	private View mainview = null;
	/**
	 * Shared by the click listeners, the page listener and InitViewPager; it starts at 0, so a
	 * fresh build opens on the recommend tab.
	 */
	private int currIndex = 0;
	@Override
	protected void loadCurData() {
		// Builds the tabs only once the view is inflated and the fragment is visible. The
		// recommend page resets the activity's search type to 0 when it is created, so it must not
		// be created while the book city shows another tab.
		if (isPrepared && isVisible) {
			// Each call that passes the check builds everything again, with new page fragments and
			// a new adapter, so repeated calls while visible replace the pages rather than reuse
			// them.
			InitTextView(mainview);
			InitViewPager(mainview);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.bookcitybook, null);
		// Set before the call below, so a fragment that is already visible builds its tabs
		// straight away.
		isPrepared = true;
		loadCurData();
		return mainview;
	}

	private void InitTextView(View mView) {
		// 初始化推荐 新书 排行 分类
		tvTabBookCityBookRecommend = (ImageView) mView
				.findViewById(R.id.tv_bookcitybookrecommendtab);
		tvTabBookCityBookNewBook = (ImageView) mView
				.findViewById(R.id.tv_bookcitybooknewbooktab);
		tvTabBookCityBookHotSale = (ImageView) mView
				.findViewById(R.id.tv_bookcitybookhotsaletab);
		tvTabBookCityBookSort = (ImageView) mView
				.findViewById(R.id.tv_bookcitybooksorttab);

		// The numbers passed here must match the positions in fragmentsList and the cases in
		// onPageSelected, or a tap opens a page whose icon is not highlighted.
		tvTabBookCityBookRecommend.setOnClickListener(new MyOnClickListener(0));
		tvTabBookCityBookNewBook.setOnClickListener(new MyOnClickListener(1));
		tvTabBookCityBookHotSale.setOnClickListener(new MyOnClickListener(2));
		tvTabBookCityBookSort.setOnClickListener(new MyOnClickListener(3));
	}

	private void InitViewPager(View mView) {
		mBookCityBookPager = (ViewPager) mView
				.findViewById(R.id.vbookcitybookPager);
		fragmentsList = new ArrayList<Fragment>();

		// The recommend and new pages share the page and type and differ only in requestheader
		// and log.
		mBookCityBookRecommend = new BookCityBookRecommendNewBookFragment();
		mBookCityBookRecommend.addParams("type", 0);
		Bundle mBookCityBookRecommendArgs = new Bundle();
		mBookCityBookRecommendArgs.putString("requestPage",
				"file:///android_asset/pages/bookcitybookrecommendnew.html");
		mBookCityBookRecommendArgs.putString("requestheader",
				"getRecommendBook.action");
		mBookCityBookRecommendArgs.putString("log", "mBookCityBookRecommend");
		mBookCityBookRecommend.setArguments(mBookCityBookRecommendArgs);

		// 新书：不带分类的getRecentBook.action即全部图书
		mBookCityBookNewBook = new BookCityBookRecommendNewBookFragment();
		// The same type 0 as the recommend page; only the request header and the log tag set below
		// tell the two pages apart.
		mBookCityBookNewBook.addParams("type", 0);
		Bundle mBookCityBookNewBookArgs = new Bundle();
		mBookCityBookNewBookArgs.putString("requestPage",
				"file:///android_asset/pages/bookcitybookrecommendnew.html");
		mBookCityBookNewBookArgs.putString("requestheader",
				"getRecentBook.action");
		mBookCityBookNewBookArgs.putString("log", "mBookCityBookNewBook");
		mBookCityBookNewBook.setArguments(mBookCityBookNewBookArgs);

		// The ranking and category pages get no arguments or params here.
		mBookCityBookHotSale = new BookCityRankingFragment();
		mBookCityBookSort = new BookCityBookSortFragment();

		// The list order fixes the tab indices: 0 recommend, 1 new, 2 ranking, 3 sort. The click
		// listeners and the switch in onPageSelected rely on the same numbering.
		fragmentsList.add(mBookCityBookRecommend);
		fragmentsList.add(mBookCityBookNewBook);
		fragmentsList.add(mBookCityBookHotSale);
		fragmentsList.add(mBookCityBookSort);

		// Uses the child fragment manager because the four pages are nested inside this fragment.
		mBookCityBookPager.setAdapter(new ReaderFragmentPagerAdapter(
				getChildFragmentManager(), fragmentsList));
		mBookCityBookPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Reopens the tab recorded in currIndex, which matters when loadCurData rebuilds the pager
		// after the user has moved to another tab.
		mBookCityBookPager.setCurrentItem(currIndex);
	}

	/**
	 * Each listener keeps the fixed tab index it was built with, so one class serves all four
	 * tabs.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			// Records the tab before moving the pager; for swipes, onPageSelected keeps currIndex
			// in step instead.
			currIndex = index;
			mBookCityBookPager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) { // 0 推荐 1 新书 2 排行 3 分类
			// For example, swiping to the ranking page sets currIndex to 2, and case 2 gives the
			// list image to the ranking tab and the init images to the other three.
			currIndex = position;
			// Exactly one tab shows its active image and the other three show their init image.
			// Positions outside 0 to 3 leave the icons unchanged.
			switch (position) {
			case 0:
				tvTabBookCityBookRecommend.setImageResource(R.drawable.recommend);
				tvTabBookCityBookNewBook.setImageResource(R.drawable.news_bookinit);
				tvTabBookCityBookHotSale.setImageResource(R.drawable.listinit);
				tvTabBookCityBookSort.setImageResource(R.drawable.classificationinit);
				break;
			case 1:
				tvTabBookCityBookRecommend.setImageResource(R.drawable.recommendinit);
				tvTabBookCityBookNewBook.setImageResource(R.drawable.news_book);
				tvTabBookCityBookHotSale.setImageResource(R.drawable.listinit);
				tvTabBookCityBookSort.setImageResource(R.drawable.classificationinit);
				break;
			case 2:
				tvTabBookCityBookRecommend.setImageResource(R.drawable.recommendinit);
				tvTabBookCityBookNewBook.setImageResource(R.drawable.news_bookinit);
				tvTabBookCityBookHotSale.setImageResource(R.drawable.list);
				tvTabBookCityBookSort.setImageResource(R.drawable.classificationinit);
				break;
			case 3:
				tvTabBookCityBookRecommend.setImageResource(R.drawable.recommendinit);
				tvTabBookCityBookNewBook.setImageResource(R.drawable.news_bookinit);
				tvTabBookCityBookHotSale.setImageResource(R.drawable.listinit);
				tvTabBookCityBookSort.setImageResource(R.drawable.classification);
				break;
			}
		}

		/**
		 * Scroll offsets are ignored; the tab images change only once a page is selected.
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
}
