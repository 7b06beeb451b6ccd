package com.zalratec.bookshelf.bookshelfmain;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalratec.bookshelf.bookshelfbook.BookShelfBookFragment;
import com.zalratec.bookshelf.bookshelfselfres.BookShelfSelfResFragment;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderFragmentPagerAdapter;
import com.zalratec.ui.SegmentView;

import java.util.ArrayList;

/**
 * Hosts the three shelf pages in a ViewPager under a three-tab SegmentView. The tab index, the
 * page index and the page's shelf type are the same number, 0 to 2: book, media, self-resource.
 * The pages find the scan and search icons in this fragment's view.
 */
public class BookShelfFragment extends Fragment {
	
	private SegmentView segmentView = null;
	
	private TextView tvTabBookShelfBook = null;
	private TextView tvTabBookShelfMedia = null;
	private TextView tvTabBookShelfSelfRes = null;
	
	private ViewPager mBookShelfPager = null;
	
	private ArrayList<Fragment> fragmentsList = null;
	
	BookShelfBookFragment mBookShelfBook = null;
	BookShelfBookFragment mBookShelfMedia = null;
	BookShelfBookFragment mBookShelfSelfRes = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.bookshelf, null);
		
		InitTextView(view);
		
		InitViewPager(view);
		
		return view;
	}
	
	/**
	 * The SegmentView holds exactly three TextView children in tab order. The shelf always opens
	 * on the first tab.
	 */
	private void InitTextView(View parentView) {
		segmentView = (SegmentView) parentView.findViewById(R.id.bookshelf_title);
		tvTabBookShelfBook = (TextView) segmentView.getChildAt(0);
		tvTabBookShelfMedia = (TextView) segmentView.getChildAt(1);
		tvTabBookShelfSelfRes = (TextView) segmentView.getChildAt(2);
		tvTabBookShelfBook.setSelected(true);
		
		tvTabBookShelfBook.setOnClickListener(new MyOnClickListener(0));
		tvTabBookShelfMedia.setOnClickListener(new MyOnClickListener(1));
		tvTabBookShelfSelfRes.setOnClickListener(new MyOnClickListener(2));
	}
	
	private void InitViewPager(View parentView){
		mBookShelfPager = (ViewPager)parentView.findViewById(R.id.vBookShelfPager);
		
		fragmentsList = new ArrayList<Fragment>();
		
		mBookShelfBook = new BookShelfBookFragment();//图书
		mBookShelfMedia = new BookShelfBookFragment();//多媒体
		// The type must be set before the page's view is created, since the page picks its
		// layout, grid and receiver from it.
		mBookShelfMedia.setType(1);
		mBookShelfSelfRes = new BookShelfSelfResFragment();//自建资源
		
		fragmentsList.add(mBookShelfBook);
		fragmentsList.add(mBookShelfMedia);
		fragmentsList.add(mBookShelfSelfRes);
		
		// List order fixes the page indices and must match the tab order and the switch in
		// onPageSelected. Uses the child fragment manager because the pages live inside this
		// fragment and look up its view through getParentFragment().
		mBookShelfPager.setAdapter(new ReaderFragmentPagerAdapter(getChildFragmentManager(), fragmentsList));
		// All three pages stay created, so the shelf search can open a hit of any type through
		// the page that shows it (getBookShelfPage).
		mBookShelfPager.setOffscreenPageLimit(2);
		mBookShelfPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/**
	 * 按类型取书架页：0-图书，1-多媒体，2-自建资源
	 */
	public BookShelfBookFragment getBookShelfPage(int type) {
		return (BookShelfBookFragment) fragmentsList.get(type);
	}
		
	/**
	 * A click only moves the pager; tab highlighting is left to onPageSelected.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			mBookShelfPager.setCurrentItem(index);
		}
	};
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Keeps the highlighted tab in step with the visible page. Indices outside 0 to 2 change
		 * nothing.
		 */
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				tvTabBookShelfBook.setSelected(true);
				tvTabBookShelfMedia.setSelected(false);
				tvTabBookShelfSelfRes.setSelected(false);
				break;
			case 1:
				tvTabBookShelfBook.setSelected(false);
				tvTabBookShelfMedia.setSelected(true);
				tvTabBookShelfSelfRes.setSelected(false);
				break;
			case 2:
				tvTabBookShelfBook.setSelected(false);
				tvTabBookShelfMedia.setSelected(false);
				tvTabBookShelfSelfRes.setSelected(true);
				break;

			default:
				break;
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}
}
