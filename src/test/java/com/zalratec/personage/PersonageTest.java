/*
 * Drives the personal tab's web page and the pages reached from it: the comment square and mail
 * icon, collections, borrowing with downloads, and book notes with paging and deletion. Traffic
 * runs both ways. The app pushes data into the WebView by loading javascript: URLs, which are
 * checked through lastLoaded, and the page calls Java bridge methods, which fromPage runs on a
 * separate thread the way a WebView does. Each test first logs in to a local server. Pages of data
 * are fetched through getMore, and the server's state is read back through ask, which fails the
 * test on any result other than "0".
 */
package com.zalratec.personage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellato.data.service.DownloadService;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.LoginUtil;
import com.zalratec.DataListTestCase;
import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.documentreader.R;
import com.zalratec.personage.personagecollect.PersonageCollect;
import com.zalratec.personage.personagemain.PerSonageFragement;
import com.zalratec.personage.personagemessage.PersonageMessage;
import com.zalratec.personage.personagemessage.PersonageMessageDetailsInfo;
import com.zalratec.personage.personagenotebook.PersonageNoteBook;
import com.zalratec.personage.personagenotebook.PersonageNoteBookDetails;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.zalratec.ui.YcanGridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PersonageTest extends DataListTestCase {
	/**
	 * The asset folder holding the HTML pages. The collection list and the notes list share one
	 * page from it.
	 */
	private static final String PAGES = "file:///android_asset/pages/";

	/** Logs in and opens the app on the personal tab, as the launcher does after a login there. */
	private PerSonageFragement openPersonage() throws Exception {
		startServerAndLogin();
		openMain(R.id.radioPersonage);
		layout();
		return (PerSonageFragement) top();
	}

	private static void waitForScript(final Fragment page, final String script) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Passes only while this exact script is the last one loaded into the page. A
				// later script hides an earlier one.
				return script.equals(lastLoaded(page));
			}
		});
	}

	private static List<String> column(List<Map<String, Object>> items, String key) {
		List<String> values = new ArrayList<String>();
		for (Map<String, Object> item : items)
			values.add(String.valueOf(item.get(key)));
		return values;
	}

	/** A bridge method the page calls; it runs on the WebView's own thread, not the main one. */
	private static void fromPage(Runnable call) throws Exception {
		Thread bridge = new Thread(call, "JavaBridge");
		bridge.start();
		// Joining the thread makes the bridge call finish before the test goes on. The layout pass
		// then runs whatever the call posted to the main thread.
		bridge.join();
		layout();
	}

	/** The page's tap on a book: the book's details come up over the page, and back returns to it. */
	private void openDetailsAndBack(DocumentReadDataListFragment page, String bookId, String bookName) throws Exception {
		page.openBook(bookId);
		layout();
		BookCityBookDetails details = (BookCityBookDetails) top();
		// The details page receives the book id through its arguments under "BookId".
		assertEquals(bookId, details.getArguments().getString("BookId"));
		waitForText(details, R.id.bookDetailsBookName, bookName);
		back();
		// Going back returns to the same page instance.
		assertSame(page, top());
	}

	/** Waits until the app's worker threads ended and their results reached the screen. */
	private static void settle() throws Exception {
		waitForWorkerThreads();
		layout();
	}

	private Map<String, Object> ask(String action, Object... params) {
		Map<String, Object> form = new HashMap<String, Object>();
		// The parameters come as pairs of key and value. For example, "bookId", "1", "page", 1
		// builds the form {bookId="1", page=1}. An odd count of parameters throws when the last
		// key has no value.
		for (int i = 0; i < params.length; i += 2)
			form.put((String) params[i], params[i + 1]);
		Map<String, Object> answer = HttpUtil.getMapData(context, action, form);
		// Any failed call fails the test right here, so callers can read the answer without
		// checking it.
		assertEquals("0", answer.get("result"));
		return answer;
	}

	@SuppressWarnings("unchecked")
	private List<String> collectedOnServer() {
		// The ids of the user's collected books, in the server's order.
		return column((List<Map<String, Object>>) ask("getUserCollectionBook.action").get("userCollectionBook"), "id");
	}

	@Test
	public void thePersonalPageShowsTheUserTheCommentSquareAndNewMail() throws Exception {
		PerSonageFragement personage = openPersonage();
		// The header script carries the display name, two counts and the avatar URL on the test
		// server.
		String header = "javascript:loadHeaderData('读者',19,1,'" + baseUrl() + "images/user1.png')";
		waitForScript(personage, header);
		// Asking for the user info again loads the same script, so a refresh changes nothing.
		personage.getUserInfo();
		layout();
		assertEquals(header, lastLoaded(personage));

		List<Map<String, Object>> square = getMore(personage, 1);
		// The square lists the comments from id 5 down to id 1. The collection and borrow flags
		// are those of the logged-in user.
		assertEquals(Arrays.asList("5", "4", "3", "2", "1"), column(square, "id"));
		assertEquals(Arrays.asList("2", "4", "3", "1", "1"), column(square, "bookId"));
		assertEquals(Arrays.asList("老师", "读者", "老师", "老师", "读者"), column(square, "userName"));
		assertEquals("手册的配图再多一些就好了。", square.get(0).get("content"));
		assertEquals(Arrays.asList("1", "0", "0", "0", "0"), column(square, "isCollection"));
		assertEquals(Arrays.asList("0", "1", "0", "1", "1"), column(square, "isBorrow"));

		settle();
		assertEquals(R.drawable.emailnew, background(personage.getView().findViewById(R.id.Iv_email)));
		// Reading every message marks them read; the page made anew on return shows no new mail.
		personage.getView().findViewById(R.id.Iv_email).performClick();
		layout();
		for (int i = 0; i < 3; i++) {
			// The list is looked up again on each pass because going back may have rebuilt it.
			YcanGridView messages = (YcanGridView) ((PersonageMessage) top()).getView().findViewById(R.id.gv_PersonageMessageList);
			assertEquals(3, messages.getChildCount());
			messages.performItemClick(messages.getChildAt(i), i, i);
			layout();
			PersonageMessageDetailsInfo message = (PersonageMessageDetailsInfo) top();
			if (i == 0) {
				waitForText(message, R.id.MessageDetailConent, "      本周六晚间系统维护两小时，期间暂停借阅。");
				assertEquals("系统维护公告", text(message, R.id.MessageDetailTitle));
			}
			// Settling before going back lets the work of marking the message read finish first.
			settle();
			back();
		}
		assertTrue(top() instanceof PersonageMessage);
		back();
		// The personal page is a new instance at this point, so it is fetched again and waited on
		// afresh.
		personage = (PerSonageFragement) top();
		waitForScript(personage, header);
		settle();
		assertEquals(R.drawable.email, background(personage.getView().findViewById(R.id.Iv_email)));
	}

	@Test
	public void fromTheCommentSquareBooksOpenAreCollectedAndBorrowed() throws Exception {
		final PerSonageFragement personage = openPersonage();
		openDetailsAndBack(personage, "4", "山水笔记");

		fromPage(new Runnable() {
			public void run() {
				// The second argument is the current state. "0" means not collected, so this call
				// collects book 1, and the page is told to show it as collected.
				personage.collectionBook("1", "0");
			}
		});
		assertEquals("javascript:setCollectionTxt('1','已收藏')", lastLoaded(personage));
		assertEquals(Arrays.asList("2", "1"), collectedOnServer());
		fromPage(new Runnable() {
			public void run() {
				// Book 2 was collected, with state "1", so this call removes it from the
				// collection.
				personage.collectionBook("2", "1");
			}
		});
		assertEquals("javascript:setCollectionTxt('2','收藏')", lastLoaded(personage));
		assertEquals(Arrays.asList("1"), collectedOnServer());

		// Every copy of book 2 is out on loan, so borrowing is refused with a toast.
		borrow(personage, "2");
		assertEquals("本书已经全部借出,请过几天再来借阅", ShadowToast.getTextOfLatestToast());

		borrow(personage, "3");
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:setBorrowTxt('3','下载中')", lastLoaded(personage));
		// The borrow starts a download service for book 3 with resType 0, and the page's button
		// text changes to downloading.
		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("3", download.getStringExtra("bookId"));
		assertEquals(0, download.getIntExtra("resType", -1));
		// Once the download has finished, the page's button for the book turns to open.
		downloadBook("3");
		waitForScript(personage, "javascript:setBorrowTxt('3','打开')");

		// With book 3 now borrowed, the user is over the borrowing limit, so book 2 is refused for
		// that reason instead.
		borrow(personage, "2");
		assertEquals("您已经超过借书限额，请您先还书后再来借阅", ShadowToast.getTextOfLatestToast());

		// Borrowed before: with no copy on the device it downloads again, with one it opens it.
		ShadowToast.reset();
		borrow(personage, "1");
		assertTrue(ShadowToast.showedToast("借阅过这本书,但文件不存在,重新下载"));
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		assertEquals("1", shadowOf(main).getNextStartedService().getStringExtra("bookId"));
		// A repeated download starts no activity. The reader opens only when a copy is already on
		// the device, as for book 3 below.
		assertNull(shadowOf(main).getNextStartedActivity());
		borrow(personage, "3");
		assertReadsBook3(shadowOf(main).getNextStartedActivity());
		assertNull(shadowOf(main).getNextStartedService());
	}

	private static void borrow(final PerSonageFragement personage, final String bookId) throws Exception {
		fromPage(new Runnable() {
			public void run() {
				// Every call here passes "0" as the second argument.
				personage.borrowBook(bookId, "0");
			}
		});
	}

	@Test
	public void myCollectionsListTheCollectedBooksUncollectAndOpenThem() throws Exception {
		final PerSonageFragement personage = openPersonage();
		// Collecting book 1 as well gives the collection two books before the list is opened.
		fromPage(new Runnable() {
			public void run() {
				personage.collectionBook("1", "0");
			}
		});
		personage.showCollections();
		layout();
		final PersonageCollect collect = (PersonageCollect) top();
		assertEquals("我的收藏", text(collect, R.id.tv_personageNoteBookandCollecttip));
		assertEquals(PAGES + "noteandcollectbooklist.html", shadowOf(webView(collect)).getLastLoadedUrl());
		// The shared list page is told what it shows by type: 0 for collections, 1 for notes.
		assertEquals(0, type(collect));
		List<Map<String, Object>> books = getMore(collect, 1);
		assertEquals(Arrays.asList("2", "1"), column(books, "id"));
		assertEquals(Arrays.asList("Second Manual", "Sample Guide"), column(books, "bookName"));

		openDetailsAndBack(collect, "1", "Sample Guide");

		fromPage(new Runnable() {
			public void run() {
				// Removing book 2 from inside the collection list answers with a toast and a
				// script that removes it from the page. A fresh first page then also holds only
				// book 1.
				collect.collectionBook("2", "1");
			}
		});
		assertEquals("文件取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:collectBookResult('2')", lastLoaded(collect));
		assertEquals(Arrays.asList("1"), collectedOnServer());
		assertEquals(Arrays.asList("1"), column(getMore(collect, 1), "id"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void myNotesListTheBooksAndTheirNotesPageByPageAndDeleteThem() throws Exception {
		PerSonageFragement personage = openPersonage();
		personage.showNotes();
		layout();
		PersonageNoteBook notes = (PersonageNoteBook) top();
		assertEquals("我的笔记", text(notes, R.id.tv_personageNoteBookandCollecttip));
		assertEquals(PAGES + "noteandcollectbooklist.html", shadowOf(webView(notes)).getLastLoadedUrl());
		assertEquals(1, type(notes));
		List<Map<String, Object>> books = getMore(notes, 1);
		// Book 1 has 17 notes and book 3 has 2.
		assertEquals(Arrays.asList("1", "3"), column(books, "id"));
		assertEquals(Arrays.asList("17", "2"), column(books, "noteCount"));

		notes.openBook("1");
		layout();
		final PersonageNoteBookDetails details = (PersonageNoteBookDetails) top();
		assertEquals("1", details.getArguments().getString("BookId"));
		waitForText(details, R.id.bookNoteDetailsCount, "共17条笔记");
		settle();
		assertEquals("Sample Guide", text(details, R.id.bookNoteNameDetails));
		assertEquals("王明", text(details, R.id.bookNoteAuthorDetails));
		assertEquals("东方出版社", text(details, R.id.bookNotePublisherDetails));
		final YcanGridView rows = (YcanGridView) details.getView().findViewById(R.id.gv_PersonageNoteBookDetailsList);
		// The first page holds 15 notes, which leaves 2 of book 1's 17 for the next page.
		assertEquals(15, rows.getChildCount());

		// A swipe to the bottom of the notes brings the rest of them.
		swipeToBottom((ScrollView) details.getView().findViewById(R.id.personageNoteBookDetailsScroll));
		waitForRows(rows, 17);
		assertEquals("2024-05-18 10:17:00", ((TextView) rows.getChildAt(16).findViewById(R.id.bookNoteDetailTime)).getText().toString());

		// One note (the third row, note 3): its row's delete icon, then the popup's OK.
		rows.getChildAt(2).findViewById(R.id.bookNoteDetailDel).performClick();
		PopupWindow confirm = shadowOf(context).getLatestPopupWindow();
		assertTrue(confirm.isShowing());
		confirm.getContentView().findViewById(R.id.btn_delok).performClick();
		// The count text changes once the server has confirmed the deletion.
		waitForText(details, R.id.bookNoteDetailsCount, "共16条笔记");
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isShowing());
		layout();
		assertEquals(16, rows.getChildCount());
		List<String> left = noteIdsOnServer("1");
		assertEquals(16, left.size());
		assertFalse(left.contains("3"));

		// All notes of the book: the delete-all icon, then the popup's clear.
		details.getView().findViewById(R.id.bookNoteDetailsDeleteAll).performClick();
		PopupWindow clear = shadowOf(context).getLatestPopupWindow();
		assertTrue(clear.isShowing());
		clear.getContentView().findViewById(R.id.Tv_personagenotebookdelallclear).performClick();
		waitForText(details, R.id.bookNoteDetailsCount, "共0条笔记");
		assertEquals("删除全部成功", ShadowToast.getTextOfLatestToast());
		layout();
		assertEquals(0, rows.getChildCount());
		assertEquals(Collections.emptyList(), noteIdsOnServer("1"));
		// Only book 3 still has notes, so the user's note list now holds that book alone.
		assertEquals(Arrays.asList("3"), column((List<Map<String, Object>>) ask("getUserBookNote.action").get("userBookNote"), "id"));
	}

	@Test
	public void liftsAtTheBottomBeforeTheNextNotesArriveBringThePagesInTurn() throws Exception {
		// The teacher's notes on book 2 fill three pages.
		startServer("teacher", "abc123");
		assertEquals(1, LoginUtil.login(context));
		openMain(R.id.radioPersonage);
		layout();
		((PerSonageFragement) top()).showNotes();
		layout();
		((PersonageNoteBook) top()).openBook("2");
		layout();
		PersonageNoteBookDetails details = (PersonageNoteBookDetails) top();
		// 31 notes at 15 per page fill three pages: 15, 15 and 1.
		waitForText(details, R.id.bookNoteDetailsCount, "共31条笔记");
		settle();
		YcanGridView rows = (YcanGridView) details.getView().findViewById(R.id.gv_PersonageNoteBookDetailsList);
		assertEquals(15, rows.getChildCount());
		ScrollView scroll = (ScrollView) details.getView().findViewById(R.id.personageNoteBookDetailsScroll);
		synchronized (server) { // a slow server: the finger lifts again before the next notes arrive
			swipeToBottom(scroll);
			// The first swipe's request blocks on the server's lock. The second swipe, made while
			// that request is pending, must still issue its own request, which makes two blocked
			// threads. Once the lock is released, both pages arrive and the list reaches all 31
			// rows.
			waitForBlockedThreads(1);
			swipeToBottom(scroll);
			waitForBlockedThreads(2);
		}
		waitForRows(rows, 31);
	}

	private static void waitForRows(final YcanGridView rows, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Layout runs on every poll so that newly bound rows become children, and the
				// child count is what the wait tests.
				layout();
				return rows.getChildCount() == count;
			}
		});
		// Settling afterwards lets any work still running after the rows appear finish before the
		// caller asserts.
		settle();
	}

	/** A finger drags the list up past its end and lifts there. */
	private static void swipeToBottom(ScrollView scroll) {
		// Scrolling by the full height of the content moves past the end, whatever the length of
		// the list.
		int distance = scroll.getChildAt(0).getMeasuredHeight();
		long now = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// A short first move of 20 pixels makes the ScrollView take the gesture as a drag. The
		// long move that follows reaches the end, and the lift comes at that same spot.
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 280, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 280 - distance, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 100, 280 - distance, 0));
	}

	@SuppressWarnings("unchecked")
	private List<String> noteIdsOnServer(String bookId) {
		// A page size of 100 is enough for all of book 1's 17 notes, so one request returns every
		// remaining id.
		Map<String, Object> answer = ask("getUserBookNoteDetails.action", "bookId", bookId, "page", 1, "pageSize", 100);
		return column((List<Map<String, Object>>) answer.get("uBNotes"), "id");
	}
}
