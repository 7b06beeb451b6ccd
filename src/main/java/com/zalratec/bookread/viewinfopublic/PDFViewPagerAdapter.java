/*
 * Serves a fixed list of prebuilt views as ViewPager pages. A page is attached when instantiated
 * and detached when destroyed, and the view itself serves as the page key.
 */
package com.zalratec.bookread.viewinfopublic;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 目录、书签、笔记三页
 */
public class PDFViewPagerAdapter extends PagerAdapter {
	private List<View> mViews;

	public PDFViewPagerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mViews.get(position));
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The identity check works because instantiateItem returns the same view it added.
		return view == object;
	}
}
