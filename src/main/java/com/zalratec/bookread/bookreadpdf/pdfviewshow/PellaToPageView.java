/*
 * Renders one PDF page to a bitmap sized from the view width and the scale factor, then draws it
 * shifted by a scroll offset. Note boxes, the selected word, a bookmark mark and the search hit
 * are drawn on top. The bitmap is built lazily on first draw or use, once the view has a width;
 * refresh and setScale drop it so it is rebuilt. The library and handle are static and shared by
 * all page views, and this class locks on the library object around its calls, so one view's
 * set-page, set-zoom and render sequence does not interleave with another call.
 */
package com.zalratec.bookread.bookreadpdf.pdfviewshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.pelviro.PDFLib;
import com.pelviro.PDFText;
import com.pellato.data.dao.BookMarkDao;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.globalfunc.XMLHandler;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 一页PDF：按视图宽度和缩放倍数渲染页面，再画书签、查询结果、笔记和选中的文字
 */
public class PellaToPageView extends View {
	/** 当前文档的笔记，PDFViewShowActivity在笔记获取后和删除后赋值 */
	static List<Map<String, Object>> mBookNoteDataItem = null;
	/**
	 * Static, so the most recently constructed page view decides which library and handle every
	 * page view and the static text lookup use.
	 */
	private static PDFLib sLib = null;
	private static long sHandle = 0;
	/** 正在渲染的页面数，查询上一个、下一个时须为0 */
	private static int sLoading = 0;

	private GlobalFunc mGlobalFunc;
	private BookMarkDao mBookMarkDao;
	private String mBookId;
	private int mIndex;
	/**
	 * mScale is the user's magnification; at 1 the page's original width maps to the view width.
	 * mZoom converts page units to pixels and is derived from mScale when the bitmap is built,
	 * then reused to map text boxes, note points and taps.
	 */
	private float mScale = 1f;
	private float mZoom = 0;
	/**
	 * Scroll offsets into the bitmap in pixels, kept between 0 and the amount by which the bitmap
	 * exceeds the view.
	 */
	private int mOffsetX = 0;
	private int mOffsetY = 0;
	private Bitmap mBitmap = null;
	private boolean mHasBookMark = false;
	private List<PDFText> mTexts = null;
	/**
	 * Inclusive index range into mTexts of the highlighted word; -1 means no selection.
	 */
	private int mSelectStart = -1;
	private int mSelectEnd = -1;
	private Paint mPaint = new Paint();

	public PellaToPageView(Context context, PDFLib lib, long handle, String bookId, int index) {
		super(context);
		sLib = lib;
		sHandle = handle;
		mGlobalFunc = new GlobalFunc(context);
		mBookMarkDao = new BookMarkDao(context);
		mBookId = bookId;
		mIndex = index;
		refresh();
	}

	public static void SetLoadcomplete() {
		sLoading = 0;
	}

	public static int GetLoadcomplete() {
		return sLoading;
	}

	/** 1开始的页码的文字，按阅读顺序 */
	public static List<PDFText> GetCurPageTextArry(int page) {
		if (sLib == null)
			return null;
		synchronized (sLib) {
			return sLib.GetCharArr(sHandle, page);
		}
	}

	/** 重新渲染页面并重新读取书签 */
	public void refresh() {
		mBitmap = null;
		// Bookmarks are looked up by the 1-based page number as a string.
		mHasBookMark = mBookMarkDao.findOne(mBookId, String.valueOf(mIndex + 1)) != null;
		invalidate();
	}

	public void setScale(float scale) {
		mScale = scale;
		refresh();
	}

	/** 移动页面，返回实际移动的横向距离 */
	public int scrollPage(int dx, int dy) {
		Bitmap bitmap = pageBitmap();
		if (bitmap == null)
			return 0;
		int oldX = mOffsetX;
		// When the bitmap is narrower than the view, min gives a negative bound and max pulls it
		// back to 0. Example: bitmap 1500 wide, view 1000, offset 400, dx 200 gives min(600, 500)
		// = 500, so the call returns 100.
		mOffsetX = Math.max(0, Math.min(mOffsetX + dx, bitmap.getWidth() - getWidth()));
		mOffsetY = Math.max(0, Math.min(mOffsetY + dy, bitmap.getHeight() - getHeight()));
		invalidate();
		// A return of 0 means the page was already at its horizontal edge, and the reader view
		// uses this to choose between panning and turning the page.
		return mOffsetX - oldX;
	}

