/*
 * Robolectric tests for the plain-text reader. A book is opened with intent extras whose
 * currentPage holds a character offset into the text, not a page number. Every check goes through
 * the TextReadCache that the reader's adapter holds: page first and last offsets, page text, and
 * font and colour fields. openBook uses the test server to borrow and download book 3 before
 * opening it, while openText writes its own UTF-8 file and needs no server. Helpers act through
 * views held in private fields; drag on the scan view turns pages, or counts as a tap when fromX
 * equals toX. Results are confirmed through the local DAOs, toasts and server actions.
 */
package com.zalratec.bookread.bookreadtxt.txtviewshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.BookMarkDao;
import com.pellato.data.dao.TxtSettingsDao;
import com.pellato.data.service.DownloadSelfResService;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.zalratec.AppTestCase;
import com.zalratec.bookread.bookreadtxt.txtinfoshow.BookReadinfoShow;
import com.zalratec.documentreader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class TxtReaderTest extends AppTestCase {
	private static final int CHAPTER_TWO = 1369; // offset of "§§第二章" in book 3
	private ActivityController<BookReadViewShow> controller;
	private BookReadViewShow reader;

	/**
	 * Body for server actions about book 3: borrowing it, and the tests' own reads of notes and
	 * reading position.
	 */
	private Map<String, Object> bookParam() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bookId", "3");
		return params;
	}

	/** Borrows book 3 again (its old loan has expired), downloads it and opens it at the offset. */
	private TextReadCache openBook(int offset) throws Exception {
		startServerAndLogin();
		// The action must answer result "0" before the download is attempted.
		assertEquals("0", HttpUtil.getMapData(context, "appBorrowBook.action", bookParam()).get("result"));
		downloadBook("3");
		Map<String, Object> book = new BookInfoDao(context).findOne("3", BookInfoDao.TYPE_BOOK);
		// The offset travels as a string in the currentPage extra, along with the key stored by
		// the download.
		return open(FileUtil.BOOK_PATH + "3.txt", book.get("key").toString(), String.valueOf(offset), "3", BookInfoDao.TYPE_BOOK);
	}

	private TextReadCache open(String path, String password, String currentPage, String bookId, int type) throws Exception {
		Intent intent = new Intent(context, BookReadViewShow.class).putExtra("filePath", path)
				.putExtra("password", password).putExtra("currentPage", currentPage).putExtra("bookId", bookId)
				.putExtra("bookName", "春江花月").putExtra("fileAuthor", "作者").putExtra("type", type);
		// The cache is read straight after setup. The tests expect the first page to be ready
		// without polling, unlike the outline and note loads.
		controller = Robolectric.buildActivity(BookReadViewShow.class, intent).setup();
		reader = controller.get();
		return cache();
	}

	/** Opens the user's own plain text as a downloaded self resource, with no server to reach. */
	private TextReadCache openText(String text) throws Exception {
		// Files written here go under SCHOOL_PATH and open as TYPE_SCHOOL with an empty password
		// and offset 0. aMissingFileClosesTheReader opens the same path without writing it.
		File file = new File(FileUtil.SCHOOL_PATH + "9.txt");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return open(file.getPath(), "", "0", "9", BookInfoDao.TYPE_SCHOOL);
	}

	private TextReadCache cache() throws Exception {
		// mTextReadCache is a field of the reader's adapter.
		return ((ScanViewAdapter) field(reader, "adapter")).mTextReadCache;
	}

	/**
	 * Runs down, move and up at y = 100 within 20 ms. drag(300, 50) turns forward, drag(50, 300)
	 * turns back, and equal x values act as a tap.
	 */
	private void drag(float fromX, float toX) {
		View scanview = reader.findViewById(R.id.scanview);
		long t = SystemClock.uptimeMillis();
		scanview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		scanview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 100, 0));
		scanview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private void click(String popupView, int id) throws Exception {
		((View) field(reader, popupView)).findViewById(id).performClick();
	}

	private boolean showing(String popup) throws Exception {
		return ((PopupWindow) field(reader, popup)).isShowing();
	}

	@Test
	public void opensAtTheSavedOffsetAndShowsPlainSelfResources() throws Exception {
		TextReadCache cache = openBook(CHAPTER_TWO);
		// The page starts at exactly the requested offset, and its text begins with the two-space
		// indent before the heading.
		assertEquals(CHAPTER_TWO, cache.GetCurPageFirstWordPos());
		assertTrue(cache.GetCurPageText().startsWith("  第二章 月下行舟"));

		// Runs the self-resource download for resource 2 with resType 2 directly. The test then
		// polls the local database until the resource is marked downloaded.
		Robolectric.buildIntentService(DownloadSelfResService.class,
				new Intent().putExtra("bookId", "2").putExtra("resType", 2)).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new BookInfoDao(context).getSelfResState("2") == BookInfoDao.BOOK_STATE_DOWNLOADED;
			}
		});
		// A downloaded self resource opens from SCHOOL_PATH with an empty password.
		cache = open(FileUtil.SCHOOL_PATH + "2.txt", "", "0", "2", BookInfoDao.TYPE_SCHOOL);
		assertTrue(cache.GetCurPageText().startsWith("读者须知"));
	}

	@Test
	public void dragsTurnPagesAndStopAtBothEnds() throws Exception {
		TextReadCache cache = openBook(0);
		// Turning back on the first page leaves offset 0.
		drag(50, 300);
		assertEquals(0, cache.GetCurPageFirstWordPos());
		drag(300, 50);
		int second = cache.GetCurPageFirstWordPos();
		assertTrue(second > 0);
		drag(300, 50);
		assertTrue(cache.GetCurPageFirstWordPos() > second);
		drag(50, 300);
		assertEquals(second, cache.GetCurPageFirstWordPos());
		// Turns forward until the page's last offset reaches the buffer length. The cap of 200
		// stops the loop if paging never gets there.
		for (int i = 0; i < 200 && cache.GetCurPageLastWordPos() < cache.GetBufLen(); i++)
			drag(300, 50);
		int last = cache.GetCurPageFirstWordPos();
		// At the end a further forward drag changes nothing, and the last page ends exactly at
		// GetBufLen.
		drag(300, 50);
		assertEquals(last, cache.GetCurPageFirstWordPos());
		assertEquals(cache.GetBufLen(), cache.GetCurPageLastWordPos());
	}

	@Test
	public void aTapShowsAndHidesTheBars() throws Exception {
		openBook(0);
		// The first tap shows both bars and the second hides both.
		drag(150, 150);
		assertTrue(showing("popupWindowTop") && showing("popupWindowBottom"));
		drag(150, 150);
		assertFalse(showing("popupWindowTop") || showing("popupWindowBottom"));
	}

	@Test
	public void theBookmarkButtonAddsAndRemovesTheBookmark() throws Exception {
		openBook(CHAPTER_TWO);
		BookMarkDao marks = new BookMarkDao(context);
		// The bookmark stores the page's first offset as pageNum and text from the page as
		// content. A second click deletes it, and find then returns null.
		click("layoutmenutop", R.id.iv_readviewbarbookmark);
		List<Map<String, Object>> added = marks.find("3");
		assertEquals(String.valueOf(CHAPTER_TWO), added.get(0).get("pageNum"));
		assertTrue(added.get(0).get("content").toString().contains("第二章 月下行舟"));
		click("layoutmenutop", R.id.iv_readviewbarbookmark);
		assertNull(marks.find("3"));
	}

	@Test
	public void searchMovesToNextAndPreviousMatches() throws Exception {
		final TextReadCache cache = openBook(0);
		click("layoutmenutop", R.id.iv_readviewbarsearch);
		EditText word = (EditText) field(reader, "SearchWordView");
		word.setText("明月");
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search popup appears once a match page is shown, and that page must contain the
		// word.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return showing("SearchWordPN");
			}
		});
		final int first = cache.GetCurPageFirstWordPos();
		String text = cache.GetCurPageText();
		assertTrue(text.contains("明月"));
		((PopupWindow) field(reader, "SearchWordPN")).getContentView().findViewById(R.id.iv_pdfviewsearnext).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cache.GetCurPageFirstWordPos() > first;
			}
		});
		((PopupWindow) field(reader, "SearchWordPN")).getContentView().findViewById(R.id.iv_pdfviewsearprev).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cache.GetCurPageFirstWordPos() <= first;
			}
		});
		assertTrue(cache.GetCurPageText().contains("明月"));

		click("layoutmenutop", R.id.iv_readviewbarsearch);
		// A word with no match ends with a toast, which the test polls for.
		word.setText("火箭");
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "查询结束,未查询到匹配关键字".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void textSettingsAreSavedRestoredAndModesSwitchColours() throws Exception {
		TextReadCache cache = openBook(0);
		// The font size before any change, used to check the 5-point step, for example 20 becomes
		// a stored "25".
		int size = (Integer) field(cache, "m_fontSize");
		click("menusettextAttributeView", R.id.tv_sizebig);
		click("menusettextAttributeView", R.id.iv_fontcolorfour);
		click("menusettextAttributeView", R.id.iv_composingbig);
		click("menusettextAttributeView", R.id.iv_backgroundtwo);
		Map<String, Object> saved = new TxtSettingsDao(context).getSettings();
		assertEquals(String.valueOf(size + 5), saved.get("fontSize"));
		// The colour is stored as the decimal string of a signed int. With FF in its top byte the
		// value is negative, so the string starts with "-".
		assertEquals(String.valueOf(0xFF2661CD), saved.get("color"));
		assertEquals("60", saved.get("style"));
		// Full teardown before reopening shows the settings come back from TxtSettingsDao, not
		// from state left in the activity.
		controller.pause().stop().destroy();

		// Reopening uses the key already stored by the first download, with no new borrow or
		// download.
		cache = open(FileUtil.BOOK_PATH + "3.txt", new BookInfoDao(context).findOne("3", BookInfoDao.TYPE_BOOK).get("key").toString(), "0", "3", BookInfoDao.TYPE_BOOK);
		assertEquals(size + 5, field(cache, "m_fontSize"));
		assertEquals(0xFF2661CD, field(cache, "m_textColor"));
		assertEquals(60, field(cache, "m_spaceDistance"));
		assertEquals(saved.get("background"), String.valueOf(field(cache, "m_backColor")));
		// The eye-protection and night buttons overwrite the cache's colours, and night mode is
		// stored as "2".
		click("menusettextBrightnessView", R.id.tv_eyescreen);
		assertEquals(0xEE66CD00, field(cache, "m_backColor"));
		click("menusettextBrightnessView", R.id.tv_nightmode);
		assertEquals(0xFF0D0D0D, field(cache, "m_backColor"));
		assertEquals(0x775E79A2, field(cache, "m_textColor"));
		assertEquals("2", new TxtSettingsDao(context).getSettings().get("mode"));
		SeekBar brightness = (SeekBar) ((View) field(reader, "menusettextBrightnessView")).findViewById(R.id.sk_brightnessseekBar);
		brightness.setProgress(100);
		// The listener is called directly with fromUser true, as a user's drag would call it.
		// Progress 100 gives a window brightness of 1.
		shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 100, true);
		assertEquals(1f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void aTextWithoutChaptersOrLastLineBreakPagesToItsEndAndOfflineHasNoCatalog() throws Exception {
		// Eighty numbered lines end in line breaks, and a final line "末行" has none. The text has
		// no chapter headings.
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 80; i++)
			text.append("第").append(i).append("行\n");
		final TextReadCache cache = openText(text.append("末行").toString());
		// At most 50 forward drags, stopping once the page reaches the buffer end. The last page
		// must end with the final line, which has no line break.
		for (int i = 0; i < 50 && cache.GetCurPageLastWordPos() < cache.GetBufLen(); i++)
			drag(300, 50);
		assertTrue(cache.GetCurPageText().endsWith("末行"));
		// The wait lasts until the chapter scan is done, the outline state is -1 and the note
		// request has left 0. Only then is the catalog result settled.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) field(cache, "bChapterData") && (Long) field(reader, "lOutLineState") == -1
						&& (Long) field(reader, "lBookNoteState") != 0;
			}
		});
		click("layoutmenubottom", R.id.readviewmenucatalog);
		assertEquals("文档无目录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMissingFileClosesTheReader() throws Exception {
		// The file is not written in this test, so opening fails, the reader finishes and the
		// failure toast is shown.
		open(FileUtil.SCHOOL_PATH + "9.txt", "", "0", "9", BookInfoDao.TYPE_SCHOOL);
		assertTrue(reader.isFinishing());
		assertEquals("文件打开失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCatalogJumpsListsBookmarksAndDeletesANote() throws Exception {
		final TextReadCache cache = openBook(0);
		// Adds a bookmark at offset 0, then waits until outline and notes both reach 1 so the info
		// screen gets full lists.
		click("layoutmenutop", R.id.iv_readviewbarbookmark);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Long) field(reader, "lOutLineState") == 1 && (Long) field(reader, "lBookNoteState") == 1;
			}
		});
		click("layoutmenubottom", R.id.readviewmenucatalog);
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
		BookReadinfoShow info = Robolectric.buildActivity(BookReadinfoShow.class, started).setup().get();

		AdapterView<?> marks = (AdapterView<?>) ((View) field(info, "ViewPDFbookmark")).findViewById(R.id.gv_PDFBookMarkList);
		assertEquals(1, marks.getAdapter().getCount());
		marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
		((View) field(info, "llyDelData")).performClick();
		assertNull(new BookMarkDao(context).find("3"));

		final AdapterView<?> notes = (AdapterView<?>) ((View) field(info, "ViewPDFbooknote")).findViewById(R.id.gv_PDFBookNoteList);
		// The server holds two notes for book 3. Deleting one leaves one in the list and one in
		// the server's uBNotes.
		assertEquals(2, notes.getAdapter().getCount());
		notes.getOnItemLongClickListener().onItemLongClick(notes, null, 0, 0);
		((View) field(info, "llyDelData")).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notes.getAdapter().getCount() == 1;
			}
		});
		assertEquals(1, ((List<?>) HttpUtil.getMapData(context, "getUserBookNoteDetails.action", bookParam()).get("uBNotes")).size());

		AdapterView<?> outline = (AdapterView<?>) ((View) field(info, "ViewPDFoutline")).findViewById(R.id.gv_PDFBookNoteList);
		// Finds the outline row whose title holds the chapter-two heading. The loop has no bound,
		// so the outline must contain that row.
		int chapterTwo = 0;
		while (!((Map<?, ?>) outline.getAdapter().getItem(chapterTwo)).get("title").toString().contains("第二章"))
			chapterTwo++;
		outline.performItemClick(null, chapterTwo, 0);
		// Choosing a row finishes the info screen. Its result, passed back to the reader, moves
		// the cache to CHAPTER_TWO.
		assertTrue(info.isFinishing());
		shadowOf(reader).receiveResult(started, Activity.RESULT_FIRST_USER, shadowOf(info).getResultIntent());
		assertEquals(CHAPTER_TWO, cache.GetCurPageFirstWordPos());
	}

	@Test
	public void leavingSavesAndSynchronisesThePosition() throws Exception {
		final TextReadCache cache = openBook(CHAPTER_TWO);
		// One forward drag from chapter two. Pausing stores the new first offset locally as a
		// string right away, and the server later reports it as an Integer pageNum.
		drag(300, 50);
		final int position = cache.GetCurPageFirstWordPos();
		controller.pause();
		assertEquals(String.valueOf(position), new BookInfoDao(context).findOne("3", BookInfoDao.TYPE_BOOK).get("pageNum"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Map<String, Object> answer = HttpUtil.getMapData(context, "getUserRBSchedule.action", bookParam());
				return "0".equals(answer.get("result"))
						&& Integer.valueOf(position).equals(((Map<?, ?>) answer.get("schedule")).get("pageNum"));
			}
		});
	}
}
