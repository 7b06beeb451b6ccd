/*
 * Shows one page view at a time from the page adapter and routes touches. Drags pan a zoomed page,
 * and a horizontal swipe longer than a fifth of the width turns the page only if that gesture did
 * no horizontal panning. Single taps and long presses go through a gesture detector to two hook
 * methods that subclasses override. The zoom level is kept here and reapplied to each new page
 * view.
 */
package com.zalratec.bookread.bookreadpdf.pdfviewshow;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * PDF阅读视图：一次显示一页，横向滑动翻页，拖动移动放大后的页面，单击显示菜单，长按选词
 */
public class PellaToReaderView extends FrameLayout {
	/**
	 * Each zoom step multiplies or divides the scale by 1.25 within 1 to 4; three steps in from 1
	 * give about 1.95.
	 */
	private static final float ZOOM_STEP = 1.25f;
	private static final float MAX_SCALE = 4f;
	private PellaToPageAdapter mAdapter = null;
	private PellaToPageView mPageView = null;
	private int mCurrent = 0;
	private float mScale = 1f;
	private float mDownX = 0;
	private float mLastX = 0;
	private float mLastY = 0;
	private boolean mPanned = false;
	private GestureDetector mGestureDetector;

	public PellaToReaderView(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTapMainDocArea();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Selects the word under the finger; the toolbar hook fires only when text was
				// hit.
				float y = mPageView == null ? -1 : mPageView.selectText(e.getX(), e.getY());
				if (y >= 0)
					onTapSelectToolBarShow(true, y);
			}
		});
	}

	protected void onTapMainDocArea() {
	}

	protected void onTapSelectToolBarShow(boolean bShow, float SelectTextPosX) {
	}

	public void setAdapter(PellaToPageAdapter adapter) {
		mAdapter = adapter;
		setDisplayedViewIndex(mCurrent);
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	/** 显示0开始的第index页，超出范围时取最近的一页 */
	public void setDisplayedViewIndex(int index) {
		// Requires setAdapter first; each call builds a new page view and gives it the current
		// scale.
		mCurrent = Math.max(0, Math.min(index, mAdapter.getCount() - 1));
		removeAllViews();
		mPageView = (PellaToPageView) mAdapter.getView(mCurrent, null, this);
		mPageView.setScale(mScale);
		addView(mPageView);
		PDFViewShowActivity.ShowCurPagePop(mCurrent);
	}

	public void resetupChildren() {
		if (mPageView != null)
			mPageView.refresh();
	}

	public void zoomIn() {
		setScale(Math.min(mScale * ZOOM_STEP, MAX_SCALE));
	}

	public void zoomOut() {
		setScale(Math.max(mScale / ZOOM_STEP, 1f));
	}

	private void setScale(float scale) {
		mScale = scale;
		if (mPageView != null)
			mPageView.setScale(scale);
	}

	public void invalidateSelectText() {
		if (mPageView != null)
			mPageView.clearSelection();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so taps and long presses work alongside the drag
		// handling below.
		mGestureDetector.onTouchEvent(event);
		if (mPageView == null)
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mPanned = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 页面放大后先移动页面，已到边上才翻页
			if (mPageView.scrollPage((int) (mLastX - event.getX()), (int) (mLastY - event.getY())) != 0)
				mPanned = true;
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - mDownX;
			// A swipe left (negative dx) goes to the next page. Example: at a width of 1000 the
			// swipe must exceed 200 px.
			if (!mPanned && Math.abs(dx) > getWidth() / 5)
				setDisplayedViewIndex(mCurrent + (dx < 0 ? 1 : -1));
			break;
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}
}