	private Bitmap pageBitmap() {
		// Rendering needs the view's width, so before layout this returns null and callers skip
		// their work.
		if (mBitmap == null && getWidth() > 0) {
			synchronized (sLib) {
				// The counter stays raised for the length of the render, so a value of 0 means no
				// render is in progress.
				sLoading++;
				int page = mIndex + 1;
				// Example: a 1080 px wide view, scale 2 and a page 540 units wide give a zoom of
				// 4.
				mZoom = getWidth() * mScale / sLib.getOriPageWidth(sHandle, page);
				sLib.setCurPage(sHandle, page);
				sLib.setZoom(sHandle, mZoom);
				mBitmap = Bitmap.createBitmap((int) sLib.getPageBitmapWidth(sHandle), (int) sLib.getPageBitmapHeight(sHandle),
						Bitmap.Config.ARGB_8888);
				// Erased to white so areas the render leaves untouched show as white.
				mBitmap.eraseColor(Color.WHITE);
				sLib.displayPage(sHandle, mBitmap, 0);
				sLoading--;
			}
			// Re-clamps the existing offsets against the new bitmap size, for example after
			// zooming out.
			scrollPage(0, 0);
		}
		return mBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = pageBitmap();
		if (bitmap == null)
			return;
		// A bitmap narrower than the view is centered; a wider one starts at the left edge and is
		// shifted by the scroll offset.
		float startX = Math.max(0, (getWidth() - bitmap.getWidth()) / 2) - mOffsetX;
		float startY = -mOffsetY;
		canvas.drawBitmap(bitmap, startX, startY, null);
		drawNotes(canvas, startX, startY);
		// Text boxes are in page units, so each edge is scaled by mZoom and shifted by the page
		// origin.
		if (mSelectStart >= 0) {
			mPaint.setColor(0x553399FF);
			for (int i = mSelectStart; i <= mSelectEnd; i++) {
				PDFText text = mTexts.get(i);
				canvas.drawRect(startX + (float) text.GetTextLeft() * mZoom, startY + (float) text.GetTextTop() * mZoom,
						startX + (float) text.GetTextRight() * mZoom, startY + (float) text.GetTextBottom() * mZoom, mPaint);
			}
		}
		if (mHasBookMark)
			mGlobalFunc.AddBookMarkStyle(canvas, getWidth(), startY);
		// The search highlight is drawn only on the page whose index equals the activity's search
		// page.
		if (mIndex == PDFViewShowActivity.SearchWordPage && PDFViewShowActivity.serchcrect != null)
			mGlobalFunc.AddBookSearchStyle(canvas, PDFViewShowActivity.serchcrect, startX, startY, mZoom);
	}

	// 本页的笔记：高亮(9)填充，下划线(10)在底边画线，范围是笔记各点的外框
	private void drawNotes(Canvas canvas, float startX, float startY) {
		if (mBookNoteDataItem == null)
			return;
		for (Map<String, Object> note : mBookNoteDataItem) {
			// Compared as strings, so a pageNum stored as a number or as text both match the
			// 1-based page.
			if (!String.valueOf(mIndex + 1).equals(String.valueOf(note.get("pageNum"))))
				continue;
			XMLHandler handler = new XMLHandler();
			// The same handler parses twice: first the note XML for type, color and line width,
			// then its data wrapped in a Data element for the point list.
			GlobalFunc.parse(note.get("context").toString(), handler);
			String type = handler.getType();
			String color = handler.getColor();
			String lineWidth = handler.getLineWidth();
			GlobalFunc.parse("<Data>" + handler.getData() + "</Data>", handler);
			Vector points = handler.getPointXY();
			// Fewer than four values means fewer than two points, so no box can be formed.
			if (points.size() < 4)
				continue;
			float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
			// Points alternate x and y in page units; the i + 1 bound skips a trailing odd value.
			for (int i = 0; i + 1 < points.size(); i += 2) {
				float x = Float.parseFloat(points.get(i).toString()) * mZoom + startX;
				float y = Float.parseFloat(points.get(i + 1).toString()) * mZoom + startY;
				left = Math.min(left, x);
				right = Math.max(right, x);
				top = Math.min(top, y);
				bottom = Math.max(bottom, y);
			}
			mPaint.setColor(Color.parseColor(color));
			if ("10".equals(type)) {
				mPaint.setStrokeWidth(Float.parseFloat(lineWidth) * mZoom);
				canvas.drawLine(left, bottom, right, bottom, mPaint);
			} else {
				// Alpha is set after the color, so the fill stays translucent whatever alpha the
				// note color had.
				mPaint.setAlpha(80);
				canvas.drawRect(left, top, right, bottom, mPaint);
			}
		}
	}

	/**
	 * 选中(x, y)处的词，返回选中文字顶边在屏幕上的位置，没有文字时返回-1
	 */
	public float selectText(float x, float y) {
		Bitmap bitmap = pageBitmap();
		if (bitmap == null)
			return -1;
		// Text boxes are fetched once per view and then cached.
		if (mTexts == null)
			mTexts = GetCurPageTextArry(mIndex + 1);
		float startX = Math.max(0, (getWidth() - bitmap.getWidth()) / 2) - mOffsetX;
		// The tap is mapped back to page units by undoing the centering, the scroll and the zoom.
		float px = (x - startX) / mZoom;
		float py = (y + mOffsetY) / mZoom;
		for (int i = 0; mTexts != null && i < mTexts.size(); i++) {
			PDFText text = mTexts.get(i);
			if (px >= text.GetTextLeft() && px <= text.GetTextRight() && py >= text.GetTextTop()
					&& py <= text.GetTextBottom() && !text.GetStrText().trim().isEmpty()) {
				// The selection grows from the hit box in both directions while the neighbours
				// have non-blank text, so it stops at a blank on each side.
				mSelectStart = i;
				mSelectEnd = i;
				while (mSelectStart > 0 && !mTexts.get(mSelectStart - 1).GetStrText().trim().isEmpty())
					mSelectStart--;
				while (mSelectEnd + 1 < mTexts.size() && !mTexts.get(mSelectEnd + 1).GetStrText().trim().isEmpty())
					mSelectEnd++;
				invalidate();
				// Returned in view pixels, corrected for the vertical scroll.
				return (float) text.GetTextTop() * mZoom - mOffsetY;
			}
		}
		return -1;
	}

	public void clearSelection() {
		mSelectStart = -1;
		mSelectEnd = -1;
		invalidate();
	}
}
