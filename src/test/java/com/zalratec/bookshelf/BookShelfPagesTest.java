/*
 * Exercises the three pages of the bookshelf (the books grid, the media albums and the self
 * resources) with Robolectric. Each test logs in against the test server and fills the local
 * database by running the app's own download services. It then opens the main activity on the
 * shelf tab and taps, long-presses or searches in the laid-out grids, checking the intents,
 * toasts, view states and files that result. The helpers share one pattern: idle the main looper,
 * then read grid children by position. The page() helper reads the fragment on top, so openShelf()
 * has to run first.
 */
package com.zalratec.bookshelf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadMediaService;
import com.pellato.data.service.DownloadSelfResService;
import com.pellato.data.util.FileUtil;
import com.zalratec.AppTestCase;
import com.zalratec.bookcity.bookcitymain.BookCityFragment;
import com.zalratec.bookread.bookreadpdf.pdfviewshow.PDFViewShowActivity;
import com.zalratec.bookread.bookreadtxt.txtviewshow.BookReadViewShow;
import com.zalratec.bookshelf.bookshelfmain.BookShelfFragment;
import com.zalratec.bookshelf.bookshelfmedia.BookShelfMediaDetails;
import com.zalratec.bookshelf.bookshelfsearch.BookShlefSearch;
import com.zalratec.documentreader.R;
import com.zalratec.ui.SegmentView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BookShelfPagesTest extends AppTestCase {

	/** Opens the app on the shelf tab, as the launcher does. */
	private void openShelf() {
		openMain(R.id.radioBookShelf);
		// Drains the main looper's queue, so work the activity posted while opening has run before
		// a test looks up views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the shelf's segment tab of the page and returns the page's grid, laid out. */
	private AdapterView<?> page(int tab, int gridId) {
		// The same index picks the child of the SegmentView and the page of the shelf fragment;
		// for example, tab 1 is the page whose grid is R.id.bookshelf_media.
		View shelf = top().getView();
		((SegmentView) shelf.findViewById(R.id.bookshelf_title)).getChildAt(tab).performClick();
		View page = ((BookShelfFragment) top()).getBookShelfPage(tab).getView();
		return layOut((AdapterView<?>) page.findViewById(gridId));
	}

	/** Lets the window lay out, so the grid has every row as a child. */
	private AdapterView<?> layOut(AdapterView<?> grid) {
		shadowOf(Looper.getMainLooper()).idle();
		// Helpers read rows with getChildAt(position), which matches the adapter position only
		// when every row is a child. This check fails early instead of letting a later lookup hit
		// the wrong row or null.
		assertEquals("every row is laid out", grid.getAdapter().getCount(), grid.getChildCount());
		return grid;
	}

	/** The position of the shelf row whose checkbox carries the bookId. */
	private int row(AdapterView<?> grid, String bookId) {
		// Rows are matched by their checkbox text, because the tests do not rely on the order of
		// rows. An unknown id fails the test instead of returning a position.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (bookId.equals(checkbox(grid, i).getText().toString()))
				return i;
		throw new AssertionError("no row " + bookId);
	}

	private CheckBox checkbox(AdapterView<?> grid, int position) {
		return (CheckBox) grid.getChildAt(position).findViewById(R.id.item_checkbox);
	}

	private void longPress(AdapterView<?> grid, int position) {
		// Calls the listener directly instead of simulating a touch, passing the position as both
		// position and id; a grid with no long-click listener would throw here.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
	}

	/** Downloads one file of a media album with the app's DownloadMediaService. */
	private void downloadMedia(final String albumId, final String mediaId) throws Exception {
		// resType 1 marks a media download. The service only starts here, and completion is then
		// polled through the DAO until mediaDownloaded holds.
		Intent intent = new Intent().putExtra("bookId", albumId).putExtra("mediaId", mediaId).putExtra("resType", 1);
		Robolectric.buildIntentService(DownloadMediaService.class, intent).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mediaDownloaded(albumId, mediaId);
			}
		});
	}

	private boolean mediaDownloaded(String albumId, String mediaId) {
		List<Map<String, Object>> files = new BookInfoDao(context).findMediaFiles(albumId, 1, mediaId);
		// The DAO may return null before any record exists, which counts as not yet downloaded.
		if (files == null)
			return false;
		Map<String, Object> file = files.get(0);
		// Compares sizes as strings and rejects a bookSize of "0". For example, bookSize 1024 with
		// downloadSize 512 keeps waiting, while 1024 and 1024 ends the wait.
		return !"0".equals(file.get("bookSize").toString()) && file.get("bookSize").toString().equals(file.get("downloadSize").toString());
	}

	/** Downloads a self resource with the app's DownloadSelfResService. */
	private void downloadSelfRes(final String selfId) throws Exception {
		// resType 2 marks a self resource; the wait ends once the DAO reports the resource state
		// as downloaded.
		Intent intent = new Intent().putExtra("bookId", selfId).putExtra("resType", 2);
		Robolectric.buildIntentService(DownloadSelfResService.class, intent).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new BookInfoDao(context).getSelfResState(selfId) == BookInfoDao.BOOK_STATE_DOWNLOADED;
			}
		});
	}

	@Test
	public void theMediaPageOpensAnAlbumWhoseFilesPlayElsewhereOrDownload() throws Exception {
		startServerAndLogin();
		downloadMedia("1", "1");
		openShelf();
		AdapterView<?> albums = page(1, R.id.bookshelf_media);
		// The two children are the one downloaded album plus the trailing tile that the last test
		// taps.
		assertEquals(2, albums.getChildCount());
		assertEquals("晨读诗选", ((TextView) albums.getChildAt(0).findViewById(R.id.item_bookname)).getText().toString());

		tap(albums, 0);
		BookShelfMediaDetails details = (BookShelfMediaDetails) top();
		assertEquals("晨读诗选", ((TextView) details.getView().findViewById(R.id.mediaDetailsName)).getText().toString());
		AdapterView<?> files = layOut((AdapterView<?>) details.getView().findViewById(R.id.bookcity_media_list));
		assertEquals(2, files.getChildCount());

		// File 1 is already on disk, so tapping it hands the local mp3 to another app with
		// ACTION_VIEW instead of downloading it.
		tap(files, 0);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(FileUtil.ROOT_PATH + "media/1/01.mp3")), view.getData());

		// File 2 is not on disk, so its row shows the download control. Tapping it starts
		// DownloadMediaService with the album id, the media id and resType 1.
		assertEquals(View.VISIBLE, files.getChildAt(1).findViewById(R.id.item_download).getVisibility());
		tap(files, 1);
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(DownloadMediaService.class.getName(), download.getComponent().getClassName());
		assertEquals("1", download.getStringExtra("bookId"));
		assertEquals("2", download.getStringExtra("mediaId"));
		assertEquals(1, download.getIntExtra("resType", 0));
		// Runs the captured service intent itself, so the download the tap asked for actually
		// happens.
		Robolectric.buildIntentService(DownloadMediaService.class, download).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mediaDownloaded("1", "2");
			}
		});
		assertTrue(new File(FileUtil.ROOT_PATH + "media/1/02.mp3").exists());
		// Lays out again so the rows are rebound with the new download state, which swaps the
		// download control for the play control.
		files = layOut(files);
		assertEquals(View.VISIBLE, files.getChildAt(1).findViewById(R.id.item_play).getVisibility());
	}

	@Test
	public void theSelfResourcePageOpensPdfAndTxtInTheReadersAndOtherFilesElsewhere() throws Exception {
		startServerAndLogin();
		downloadSelfRes("1");
		downloadSelfRes("2");
		downloadSelfRes("3");
		openShelf();
		AdapterView<?> resources = page(2, R.id.bookshelf_selfres);
		// Three downloaded resources plus the trailing tile give four children.
		assertEquals(4, resources.getChildCount());

		tap(resources, row(resources, "1"));
		Intent pdf = nextStarted();
		assertEquals(PDFViewShowActivity.class.getName(), pdf.getComponent().getClassName());
		// PDF and TXT resources open in the app's readers with a path under SCHOOL_PATH, an empty
		// password and type 2. Other types, such as the docx below, go to ACTION_VIEW.
		assertEquals(FileUtil.SCHOOL_PATH + "1.pdf", pdf.getStringExtra("filePath"));
		assertEquals("", pdf.getStringExtra("password"));
		assertEquals("阅读器使用指南", pdf.getStringExtra("bookName"));
		assertEquals(2, pdf.getIntExtra("type", 0));

		tap(resources, row(resources, "2"));
		Intent txt = nextStarted();
		assertEquals(BookReadViewShow.class.getName(), txt.getComponent().getClassName());
		assertEquals(FileUtil.SCHOOL_PATH + "2.txt", txt.getStringExtra("filePath"));
		assertEquals("", txt.getStringExtra("password"));
		assertEquals(2, txt.getIntExtra("type", 0));

		tap(resources, row(resources, "3"));
		Intent other = nextStarted();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(Uri.fromFile(new File(FileUtil.SCHOOL_PATH + "3.docx")), other.getData());
	}

	@Test
	public void aLongPressOpensTheDeleteBarWhoseButtonsCancelSelectAllAndDelete() throws Exception {
		startServerAndLogin();
		downloadBook("1");
		downloadBook("4");
		openShelf();
		View bar = main.findViewById(R.id.menu_bookshelf);
		View tabs = main.findViewById(R.id.radioBottomTabGroup);
		Button delete = (Button) main.findViewById(R.id.btn_bookshelf_del);
		AdapterView<?> books = page(0, R.id.bookshelf_grid);
		// Two downloaded books plus the trailing tile give three children.
		assertEquals(3, books.getChildCount());

		// A long press enters delete mode. The bar replaces the bottom tabs, the pressed book
		// starts checked, and only book rows show checkboxes; position 2 is the tile.
		longPress(books, row(books, "4"));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.GONE, tabs.getVisibility());
		assertEquals("删除(1)", delete.getText().toString());
		assertEquals(View.VISIBLE, checkbox(books, 0).getVisibility());
		assertEquals(View.VISIBLE, checkbox(books, 1).getVisibility());
		assertNotEquals(View.VISIBLE, checkbox(books, 2).getVisibility());
		assertTrue(checkbox(books, row(books, "4")).isChecked());

		// Cancel leaves delete mode and clears the selection, so the bottom tabs return and book 4
		// is unchecked.
		main.findViewById(R.id.btn_bookshelf_cancel).performClick();
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertNotEquals(View.VISIBLE, checkbox(books, 0).getVisibility());
		assertFalse(checkbox(books, row(books, "4")).isChecked());

		longPress(books, row(books, "4"));
		// Deleting removes the record, the book file and its cover image, leaves book 1 untouched,
		// and closes the bar.
		delete.performClick();
		assertNull(new BookInfoDao(context).findOne("4", 0));
		assertFalse(new File(FileUtil.BOOK_PATH + "4.txt").exists());
		assertFalse(new File(FileUtil.IMAGE_PATH + "book/4.png").exists());
		assertNotNull(new BookInfoDao(context).findOne("1", 0));
		assertTrue(new File(FileUtil.IMAGE_PATH + "book/1.png").exists());
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		books = layOut(books);
		assertEquals(2, books.getChildCount());

		longPress(books, row(books, "1"));
		// Tapping the only checked box unchecks it, so the count drops to 0 and the delete button
		// only shows a toast without deleting.
		checkbox(books, row(books, "1")).performClick();
		assertEquals("删除(0)", delete.getText().toString());
		delete.performClick();
		assertEquals("请选择要删除的书籍", ShadowToast.getTextOfLatestToast());
		assertNotNull(new BookInfoDao(context).findOne("1", 0));
		// Select-all checks the one remaining book, bringing the count back to 1.
		main.findViewById(R.id.btn_bookshelf_select).performClick();
		assertEquals("删除(1)", delete.getText().toString());
		delete.performClick();
		assertNull(new BookInfoDao(context).findOne("1", 0));
		assertFalse(new File(FileUtil.BOOK_PATH + "1.pdf").exists());
		assertFalse(new File(FileUtil.IMAGE_PATH + "book/1.png").exists());
		// Only the trailing tile remains.
		assertEquals(1, layOut(books).getChildCount());
	}

	@Test
	public void theSearchIconFindsShelfBooksByNameAndOpensThem() throws Exception {
		startServerAndLogin();
		downloadBook("1");
		downloadBook("4");
		openShelf();
		page(0, R.id.bookshelf_grid);
		top().getView().findViewById(R.id.bookshelf_search).performClick();
		BookShlefSearch search = (BookShlefSearch) top();
		EditText word = (EditText) search.getView().findViewById(R.id.editSearWord);

		// Calling onEditorAction with the search action acts like pressing the keyboard's search
		// key. With an empty field, the expected toast appears.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入所要查询书目关键字", ShadowToast.getTextOfLatestToast());

		word.setText("笔记");
		// The search word matches one of the two shelf books by name, so exactly one hit is
		// listed.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AdapterView<?> hits = layOut((AdapterView<?>) search.getView().findViewById(R.id.gv_booksearch));
		assertEquals(1, hits.getChildCount());
		assertEquals("山水笔记", ((TextView) hits.getChildAt(0).findViewById(R.id.bookSearchName)).getText().toString());

		tap(hits, 0);
		Intent txt = nextStarted();
		assertEquals(BookReadViewShow.class.getName(), txt.getComponent().getClassName());
		// Opening a search hit passes the book's path, its stored password and its bookId to the
		// TXT reader.
		assertEquals(FileUtil.BOOK_PATH + "4.txt", txt.getStringExtra("filePath"));
		assertEquals("key-shanshui-4", txt.getStringExtra("password"));
		assertEquals("4", txt.getStringExtra("bookId"));
	}

	@Test
	public void theLastTileOfEachPageOpensTheBookCityOnItsSegment() throws Exception {
		startServerAndLogin();
		downloadBook("1");
		openShelf();
		int[] grids = { R.id.bookshelf_grid, R.id.bookshelf_media, R.id.bookshelf_selfres };
		for (int segment = 0; segment < 3; segment++) {
			AdapterView<?> grid = page(segment, grids[segment]);
			// The last child is the tile, which switches the bottom tab to the book city.
			tap(grid, grid.getChildCount() - 1);
			assertTrue(((RadioButton) main.findViewById(R.id.radioBookCity)).isChecked());
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return top() instanceof BookCityFragment;
				}
			});
			View city = top().getView();
			// The city opens on the same segment index as the shelf page; for example, the media
			// page (1) selects pager item 1 and title child 1.
			assertEquals(segment, ((ViewPager) city.findViewById(R.id.vBookCityPager)).getCurrentItem());
			assertTrue(((ViewGroup) city.findViewById(R.id.bookcity_title)).getChildAt(segment).isSelected());
			((RadioButton) main.findViewById(R.id.radioBookShelf)).setChecked(true);
		}
	}
}
