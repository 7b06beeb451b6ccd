/*
 * Robolectric tests that run the PDF reader activity on book 1 and act only through its views:
 * touch events on the document view, clicks on menu and popup buttons, and the search editor's IME
 * action. Private state is read by reflection with field, and static state of the activity and
 * page view is read directly. open must run first, because it sets the shared controller, reader
 * and docView fields that every other helper uses. It also waits for the view and both background
 * loads, then gives the view a fixed 480x800 layout. The outcomes checked are the page indicator,
 * drawn bitmaps, bookmark rows in the local database, and the answers of the test server's
 * actions.
 */
package com.zalratec.bookread.bookreadpdf.pdfviewshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.BookMarkDao;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.zalratec.AppTestCase;
import com.zalratec.bookread.bookreadpdf.pdfinfoshow.PDFViewInfoActivity;
import com.zalratec.documentreader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PdfReaderTest extends AppTestCase {
	private ActivityController<PDFViewShowActivity> controller;
	/**
	 * These stay null until open has run; they hold the activity under test and its document view.
	 */
	private PDFViewShowActivity reader;
	private PellaToReaderView docView;

	/**
	 * Body for server actions about book 1. The tests call the server directly with it to confirm
	 * that a note deletion or the reading position reached the server.
	 */
	private Map<String, Object> bookParam() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bookId", "1");
		return params;
	}

	/** Downloads book 1 (five pages, borrowed by the reader); the intent opens it as the shelf does. */
	private Intent bookIntent(String currentPage) throws Exception {
		// The download needs a running server and a logged-in user. The book row it writes holds
		// the key that is passed as the password extra.
		startServerAndLogin();
		downloadBook("1");
		Map<String, Object> book = new BookInfoDao(context).findOne("1", BookInfoDao.TYPE_BOOK);
		// currentPage is a 1-based page number held as a string, so "3" opens at displayed view
		// index 2.
		return new Intent(context, PDFViewShowActivity.class).putExtra("filePath", FileUtil.BOOK_PATH + "1.pdf")
				.putExtra("password", book.get("key").toString()).putExtra("currentPage", currentPage).putExtra("bookId", "1")
				.putExtra("bookName", "Sample Guide").putExtra("fileAuthor", "作者").putExtra("type", BookInfoDao.TYPE_BOOK);
	}

	private void open(String currentPage) throws Exception {
		// setup() takes the activity through create, start and resume and makes it visible before
		// the reader has built its document view.
		controller = Robolectric.buildActivity(PDFViewShowActivity.class, bookIntent(currentPage)).setup();
		reader = controller.get();
		// The document view is built later, so the test polls for it. Only 0 counts as pending for
		// the outline and note loads; other tests wait for them to reach 1, -1 or -2.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field(reader, "mDocView") != null && (Long) field(reader, "lOutLineState") != 0
						&& (Long) field(reader, "lBookNoteState") != 0;
			}
		});
		docView = (PellaToReaderView) field(reader, "mDocView");
		// The fixed 480x800 size makes the swipe x positions (50 and 400) and the y of 400 land
		// inside the page, and it matches the bitmap that drawPage draws into.
		docView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		docView.layout(0, 0, 480, 800);
	}

	private String indicator() throws Exception {
		// The indicator text includes its padding spaces, for example " 3/5 " on page 3 of 5.
		return ((TextView) field(reader, "ShowCurPageEt")).getText().toString();
	}

	private PellaToPageView page() {
		// The first child of the document view; tests read its private mZoom and mHasBookMark
		// fields.
		return (PellaToPageView) docView.getChildAt(0);
	}

	private Bitmap drawPage() {
		// Only the page view is drawn, so menus and popups do not affect the pixels.
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		page().draw(new Canvas(screen));
		return screen;
	}

	/**
	 * Down, move and up at the vertical middle within 20 ms. Moving right (from 50 to 400) goes
	 * back a page, and moving left (from 400 to 50) goes forward; on the first page a back swipe
	 * leaves index 0 unchanged.
	 */
	private void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		docView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		docView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 400, 0));
		docView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	/**
	 * menu names the private field that holds the menu's root view; the button is found inside it
	 * by id.
	 */
	private void click(String menu, int id) throws Exception {
		((View) field(reader, menu)).findViewById(id).performClick();
	}

	/** Types the word into the search popup, as the top menu's search button opens it. */
	private void search(String word) throws Exception {
		// The search editor is only reached through the top menu's search button. Firing
		// IME_ACTION_SEARCH on it works like pressing search on the keyboard.
		click("layoutmenutop", R.id.iv_readviewbarsearch);
		EditText edit = (EditText) field(reader, "SearchWordView");
		edit.setText(word);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Clicks next or previous in the search popup. The search runs in the background, so the wait
	 * lasts until both the static match page and the displayed page equal the expected index.
	 */
	private void searchStep(int id, final int expectedIndex) throws Exception {
		((PopupWindow) field(reader, "SearchWordPN")).getContentView().findViewById(id).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PDFViewShowActivity.SearchWordPage == expectedIndex && docView.getDisplayedViewIndex() == expectedIndex;
			}
		});
	}

	private void showMenu() {
		// A down and an up at the same point 50 ms apart, with no move, counts as a tap rather
		// than a swipe. Tests use it to bring up the menus before clicking their buttons.
		docView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
		docView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200, 400, 0));
	}

	@Test
	public void opensAtTheSavedPageAndRendersIt() throws Exception {
		open("3");
		// Opening with currentPage "3" shows displayed index 2.
		assertEquals(2, docView.getDisplayedViewIndex());
		// The first open unpacks the reader's resources first; the page indicator shows all the same.
		assertTrue(((PopupWindow) field(reader, "PDFShowCurpagePop")).isShowing());
		assertEquals(" 3/5 ", indicator());
		Bitmap screen = drawPage();
		// Samples every second pixel in each direction, 240 by 400 = 96000 points. A point counts
		// as dark when its red channel is below 128, and more than 20 dark points means the page
		// drew some content.
		int dark = 0;
		for (int y = 0; y < 800; y += 2)
			for (int x = 0; x < 480; x += 2)
				if (Color.red(screen.getPixel(x, y)) < 128)
					dark++;
		assertTrue("the page's text is drawn", dark > 20);
	}

	@Test
	public void swipesTurnPagesAndZoomChangesTheScale() throws Exception {
		open("1");
		// A back swipe on the first page stays at index 0.
		swipe(50, 400);
		assertEquals(0, docView.getDisplayedViewIndex());
		swipe(400, 50);
		assertEquals(1, docView.getDisplayedViewIndex());
		assertEquals(" 2/5 ", indicator());
		swipe(50, 400);
		assertEquals(" 1/5 ", indicator());
		// mZoom is only read after a draw, so each assertion sees the scale the page was last
		// drawn with.
		drawPage();
		float zoom = (Float) field(page(), "mZoom");
		showMenu();
		click("layoutmenubottom", R.id.readviewmenuamplification);
		drawPage();
		// Enlarging multiplies the zoom by 1.25 and shrinking brings it back, for example 1.0 goes
		// to 1.25 and returns to 1.0.
		assertEquals(zoom * 1.25f, (Float) field(page(), "mZoom"), 0.001f);
		click("layoutmenubottom", R.id.readviewmenunarrow);
		drawPage();
		assertEquals(zoom, (Float) field(page(), "mZoom"), 0.001f);
	}

	@Test
	public void theBookmarkButtonAddsThePageTextAndRemovesIt() throws Exception {
		open("2");
		showMenu();
		// The bookmark button toggles. The first click stores pageNum "2" and the start of the
		// page text, and the second click removes the row; after that, find returns null rather
		// than an empty list.
		click("layoutmenutop", R.id.iv_readviewbarbookmark);
		List<Map<String, Object>> marks = new BookMarkDao(context).find("1");
		assertEquals("2", marks.get(0).get("pageNum"));
		assertTrue(marks.get(0).get("content").toString().startsWith("Page 2: Getting started"));
		assertTrue((Boolean) field(page(), "mHasBookMark"));
		showMenu();
		click("layoutmenutop", R.id.iv_readviewbarbookmark);
		assertNull(new BookMarkDao(context).find("1"));
	}

	@Test
	public void searchMarksMatchesAndMovesBetweenThem() throws Exception {
		open("1");
		showMenu();
		// The first match is on index 2, even though the book was opened at index 0. serchcrect
		// must then have a positive width.
		search("loan");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PDFViewShowActivity.SearchWordPage == 2;
			}
		});
		assertEquals(2, docView.getDisplayedViewIndex());
		assertTrue(PDFViewShowActivity.serchcrect.right > PDFViewShowActivity.serchcrect.left);
		// Next moves from the match on index 2 to index 4, and previous moves back to 2.
		searchStep(R.id.iv_pdfviewsearnext, 4);
		searchStep(R.id.iv_pdfviewsearprev, 2);

		search("rocket");
		// A search with no match reports its end only through a toast, so the test polls for the
		// latest toast text.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "查询结束,未查询到匹配关键字".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void theOutlineJumpsAndListsBookmarksAndServerNotes() throws Exception {
		open("1");
		showMenu();
		// Adds one bookmark on page 1 so the outline screen has exactly one to list.
		click("layoutmenutop", R.id.iv_readviewbarbookmark);
		showMenu();
		click("layoutmenubottom", R.id.readviewmenucatalog);
		// The catalog button starts the info activity for a result. The test captures that intent
		// and builds the activity from it by hand.
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		PDFViewInfoActivity info = Robolectric.buildActivity(PDFViewInfoActivity.class, started).setup().get();

		AdapterView<?> marks = (AdapterView<?>) ((View) field(info, "ViewPDFbookmark")).findViewById(R.id.gv_PDFBookMarkList);
		assertEquals(1, marks.getAdapter().getCount());
		// A long press selects the row, and llyDelData deletes the selection.
		marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
		((View) field(info, "llyDelData")).performClick();
		assertEquals(0, marks.getAdapter().getCount());
		assertNull(new BookMarkDao(context).find("1"));

		final AdapterView<?> notes = (AdapterView<?>) ((View) field(info, "ViewPDFbooknote")).findViewById(R.id.gv_PDFBookNoteList);
		// The server supplies 17 notes for book 1.
		assertEquals(17, notes.getAdapter().getCount());
		Object deleted = notes.getAdapter().getItem(0);
		notes.getOnItemLongClickListener().onItemLongClick(notes, null, 0, 0);
		// Holding the server object's lock delays the delete's answer. waitForBlockedThreads(1)
		// waits until one thread is stuck on that lock, so the long press on row 5 surely comes
		// before the answer. Once the block ends, only row 0, the one chosen first, may disappear.
		synchronized (server) { // a slow server: another long press comes before the delete's answer
			((View) field(info, "llyDelData")).performClick();
			waitForBlockedThreads(1);
			notes.getOnItemLongClickListener().onItemLongClick(notes, null, 5, 0);
		}
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notes.getAdapter().getCount() == 16;
			}
		});
		assertFalse(((List<?>) field(info, "MapBookNotelist")).contains(deleted));
		// The server also reports 16 notes after the delete.
		assertEquals("16", HttpUtil.getMapData(context, "getUserBookNoteDetails.action", bookParam()).get("itemCount").toString());

		AdapterView<?> outline = (AdapterView<?>) ((View) field(info, "ViewPDFoutline")).findViewById(R.id.gv_PDFBookNoteList);
		assertTrue(((Map<?, ?>) outline.getAdapter().getItem(2)).get("title").toString().contains("Borrowing"));
		// Clicking outline row 2 sets the info activity's result. receiveResult passes it back to
		// the reader, which shows index 2.
		outline.performItemClick(null, 2, 0);
		shadowOf(reader).receiveResult(started, Activity.RESULT_FIRST_USER, shadowOf(info).getResultIntent());
		assertEquals(2, docView.getDisplayedViewIndex());
		// The static note list used by the page views drops to 16 as well.
		assertEquals(16, PellaToPageView.mBookNoteDataItem.size());
	}

	@Test
	public void leavingTheFirstOpenOfflineKeepsThePageAndReportsTheNotesFailed() throws Exception {
		// The intent is built while the server still runs, because the download needs it. Stopping
		// the server afterwards makes the reader's note request fail.
		Intent intent = bookIntent("3");
		server.stop();
		// The activity is not made visible and the test does not wait, so the document view does
		// not exist yet when the activity pauses.
		controller = Robolectric.buildActivity(PDFViewShowActivity.class, intent).create().start().resume();
		reader = controller.get();
		assertNull("the reader's resources are still unpacking", field(reader, "mDocView"));
		controller.pause();
		// Pausing before the view exists still stores the page from the intent, "3".
		assertEquals("3", new BookInfoDao(context).findOne("1", BookInfoDao.TYPE_BOOK).get("pageNum"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// -2 is the note state the reader sets after the failed request.
				return (Long) field(reader, "lBookNoteState") == -2;
			}
		});
	}

	@Test
	public void serverNotesAreDrawnOnTheirPage() throws Exception {
		open("1");
		assertEquals(17, PellaToPageView.mBookNoteDataItem.size());
		Bitmap withNotes = drawPage();
		// Clearing the static note list and redrawing gives a different bitmap, which shows the
		// notes change how the page is drawn.
		PellaToPageView.mBookNoteDataItem = null;
		Bitmap without = drawPage();
		assertFalse(withNotes.sameAs(without));
	}

	@Test
	public void brightnessChangesAndLeavingSynchronisesThePage() throws Exception {
		open("1");
		showMenu();
		click("layoutmenubottom", R.id.readviewmenuat_night);
		// Night mode sets the window brightness to 0.01.
		assertEquals(0.01f, reader.getWindow().getAttributes().screenBrightness, 0.0001f);
		// Two forward swipes go from page 1 to page 3. Pausing stores "3" locally right away,
		// while the server copy arrives later with result "0" and pageNum 3 as an Integer.
		swipe(400, 50);
		swipe(400, 50);
		controller.pause();
		assertEquals("3", new BookInfoDao(context).findOne("1", BookInfoDao.TYPE_BOOK).get("pageNum"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Map<String, Object> answer = HttpUtil.getMapData(context, "getUserRBSchedule.action", bookParam());
				return "0".equals(answer.get("result")) && Integer.valueOf(3).equals(((Map<?, ?>) answer.get("schedule")).get("pageNum"));
			}
		});
	}
}
