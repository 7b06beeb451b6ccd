/*
 * Keeps three page views of a text book, previous, current and next, stacked in one frame, and
 * moves them by touch. A drag past the touch slop hides the menu and slides the current page,
 * revealing the neighbour on the uncovered side. A release beyond a sixth of the width rotates the
 * three views, so only one of them needs new content from the adapter. A tap without a drag
 * toggles the menu through the adapter.
 */
package com.zalratec.bookread.bookreadtxt.txtviewshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 翻页视图：持有上一页、当前页、下一页三个页面，水平拖动翻页，单击显示或隐藏菜单
 */
public class ScanView extends FrameLayout {
	private ScanViewAdapter adapter = null;
	private View prevPage = null;
	private View currPage = null;
	private View nextPage = null;
	private float downX = 0;
	private boolean isDragging = false;
	private int touchSlop = 0;

	public ScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ScanViewAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		// All three views come from the adapter, which also lays text into them through
		// addContent.
		prevPage = adapter.getView();
		currPage = adapter.getView();
		nextPage = adapter.getView();
		// 先排上一页，使当前页从保存的位置打开
		adapter.addContent(prevPage, -1);
		adapter.addContent(currPage, 0);
		adapter.addContent(nextPage, 1);
		addView(prevPage);
		addView(nextPage);
		// The current page is added last so it starts on top.
		addView(currPage);
		showCurPage();
	}

	/**
	 * 设置改变后重排当前页，再重排上一页和下一页
	 */
	public void refreshPage() {
		adapter.addContent(currPage, 3);
		adapter.addContent(prevPage, 2);
		adapter.addContent(nextPage, 4);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null)
			return false;
		// dx is measured from the ACTION_DOWN point.
		float dx = event.getX() - downX;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isDragging && Math.abs(dx) > touchSlop) {
				isDragging = true;
				adapter.HideMenu();
			}
			if (isDragging) {
				currPage.setTranslationX(dx);
				// Dragging left (dx < 0) uncovers the next page lying under the current one.
				nextPage.setVisibility(dx < 0 ? VISIBLE : INVISIBLE);
				prevPage.setVisibility(dx > 0 ? VISIBLE : INVISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!isDragging)
				adapter.MenuControl();
			else if (dx < -getWidth() / 6)
				nextPage();
			else if (dx > getWidth() / 6)
				prevPage();
			showCurPage();
			break;
		case MotionEvent.ACTION_CANCEL:
			showCurPage();
			break;
		}
		return true;
	}

	// 向后翻页：上一页的视图回收为新的下一页
	private void nextPage() {
		TextReadCache cache = adapter.mTextReadCache;
		// At the end of the text, when the current page's last word position has reached the
		// buffer length, nothing turns.
		if (cache.GetCurPageLastWordPos() >= cache.GetBufLen())
			return;
		View recycled = prevPage;
		prevPage = currPage;
		currPage = nextPage;
		nextPage = recycled;
		// Only the reused view is refilled; the other two keep their laid-out content.
		adapter.addContent(nextPage, 1);
	}

	// 向前翻页：下一页的视图回收为新的上一页
	private void prevPage() {
		// There is no previous page when the current page starts at position 0.
		if (adapter.mTextReadCache.GetCurPageFirstWordPos() <= 0)
			return;
		View recycled = nextPage;
		nextPage = currPage;
		currPage = prevPage;
		prevPage = recycled;
		adapter.addContent(prevPage, -1);
	}

	private void showCurPage() {
		currPage.setTranslationX(0);
		prevPage.setVisibility(INVISIBLE);
		nextPage.setVisibility(INVISIBLE);
		currPage.setVisibility(VISIBLE);
		currPage.bringToFront();
	}
}
