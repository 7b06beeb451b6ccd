/*
 * Robolectric tests for the book page of the bookshelf inside the main activity. They cover which
 * rows the grid or list shows and in what order, the strip of recently read books, the view menu,
 * what tapping a book does, and how download progress and covers reach the rows. Each test first
 * prepares data: downloadThreeBooks downloads books through the test server, interrupt cuts a
 * download in half, and updateReadRecord sets read times and positions. openShelf then opens the
 * activity on the shelf tab. A row is identified by the text of its checkbox, with "-1" for the
 * tile that always comes last. main and the layout, text, top, scrolled and nextStarted helpers
 * come from the base class.
 */
package com.zalratec.bookshelf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadService;
import com.pellato.data.util.AESEncryptUtil;
import com.pellato.data.util.DBOpenHelper;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.zalratec.AppTestCase;
import com.zalratec.bookread.bookreadpdf.pdfviewshow.PDFViewShowActivity;
import com.zalratec.bookread.bookreadtxt.txtviewshow.BookReadViewShow;
import com.zalratec.bookshelf.bookshelfbook.BookShelfBookFragment;
import com.zalratec.bookshelf.bookshelfmain.BookShelfFragment;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderMainPage;
import com.zalratec.ui.YcanGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BookShelfBookTest extends AppTestCase {
	/**
	 * Slots of the recent-reading strip, most recent first: with book 1 read now and book 4 a
	 * minute earlier, slot 0 shows 1 and slot 1 shows 4.
	 */
	private static final int[] RECENT = { R.id.lastest_read_01, R.id.lastest_read_02, R.id.lastest_read_03, R.id.lastest_read_04 };
	private ActivityController<ReaderMainPage> controller;
	private BookShelfBookFragment shelf;

	/** Downloads books 1 (pdf) and 4 (txt), then borrows book 3 (txt) again, as its old loan has expired, and downloads it. */
	private void downloadThreeBooks() throws Exception {
		startServerAndLogin();
		downloadBook("1");
		downloadBook("4");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bookId", "3");
		assertEquals("0", HttpUtil.getMapData(context, "appBorrowBook.action", params).get("result"));
		downloadBook("3");
	}

	/** The download of the book stopped half way (the app was closed meanwhile): half the file and its size are kept. Returns the percentage. */
	private long interrupt(String bookId, String fileType) throws Exception {
		BookInfoDao dao = new BookInfoDao(context);
		// 0 is the book type, the same value the PDF intent carries in its type extra.
		long size = Long.parseLong(dao.findOne(bookId, 0).get("bookSize").toString());
		// The stored downloaded size and the file length are both set to half, so the row's
		// percentage and the file agree.
		dao.updateDownloadsize(bookId, size / 2);
		RandomAccessFile file = new RandomAccessFile(FileUtil.BOOK_PATH + bookId + "." + fileType, "rw");
		file.setLength(size / 2);
		file.close();
		// Integer division gives whole percents, for example size 2001 gives 1000 * 100 / 2001 =
		// 49, and size 2000 gives 50.
		return size / 2 * 100 / size;
	}

	/** Opens the main page on the shelf tab, as the launcher does, and lays the book page out. */
	private void openShelf() throws Exception {
		controller = Robolectric.buildActivity(ReaderMainPage.class,
				new Intent(context, ReaderMainPage.class).putExtra("clickRadioButtonId", R.id.radioBookShelf)).setup();
		main = controller.get();
		shelf = ((BookShelfFragment) top()).getBookShelfPage(0);
		// Laying out creates the grid's child views that rows() and text() read.
		layout();
	}

	/** The shelf's grid or list, whichever is shown. */
	private YcanGridView grid() {
		YcanGridView grid = (YcanGridView) shelf.getView().findViewById(R.id.bookshelf_grid);
		// Grid and list swap visibility, so exactly one of them is read.
		return grid.getVisibility() == View.VISIBLE ? grid : (YcanGridView) shelf.getView().findViewById(R.id.bookshelf_list);
	}

	private static List<String> asList(String... values) {
		return Arrays.asList(values);
	}

	private String text(int position, int id) {
		return text(grid().getChildAt(position).findViewById(id));
	}

	/** The bookIds of the rows (the checkbox holds it), the tile last. */
	private List<String> rows() {
		YcanGridView grid = grid();
		// Requires a child view for every adapter item, so the returned ids cover all rows, not
		// only the ones on screen.
		assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++)
			ids.add(text(i, R.id.item_checkbox));
		return ids;
	}

	private void tap(String bookId) {
		int position = rows().indexOf(bookId);
		// The click can remove a row, for example when the file was deleted, so the grid is laid
		// out again.
		grid().performItemClick(grid().getChildAt(position), position, position);
		layout();
	}

	/** The shown cover is the one downloaded for the book (a scaled copy of the cached file). */
	private static void assertCover(String bookId, View view) {
		Bitmap cover = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		// Robolectric's bitmap description records its source. A scaled copy keeps the file
		// description and adds more text after the space.
		String source = shadowOf(cover).getDescription();
		assertTrue(source, source.startsWith("Bitmap for file:" + FileUtil.IMAGE_PATH + "book/" + bookId + ".png "));
	}

	private void chooseView(int item) throws Exception {
		// The category button opens the menu popup, and choosing an item must close it.
		shelf.getView().findViewById(R.id.category_select).performClick();
		PopupWindow menu = (PopupWindow) field(shelf, "popupWindowselmenu");
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(item).performClick();
		assertFalse(menu.isShowing());
		layout();
	}

	@Test
	public void theBookPageListsTheDownloadedBooksAndTheLastRead() throws Exception {
		downloadThreeBooks();
		long rate = interrupt("3", "txt");
		BookInfoDao dao = new BookInfoDao(context);
		long now = new Date().getTime();
		// Book 4 was read a minute ago at position 120, and book 1 is read now at 3. Book 3 is
		// never read, so it stays out of the recent strip.
		dao.updateReadRecord("4", now - 60000, 120, 12000, 0);
		dao.updateReadRecord("1", now, 3, 0, 0);
		openShelf();

		// In the default cover view, book 3, downloaded last, comes first, and the tile ends the
		// list.
		assertEquals(asList("3", "4", "1", "-1"), rows());
		assertEquals(asList("春江花月", "山水笔记", "Sample Guide", ""),
				asList(text(0, R.id.item_bookname), text(1, R.id.item_bookname), text(2, R.id.item_bookname), text(3, R.id.item_bookname)));
		// An unfinished download shows its percentage instead of a read position.
		assertEquals(asList("已下载" + rate + "%", "120", "3"), asList(text(0, R.id.item_read), text(1, R.id.item_read), text(2, R.id.item_read)));
		assertCover("3", grid().getChildAt(0).findViewById(R.id.item_image));
		assertCover("4", grid().getChildAt(1).findViewById(R.id.item_image));
		assertCover("1", grid().getChildAt(2).findViewById(R.id.item_image));
		ImageView tile = (ImageView) grid().getChildAt(3).findViewById(R.id.item_image);
		assertEquals(R.drawable.gobookcity, shadowOf(tile.getDrawable()).getCreatedFromResId());

		View page = shelf.getView();
		// The strip is not scrolled, and the two unused slots have no image.
		assertEquals(0, scrolled(page.findViewById(RECENT[0])));
		assertCover("1", page.findViewById(RECENT[0]));
		assertCover("4", page.findViewById(RECENT[1]));
		assertNull(((ImageView) page.findViewById(RECENT[2])).getDrawable());
		assertNull(((ImageView) page.findViewById(RECENT[3])).getDrawable());
	}

	@Test
	public void theViewMenuSwitchesGridAndListsAndTheOrderFollows() throws Exception {
		downloadThreeBooks();
		openShelf();
		ImageView button = (ImageView) shelf.getView().findViewById(R.id.category_select);
		assertEquals(asList("3", "4", "1", "-1"), rows());

		// Ordering by name switches to the list and to the list icon, giving 1, 4, 3.
		chooseView(R.id.lly_category_select_menu_bookname);
		assertEquals(View.GONE, shelf.getView().findViewById(R.id.bookshelf_grid).getVisibility());
		assertEquals(View.VISIBLE, shelf.getView().findViewById(R.id.bookshelf_list).getVisibility());
		assertEquals(R.drawable.category_select_list, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(asList("1", "4", "3", "-1"), rows());
		assertEquals("王明", text(0, R.id.item_author));

		chooseView(R.id.lly_category_select_menu_author);
		// Ordering by author gives 4, 3, 1. The menu is reopened to check that the chosen entry is
		// drawn in the highlight colour, then closed with a second click.
		assertEquals(asList("4", "3", "1", "-1"), rows());
		shelf.getView().findViewById(R.id.category_select).performClick();
		assertEquals(Color.rgb(255, 130, 71), ((TextView) ((PopupWindow) field(shelf, "popupWindowselmenu")).getContentView()
				.findViewById(R.id.category_select_menu_author)).getCurrentTextColor());
		shelf.getView().findViewById(R.id.category_select).performClick();

		// The cover view brings back the grid, its icon and the first order.
		chooseView(R.id.lly_category_select_menu_cover);
		assertEquals(View.VISIBLE, shelf.getView().findViewById(R.id.bookshelf_grid).getVisibility());
		assertEquals(View.GONE, shelf.getView().findViewById(R.id.bookshelf_list).getVisibility());
		assertEquals(R.drawable.category_select_grid, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(asList("3", "4", "1", "-1"), rows());
	}

	@Test
	public void tappingABookOpensResumesOrRefusesIt() throws Exception {
		downloadThreeBooks();
		interrupt("3", "txt");
		long now = new Date().getTime();
		new BookInfoDao(context).updateReadRecord("1", now - 60000, 2, 0, 0);
		new BookInfoDao(context).updateReadRecord("4", now, 120, 12000, 0);
		openShelf();

		// Slot 0 holds book 4, the latest read. It opens in the text reader with its stored key,
		// its path and saved position 120.
		shelf.getView().findViewById(RECENT[0]).performClick();
		Intent txt = nextStarted();
		assertEquals(BookReadViewShow.class.getName(), txt.getComponent().getClassName());
		assertEquals("key-shanshui-4", txt.getStringExtra("password"));
		assertEquals(FileUtil.BOOK_PATH + "4.txt", txt.getStringExtra("filePath"));
		assertEquals("120", txt.getStringExtra("currentPage"));

		// A PDF row opens the PDF reader with the book's key, path, id, name, author and type 0.
		tap("1");
		Intent pdf = nextStarted();
		assertEquals(PDFViewShowActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals("key-sample-guide-1", pdf.getStringExtra("password"));
		assertEquals(FileUtil.BOOK_PATH + "1.pdf", pdf.getStringExtra("filePath"));
		assertEquals("1", pdf.getStringExtra("bookId"));
		assertEquals("Sample Guide", pdf.getStringExtra("bookName"));
		assertEquals("王明", pdf.getStringExtra("fileAuthor"));
		assertEquals(0, pdf.getIntExtra("type", -1));
		tap("4");
		txt = nextStarted();
		assertEquals(BookReadViewShow.class.getName(), txt.getComponent().getClassName());
		assertEquals("key-shanshui-4", txt.getStringExtra("password"));

		// Tapping the half-downloaded book starts DownloadService for it with resType 0 and shows
		// a toast instead of opening a reader.
		tap("3");
		assertEquals("继续下载", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("3", download.getStringExtra("bookId"));
		assertEquals(0, download.getIntExtra("resType", -1));
		assertNull(shadowOf(main).getNextStartedActivity());

		// The loan of book 4 runs out while the app is in the background.
		ContentValues expired = new ContentValues();
		// The expiry is encrypted with AESEncryptUtil and written straight into t_book_bookinfo.
		// Pause and resume make the shelf read it again, so the row shows the overdue badge and a
		// tap only shows a toast.
		expired.put("expiredDate", AESEncryptUtil.encrypt("2020-01-01 23:59:59", "YOUR_AES_KEY_PLACEHOLDER"));
		DBOpenHelper.getInstance(context).getWritableDatabase().update("t_book_bookinfo", expired, "bookId = '4'", null);
		controller.pause().resume();
		layout();
		int position = rows().indexOf("4");
		assertEquals(View.VISIBLE, grid().getChildAt(position).findViewById(R.id.item_overdue_image).getVisibility());
		tap("4");
		assertEquals("借阅书籍到期，无法继续阅读", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// When the file is gone, a tap deletes the book's record and removes its row and its
		// recent slot instead of opening it.
		assertTrue(new File(FileUtil.BOOK_PATH + "1.pdf").delete());
		tap("1");
		assertEquals("文件已删除!", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("3", "4", "-1"), rows());
		assertNull(new BookInfoDao(context).findOne("1", 0));
		assertNull(((ImageView) shelf.getView().findViewById(RECENT[1])).getDrawable());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aBackgroundDownloadShowsItsProgressInTheRow() throws Exception {
		downloadThreeBooks();
		long rate = interrupt("3", "txt");
		// Book 4 leaves the shelf so that its later download has to add a new row.
		new BookInfoDao(context).delete("4", 0);
		openShelf();
		assertEquals("已下载" + rate + "%", text(0, R.id.item_read));

		// The interrupted download goes on in the background; the row follows its progress broadcasts.
		downloadBook("3");
		layout();
		assertEquals("已下载100%", text(0, R.id.item_read));

		// A book not on the shelf downloads next: it gets a row of its own.
		downloadBook("4");
		layout();
		// The newly downloaded book takes the first row.
		assertEquals(asList("4", "3", "1", "-1"), rows());
	}

	@Test
	public void aRecentBookWhoseCoverIsNotCachedShowsItFromTheServer() throws Exception {
		startServerAndLogin();
		downloadBook("1");
		new BookInfoDao(context).updateReadRecord("1", new Date().getTime(), 3, 0, 0);
		// With the cached cover deleted, the cover has to come from the server.
		assertTrue(new File(FileUtil.IMAGE_PATH + "book/1.png").delete());
		// The device refuses network access on the main thread, as Android does.
		final Thread ui = Thread.currentThread();
		ProxySelector system = ProxySelector.getDefault();
		// The replacement selector throws when a connection is opened from the test's own thread
		// and connects directly from any other thread. This proves the cover is fetched off the
		// main thread.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Thread.currentThread() == ui)
					throw new NetworkOnMainThreadException();
				return Arrays.asList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			openShelf();
			// The wait ends once slot 0 shows a BitmapDrawable with a bitmap.
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					Drawable cover = ((ImageView) shelf.getView().findViewById(RECENT[0])).getDrawable();
					return cover instanceof BitmapDrawable && ((BitmapDrawable) cover).getBitmap() != null;
				}
			});
		} finally {
			// The default selector is restored even when the wait fails, so later tests connect
			// normally.
			ProxySelector.setDefault(system);
		}
	}
}
