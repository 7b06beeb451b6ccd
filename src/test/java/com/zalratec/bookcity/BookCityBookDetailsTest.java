/*
 * Tests of the book city's search screen and book details screen, run against the local library
 * server that each test starts and logs in to first. The helpers open the city on the main page,
 * reach a list screen, and call the list's own row-tap method to open a screen. The shown helper
 * then waits for a book's details to finish loading: the comment grid must be filled and every
 * avatar downloaded. After that the details' labels, counters, toasts and sub-screens are checked,
 * along with the services and activities the details start.
 */
package com.zalratec.bookcity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadService;
import com.pellato.data.util.AESEncryptUtil;
import com.pellato.data.util.DBOpenHelper;
import com.pellato.data.util.FileUtil;
import com.zalratec.DataListTestCase;
import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetailsComment;
import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetailsOutLine;
import com.zalratec.bookcity.bookcitybook.bookcitybooksearch.BookCitySearch;
import com.zalratec.bookcity.bookcitymain.BookCityFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediadetails.BookCityMediaDetails;
import com.zalratec.bookcity.bookcityselfres.bookcityselfresdetails.BookCitySelfResDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.zalratec.ui.SegmentView;
import com.zalratec.ui.YcanGridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BookCityBookDetailsTest extends DataListTestCase {
	/**
	 * Prefix of the list pages: a list's lastLoaded equals this plus the HTML page's name until a
	 * script call replaces it.
	 */
	private static final String PAGES = "file:///android_asset/pages/";

	/** Opens the main page on the book city tab, as the launcher does, and lays it out. */
	private BookCityFragment openCity() {
		openMain(R.id.radioBookCity);
		layout();
		// top() idles the main looper before reading R.id.content, so the cast sees the fragment
		// the tab's commit put there.
		return (BookCityFragment) top();
	}

	/** Taps the search icon of the book city. */
	private BookCitySearch openSearch(BookCityFragment city) {
		// layout runs the fragment commit the click posts, so top() returns the search screen
		// rather than the city.
		city.getView().findViewById(R.id.bookcity_search).performClick();
		layout();
		return (BookCitySearch) top();
	}

	private static EditText word(BookCitySearch search) {
		return (EditText) search.getView().findViewById(R.id.editSearWord);
	}

	/** The page's tap on a row. */
	private <T extends Fragment> T open(DocumentReadDataListFragment list, String id, Class<T> screen) {
		// openBook is what the list's WebView page calls for a row tap; calling it directly does
		// what the page's tap would.
		list.openBook(id);
		layout();
		// The cast throws if the tap opened another kind of screen, so a wrong screen fails here
		// rather than at a later lookup.
		return screen.cast(top());
	}

	/** The book tab's recommend list. */
	private static DocumentReadDataListFragment recommend(BookCityFragment city) throws Exception {
		// field walks up the superclasses, so private fields a base class declares are found too;
		// the recommend list is read from the city's book tab.
		return (DocumentReadDataListFragment) field(field(city, "mBookCityBook"), "mBookCityBookRecommend");
	}

	/** Opens a book's details from the book tab's recommend list, as a tap on its row does. */
	private BookCityBookDetails details(BookCityFragment city, String bookId) throws Exception {
		return shown(open(recommend(city), bookId, BookCityBookDetails.class), bookId);
	}

	/** Waits until the book's details show the first comments with their writers' avatars, the last step of their loading. */
	private static BookCityBookDetails shown(final BookCityBookDetails details, String bookId) throws Exception {
		// The arguments are checked before waiting, so a wrong book fails at once instead of after
		// waitUntil's 400 rounds of 25 ms (at least ten seconds).
		assertEquals(bookId, details.getArguments().getString("BookId"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				// layout runs on each round, so rows are created as the adapter fills and images
				// already set are seen.
				return avatarsShown((YcanGridView) details.getView().findViewById(R.id.gv_BookDetailsCommentList));
			}
		});
		// The loading view must be hidden once the comments are shown.
		assertEquals(View.GONE, details.getView().findViewById(R.id.lly_initview).getVisibility());
		return details;
	}

	/** The grid shows all its comments, each with the writer's downloaded avatar instead of the default one. */
	private static boolean avatarsShown(YcanGridView comments) {
		// False while there is no adapter, it is empty, or not every item has a row yet; without
		// the count check, a grid with 1 of 2 rows laid out would pass the avatar loop early.
		if (comments.getAdapter() == null || comments.getAdapter().getCount() == 0 || comments.getChildCount() != comments.getAdapter().getCount())
			return false;
		for (int i = 0; i < comments.getChildCount(); i++) {
			ImageView avatar = (ImageView) comments.getChildAt(i).findViewById(R.id.BookDetailsCommentUserportrait);
			// A drawable still built from the default avatar resource means that comment's image
			// has not arrived.
			if (shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.commentpersonal)
				return false;
		}
		return true;
	}

	/**
	 * Reads one text per direct child row, in order; each row must hold a TextView with the id,
	 * and a ListView has children only for rows it laid out.
	 */
	private static List<String> column(ViewGroup rows, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++)
			texts.add(text(rows.getChildAt(i).findViewById(id)));
		return texts;
	}

	@Test
	public void searchSuggestsWhileTypingListsHitsAndOpensTheirDetails() throws Exception {
		startServerAndLogin();
		BookCityFragment city = openCity();

		BookCitySearch search = openSearch(city);
		// Typing alone loads the suggestion list: the selfreslist page with type 1 on the book
		// segment.
		word(search).setText("S");
		assertEquals(PAGES + "selfreslist.html", lastLoaded(search));
		assertEquals(1, type(search));
		assertEquals(Arrays.asList("1", "2"), firstIds(search));
		// The keyboard's search action switches the same fragment to the booklist page with type 0
		// for the same word.
		word(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(PAGES + "booklist.html", lastLoaded(search));
		assertEquals(0, type(search));
		assertEquals(Arrays.asList("1", "2"), firstIds(search));
		BookCityBookDetails book = shown(open(search, "2", BookCityBookDetails.class), "2");
		assertEquals("Second Manual", text(book, R.id.bookDetailsBookName));
		back();
		// Cancel leaves the search; assertSame shows the city fragment itself is back, not a new
		// one.
		search.getView().findViewById(R.id.tvSearCancel).performClick();
		layout();
		assertSame(city, top());

		SegmentView segments = (SegmentView) city.getView().findViewById(R.id.bookcity_title);
		// Selecting the media segment before opening search changes which type the search uses and
		// which details a row opens.
		segments.getChildAt(1).performClick();
		search = openSearch(city);
		word(search).setText("山");
		assertEquals(Arrays.asList("2"), firstIds(search));
		// getSearchKeyWord fills the box with the given word and runs the search, giving the
		// booklist page with type 2.
		search.getSearchKeyWord("山河故事");
		layout();
		assertEquals("山河故事", word(search).getText().toString());
		assertEquals(PAGES + "booklist.html", lastLoaded(search));
		assertEquals(2, type(search));
		assertEquals(Arrays.asList("2"), firstIds(search));
		BookCityMediaDetails media = open(search, "2", BookCityMediaDetails.class);
		assertEquals("2", media.getArguments().getString("mediaId"));
		waitForText(media, R.id.mediaDetailsName, "山河故事");
		back();
		// Two backs: the first leaves the media details, the second the search.
		back();

		segments.getChildAt(2).performClick();
		search = openSearch(city);
		// On the third segment a full search still uses the selfreslist page, now with type 0, and
		// a row opens self-resource details.
		word(search).setText("须知");
		word(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(PAGES + "selfreslist.html", lastLoaded(search));
		assertEquals(0, type(search));
		assertEquals(Arrays.asList("2"), firstIds(search));
		BookCitySelfResDetails self = open(search, "2", BookCitySelfResDetails.class);
		assertEquals("2", self.getArguments().getString("selfresId"));
		waitForText(self, R.id.selfresDetailsName, "读者须知");
	}

	@Test
	public void borrowingGivesTheServersAnswerDownloadsAndThenOpensTheBook() throws Exception {
		startServerAndLogin();
		BookCityFragment city = openCity();

		BookCityBookDetails details = details(city, "2");
		assertEquals("借阅", text(details, R.id.bookDetailsBorDoTv));
		// On the server book 2 cannot be borrowed: only a toast comes and the label does not
		// change.
		details.getView().findViewById(R.id.llbookDetailsBorDo).performClick();
		waitForToast("本书已经全部借出，请过几天再来借阅！");
		back();

		details = details(city, "3");
		assertEquals("借阅", text(details, R.id.bookDetailsBorDoTv));
		details.getView().findViewById(R.id.llbookDetailsBorDo).performClick();
		waitForToast("开始下载");
		// Borrowing book 3 switches the label and queues a DownloadService start; Robolectric only
		// records the service here.
		assertEquals("下载中", text(details, R.id.bookDetailsBorDoTv));
		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("3", download.getStringExtra("bookId"));
		assertEquals(0, download.getIntExtra("resType", -1));
		back();

		details = details(city, "2");
		details.getView().findViewById(R.id.llbookDetailsBorDo).performClick();
		// The same tap on book 2 now gets the loan-limit answer, as book 3 was borrowed before.
		waitForToast("您已经超过借书限额，请您先还书后再来借阅");
		back();

		// Book 3's download ends while book 1's details are open: book 1 is still to be borrowed.
		details = details(city, "1");
		assertEquals("借阅", text(details, R.id.bookDetailsBorDoTv));
		// downloadBook runs the service for book 3 itself and waits for its stored state; book 1's
		// open details must keep their label.
		downloadBook("3");
		layout();
		assertEquals("借阅", text(details, R.id.bookDetailsBorDoTv));
		// Book 1 has no row in the local book table yet.
		assertNull(new BookInfoDao(context).findOne("1"));
		// Clears the toasts, so the wait below cannot match the earlier download toast from book
		// 3.
		ShadowToast.reset();
		details.getView().findViewById(R.id.llbookDetailsBorDo).performClick();
		waitForToast("开始下载");
		assertEquals("1", shadowOf(main).getNextStartedService().getStringExtra("bookId"));
		// Borrowing only starts the download; no reader is opened yet.
		assertNull(shadowOf(main).getNextStartedActivity());
		downloadBook("1");
		layout();
		// The label switches to open while these details stay shown, once book 1's download ends.
		assertEquals("打开", text(details, R.id.bookDetailsBorDoTv));
		back();

		details = details(city, "3");
		assertEquals("打开", text(details, R.id.bookDetailsBorDoTv));
		details.getView().findViewById(R.id.llbookDetailsBorDo).performClick();
		// The start may come after a delay; peek polls without taking it, so the get below still
		// finds it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		assertReadsBook3(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void detailsShowTheBookAndCollectRecommendCommentsAndOutline() throws Exception {
		startServerAndLogin();
		final BookCityBookDetails details = details(openCity(), "1");
		assertEquals("Sample Guide", text(details, R.id.bookDetailsBookName));
		// The page opens at its top, though the comments below do not fit.
		assertEquals(0, scrolled(details.getView().findViewById(R.id.bookDetailsBookName)));
		assertEquals("王明", text(details, R.id.bookDetailsBookAuthor));
		assertEquals("东方出版社", text(details, R.id.bookDetailsBookPub));
		assertEquals("2023-03-01", text(details, R.id.bookDetailsBookPubData));
		assertEquals("一本介绍电子书阅读器用法的小册子。", text(details, R.id.bookDetailsThoughts));
		assertEquals("指南 入门", text(details, R.id.bookDetailsMark));
		// Borrow count shown from the server's data, before any action in this test.
		assertEquals("2", text(details, R.id.DetailsUseInfoCountBorTv));
		assertEquals("全部2条评论...", text(details, R.id.Btn_MoreComment));
		assertEquals("2", text(details, R.id.bookDetailsCommentsCout));
		YcanGridView first = (YcanGridView) details.getView().findViewById(R.id.gv_BookDetailsCommentList);
		assertEquals(Arrays.asList("老师", "读者"), column(first, R.id.BookDetailsuserName));
		assertEquals(Arrays.asList("第三页关于借阅的内容很实用。", "这本指南写得很清楚，适合入门。"), column(first, R.id.BookDetailsCommentcontent));
		// The cover is the book's picture from the server (24 x 32), scaled to the placeholder's size.
		ImageView cover = (ImageView) details.getView().findViewById(R.id.bookDetailsthumbnail);
		// The placeholder cover must have been replaced by the downloaded picture.
		assertNotEquals(R.drawable.pdfdefault, shadowOf(cover.getDrawable()).getCreatedFromResId());
		// Robolectric's bitmap shadow describes how the bitmap was made, which carries its size.
		String source = shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getDescription();
		assertTrue(source, source.contains("width 24 and height 32"));

		assertEquals("收藏", text(details, R.id.bookDetailsColDoTv));
		assertEquals("0", text(details, R.id.DetailsUseInfoCountColTv));
		// Collecting raises the count from 0 to 1 and changes the label.
		details.getView().findViewById(R.id.llbookDetailsColDo).performClick();
		waitForToast("收藏成功");
		assertEquals("已收藏", text(details, R.id.bookDetailsColDoTv));
		assertEquals("1", text(details, R.id.DetailsUseInfoCountColTv));
		details.getView().findViewById(R.id.llbookDetailsColDo).performClick();
		// The second tap gives an already-collected toast at once, with no wait, and the counts
		// stay.
		assertEquals("该书已收藏", ShadowToast.getTextOfLatestToast());

		assertEquals("推荐", text(details, R.id.bookDetailsRecDoTv));
		assertEquals("1", text(details, R.id.DetailsUseInfoCountRecTv));
		// Recommending raises the count from 1 to 2.
		details.getView().findViewById(R.id.llbookDetailsRecDo).performClick();
		waitForToast("推荐成功");
		assertEquals("已推荐", text(details, R.id.bookDetailsRecDoTv));
		assertEquals("2", text(details, R.id.DetailsUseInfoCountRecTv));

		// All comments open in the details' own bookdetailsframe container, not in R.id.content.
		details.getView().findViewById(R.id.Btn_MoreComment).performClick();
		layout();
		Fragment all = main.getSupportFragmentManager().findFragmentById(R.id.bookdetailsframe);
		assertTrue(all instanceof BookCityBookDetailsComment);
		assertEquals("2", text(all, R.id.bookDetailsCommentsCount));
		assertEquals(Arrays.asList("老师", "读者"), column((ViewGroup) all.getView().findViewById(R.id.gv_BookDetailsCommentsList), R.id.BookDetailsuserName));
		back();
		// Back removes that sub-screen before leaving the details.
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.bookdetailsframe));

		details.getView().findViewById(R.id.Btn_ScanOutLine).performClick();
		layout();
		final Fragment outline = main.getSupportFragmentManager().findFragmentById(R.id.bookdetailsframe);
		assertTrue(outline instanceof BookCityBookDetailsOutLine);
		final ListView toc = (ListView) outline.getView().findViewById(R.id.bookcitybookdetailsoutlinelist);
		// The outline's rows come later than the screen, so the test waits until the list has laid
		// out rows.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				return toc.getChildCount() > 0;
			}
		});
		assertEquals(5, toc.getAdapter().getCount());
		assertEquals(Arrays.asList("1 Introduction", "1.1 Getting Started", "2 Borrowing", "3 Notes", "3.1 When a Loan Ends"),
				column(toc, R.id.outlinetitle));
		// Each of the 5 entries, sub-entries included, shows its page number.
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), column(toc, R.id.outlinepagenum));
	}

	@Test
	public void detailsTappedOrLeftBeforeTheyHaveLoadedStandOrLeaveTheCityAsItIs() throws Exception {
		startServerAndLogin();
		BookCityFragment city = openCity();
		BookCityBookDetails details = open(recommend(city), "1", BookCityBookDetails.class);
		// All comments, tapped before they have come, open nothing.
		tap(details.getView().findViewById(R.id.Btn_MoreComment));
		// Tapped while the comments are still loading, the button opens nothing.
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.bookdetailsframe));
		shown(details, "1");
		back();

		// With the network down, details left before they fail to load leave the city as it is.
		server.stop();
		// Pending transactions run at once and back follows before any worker ends, so the failed
		// load comes after the details were left.
		recommend(city).PageItemGoto("1");
		main.getSupportFragmentManager().executePendingTransactions();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.getSupportFragmentManager().executePendingTransactions();
		// Lets the failing request end before checking that the city is on top.
		waitForWorkerThreads();
		layout();
		assertSame(city, top());
	}

	@Test
	public void anExpiredBookIsRemovedFromTheDeviceWhenItsDetailsOpen() throws Exception {
		startServerAndLogin();
		downloadBook("1");
		Map<String, Object> book = new BookInfoDao(context).findOne("1");
		// The stored file is ROOT_PATH + the row's path + the book id + "." + the file type; it
		// must not be empty before the loan runs out.
		File file = new File(FileUtil.ROOT_PATH + book.get("path") + "1." + book.get("fileType"));
		assertTrue(file.length() > 0);
		// The loan runs out while the book lies on the device.
		ContentValues expired = new ContentValues();
		// expiredDate is written encrypted with AESEncryptUtil, with a date in the past.
		expired.put("expiredDate", AESEncryptUtil.encrypt("2020-01-01 23:59:59", "YOUR_AES_KEY_PLACEHOLDER"));
		// The update goes through the shared DBOpenHelper instance, the one resetAppState closes
		// after the test.
		DBOpenHelper.getInstance(context).getWritableDatabase().update("t_book_bookinfo", expired, "bookId = '1'", null);

		BookCityBookDetails details = details(openCity(), "1");
		// Opening the details removes both the local row and the file, and the label is back to
		// the borrow one.
		assertNull(new BookInfoDao(context).findOne("1"));
		assertFalse(file.exists());
		assertEquals("借阅", text(details, R.id.bookDetailsBorDoTv));
	}
}
