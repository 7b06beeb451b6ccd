/*
 * Robolectric tests for the book city's 有声 media section. Each test logs in against a local
 * library server, opens the main page, switches to the media segment, and drives it through its
 * views. They cover the new, hot and category pager, a category's sub-list with its label row and
 * overflow popup, and album details that download files through DownloadMediaService and play
 * them. The private helpers share one path: openMedia comes first in every test, files and
 * waitForStoredSize poll for results loaded off the main thread, and downloadAndWaitForPlay runs
 * the service intent the app only asked for.
 */
package com.zalratec.bookcity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadMediaService;
import com.pellato.data.util.FileUtil;
import com.zalratec.DataListTestCase;
import com.zalratec.bookcity.bookcitymain.BookCityFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediadetails.BookCityMediaDetails;
import com.zalratec.bookcity.bookcitymedia.bookcitymediahot.BookCityMediaHotMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediamain.BookCityMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymedianew.BookCityMediaNewMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediasort.BookCityMediaSortMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediasort.BookCityMediaSortSublistItemFragment;
import com.zalratec.bookshelf.bookshelfmain.BookShelfFragment;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.zalratec.ui.SegmentView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.LibraryServer;

public class BookCityMediaTest extends DataListTestCase {
	/**
	 * Prefix of the asset URLs that the list fragments load, joined with a page name, as in PAGES
	 * + "booklist.html".
	 */
	private static final String PAGES = "file:///android_asset/pages/";

	/** Logs in, opens the main page on the book city tab, as the launcher does, and taps the 有声 segment. */
	private BookCityMediaFragment openMedia() throws Exception {
		// The server and the login come first, because every list on the page fetches from that
		// server.
		startServerAndLogin();
		openMain(R.id.radioBookCity);
		// Lays out the page so the segment view has its children before child 1 is tapped.
		layout();
		BookCityFragment city = (BookCityFragment) top();
		// Child 1 of the segment view is the media segment; tapping it moves the city pager to
		// item 1, which the next lines check.
		tap(((SegmentView) city.getView().findViewById(R.id.bookcity_title)).getChildAt(1));
		ViewPager segments = (ViewPager) city.getView().findViewById(R.id.vBookCityPager);
		assertEquals(1, segments.getCurrentItem());
		// The cast fails at once if another fragment type sits at position 1.
		return (BookCityMediaFragment) page(segments, 1);
	}

	private static ViewPager mediaPager(BookCityMediaFragment media) {
		return (ViewPager) media.getView().findViewById(R.id.vbookcitymediaPager);
	}

	/** The media tab shows the page: its pager position and, on its tab only, the plain image. */
	private static void assertOnPage(BookCityMediaFragment media, int page) {
		// The three arrays run in parallel by page: 0 is new, 1 is hot, 2 is categories.
		int[] tabs = { R.id.tv_bookcitymedianewmediatab, R.id.tv_bookcitymediahotmediatab, R.id.tv_bookcitymediasortmediatab };
		int[] shown = { R.drawable.newmedia, R.drawable.hotmedia, R.drawable.sortmedia };
		int[] hidden = { R.drawable.newmediainit, R.drawable.hotmediainit, R.drawable.sortmediainit };
		assertEquals(page, mediaPager(media).getCurrentItem());
		for (int i = 0; i < 3; i++) {
			ImageView tab = (ImageView) media.getView().findViewById(tabs[i]);
			// getCreatedFromResId names the resource the tab image was built from; for page 1, tab
			// 1 must show hotmedia while tabs 0 and 2 show their init images.
			assertEquals("tab " + i, i == page ? shown[i] : hidden[i], shadowOf(tab.getDrawable()).getCreatedFromResId());
		}
	}

	/** The album's two file rows, once the details have loaded them. */
	private static AdapterView<?> files(BookCityMediaDetails details) throws Exception {
		// Final so the anonymous Callable can read it.
		final AdapterView<?> files = (AdapterView<?>) details.getView().findViewById(R.id.bookcity_media_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Lays out on every poll, because rows delivered from a worker thread become child
				// views only after a layout pass.
				layout();
				// Album files are checked in pairs, so the wait ends only once both rows are
				// drawn.
				return files.getChildCount() == 2;
			}
		});
		return files;
	}

	/** Runs the download the app asked for, and waits until the service's "100" broadcast turns the row to play. */
	private static void downloadAndWaitForPlay(Intent download, final AdapterView<?> files, final int row) throws Exception {
		// The app's startService call is only recorded, so the test creates the IntentService
		// itself and starts it with flags 0 and start id 1 on the recorded intent.
		Robolectric.buildIntentService(DownloadMediaService.class, download).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Only the play icon is polled; callers check the download icon themselves.
				return files.getChildAt(row).findViewById(R.id.item_play).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Waits until the album's file is stored as downloaded up to the size. */
	private void waitForStoredSize(final String album, final String file, final String size) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Reads the file's row from the media table; comparing toString() against the size
				// string avoids depending on the numeric type the DAO returns.
				return size.equals(new BookInfoDao(context).findMediaFiles(album, BookInfoDao.TYPE_MEDIA, file).get(0).get("downloadSize").toString());
			}
		});
		// Lays out after the stored size matches, so any broadcast-driven view changes are drawn
		// before the caller's checks.
		layout();
	}

	/** The colour in the middle of a category cell's cover (the background of its count view), or 0 while it has none. */
	private static int coverColour(AdapterView<?> grid, int position) {
		// The category's cover is set as the background of its count view, not as a separate
		// image.
		Drawable cover = grid.getChildAt(position).findViewById(R.id.MediaSortCount).getBackground();
		// A missing background fails instanceof as well, so both a null and a non-bitmap drawable
		// give 0, which matches neither expected colour, and polling goes on.
		if (!(cover instanceof BitmapDrawable))
			return 0;
		Bitmap bitmap = ((BitmapDrawable) cover).getBitmap();
		// Samples the centre pixel; for the 72 x 96 cover that is (36, 48).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void theMediaTabsAndSwipesSwitchNewHotAndCategoryPagesAndTheNewAndHotPagesLoadTheirLists() throws Exception {
		BookCityMediaFragment media = openMedia();
		ViewPager pager = mediaPager(media);
		// There are exactly three pages: new, hot and categories.
		assertEquals(3, pager.getAdapter().getCount());
		Class<?>[] pages = { BookCityMediaNewMediaFragment.class, BookCityMediaHotMediaFragment.class,
				BookCityMediaSortMediaFragment.class };
		int[] tabs = { R.id.tv_bookcitymedianewmediatab, R.id.tv_bookcitymediahotmediatab, R.id.tv_bookcitymediasortmediatab };
		assertOnPage(media, 0);
		// The order 1, 2, 0 reaches each tab from a different page and ends on page 0, where the
		// swipes below start.
		for (int tab : new int[] { 1, 2, 0 }) {
			tap(media.getView().findViewById(tabs[tab]));
			assertOnPage(media, tab);
			assertTrue(pages[tab].isInstance(page(pager, tab)));
		}
		// Each swipe moves one page, so the four swipes go 0 → 1 → 2 → 1 → 0.
		swipe(pager, 1);
		assertOnPage(media, 1);
		swipe(pager, 1);
		assertOnPage(media, 2);
		swipe(pager, -1);
		assertOnPage(media, 1);
		swipe(pager, -1);
		assertOnPage(media, 0);

		DocumentReadDataListFragment newest = (DocumentReadDataListFragment) page(pager, 0);
		assertEquals(PAGES + "bookcitymedianew.html", lastLoaded(newest));
		// The new list sends no "type" parameter, whereas the hot list below sends type 2.
		assertFalse(pageParams(newest).containsKey("type"));
		List<Map<String, Object>> albums = firstPage(newest);
		assertEquals(2, albums.size());
		// Newest first: album "2" comes before album "1".
		assertEquals("2", albums.get(0).get("id"));
		assertEquals("山河故事", albums.get(0).get("title"));
		assertEquals("孙悦", albums.get(0).get("reciter"));
		assertEquals("images/media2.png", albums.get(0).get("headImage"));
		assertEquals("1", albums.get(1).get("id"));

		DocumentReadDataListFragment hot = (DocumentReadDataListFragment) page(pager, 1);
		assertEquals(PAGES + "booklist.html", lastLoaded(hot));
		// Compared with the Integer 2, so the parameter must be stored as a number, not a string.
		assertEquals(2, pageParams(hot).get("type"));
		assertEquals(Arrays.asList("1", "2"), firstIds(hot));
	}

	/**
	 * On a narrow screen (text measured as drawn, with native graphics) a category's labels
	 * overflow their row, so the row shows the "more" icon whose popup holds them all.
	 */
	@Test
	@Config(qualifiers = "w200dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCategoriesShowTheirCoversAndACategoryListsItsAlbumsBySubCategory() throws Exception {
		BookCityMediaFragment media = openMedia();
		tap(media.getView().findViewById(R.id.tv_bookcitymediasortmediatab));
		View sorts = page(mediaPager(media), 2).getView();
		final AdapterView<?> grid = (AdapterView<?>) sorts.findViewById(R.id.gv_BookCitMediaSortList);
		// Each cell's cover is the category's portrait from the server (a plain colour), scaled to the default cover's size.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				// The two colour checks keep the wait going until the server's portraits replace
				// whatever background the cells had when first drawn.
				return grid.getChildCount() == 2 && coverColour(grid, 0) == 0xFFC85A96 && coverColour(grid, 1) == 0xFF14785A;
			}
		});
		Bitmap cover = ((BitmapDrawable) grid.getChildAt(0).findViewById(R.id.MediaSortCount).getBackground()).getBitmap();
		assertEquals(72, cover.getWidth());
		assertEquals(96, cover.getHeight());
		assertEquals("诗文朗诵", text(grid.getChildAt(0).findViewById(R.id.MediaSortName)));
		assertEquals("1", text(grid.getChildAt(0).findViewById(R.id.MediaSortCount)));
		assertEquals("故事", text(grid.getChildAt(1).findViewById(R.id.MediaSortName)));
		assertEquals("1", text(grid.getChildAt(1).findViewById(R.id.MediaSortCount)));

		// Tapping a cell pushes the category's sub-list onto the back stack.
		tap(grid, 0);
		BookCityMediaSortSublistItemFragment list = (BookCityMediaSortSublistItemFragment) waitForTop(BookCityMediaSortSublistItemFragment.class);
		// The top back stack entry must carry the fragment's simple class name as its tag.
		assertEquals("BookCityMediaSortSublistItemFragment",
				main.getSupportFragmentManager().getBackStackEntryAt(main.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
		View view = list.getView();
		TextView title = (TextView) view.findViewById(R.id.iv_bookcityMediaSortListFragmenttip);
		assertEquals("诗文朗诵->全部", text(title));
		ViewGroup row = (ViewGroup) view.findViewById(R.id.rly_BookCityMediaSortSubFragmentlist);
		// Labels are found by plain view ids; at w200dp the row holds 7 and 71 while 72 is absent,
		// which is why the "more" icon shows.
		assertEquals("全部", text(row.findViewById(7)));
		assertEquals("古诗", text(row.findViewById(71)));
		assertNull(row.findViewById(72));
		assertEquals(PAGES + "booklist.html", lastLoaded(list));
		assertEquals(2, pageParams(list).get("type"));
		assertEquals(Arrays.asList("1"), firstIds(list));

		View more = view.findViewById(R.id.Iv_BookCityMediaSortSubListFragmentMore);
		assertEquals(View.VISIBLE, more.getVisibility());
		tap(more);
		// The popup is read from the fragment's popupWindowTop field, since it is not reachable
		// through the view tree.
		PopupWindow popup = (PopupWindow) field(list, "popupWindowTop");
		assertTrue(popup.isShowing());
		View all = popup.getContentView();
		assertEquals("全部", text(all.findViewById(7)));
		assertEquals("古诗", text(all.findViewById(71)));
		assertEquals("散文", text(all.findViewById(72)));
		// Choosing a label in the popup closes it, retitles the list and reloads it; that
		// sub-category has no albums, so the first page is empty.
		tap(all.findViewById(72));
		assertFalse(popup.isShowing());
		assertEquals("诗文朗诵->散文", text(title));
		assertEquals(PAGES + "booklist.html", lastLoaded(list));
		assertEquals(Collections.emptyList(), firstIds(list));
		// The row's own labels still retitle and reload the list after the popup has been used.
		tap(row.findViewById(71));
		assertEquals("诗文朗诵->古诗", text(title));
		assertEquals(Arrays.asList("1"), firstIds(list));

		tap(view.findViewById(R.id.iv_bookcityMediaSortListFragmentback));
		assertTrue(top() instanceof BookCityFragment);
		// The second category's list holds only album "2".
		tap(grid, 1);
		list = (BookCityMediaSortSublistItemFragment) waitForTop(BookCityMediaSortSublistItemFragment.class);
		assertEquals("故事->全部", text(list.getView().findViewById(R.id.iv_bookcityMediaSortListFragmenttip)));
		assertEquals(Arrays.asList("2"), firstIds(list));
	}

	@Test
	public void anAlbumOpensFromTheListDownloadsAFileWithTheServiceAndThenPlaysItElsewhere() throws Exception {
		BookCityMediaFragment media = openMedia();
		DocumentReadDataListFragment newest = (DocumentReadDataListFragment) page(mediaPager(media), 0);
		assertTrue(firstIds(newest).contains("1"));
		// Calls openBook directly, in place of the tap that the list page's script would make on a
		// row.
		newest.openBook("1");
		final BookCityMediaDetails details = (BookCityMediaDetails) waitForTop(BookCityMediaDetails.class);
		assertEquals("1", details.getArguments().getString("mediaId"));
		AdapterView<?> files = files(details);
		assertEquals("晨读诗选", text(details.getView().findViewById(R.id.mediaDetailsName)));
		assertEquals("林溪", text(details.getView().findViewById(R.id.mediaDetailsAuthor)));
		assertEquals("赵青", text(details.getView().findViewById(R.id.mediaDetailsReciter)));
		assertEquals("清晨朗读的短诗。", text(details.getView().findViewById(R.id.mediaDetailsremark)));
		for (int i = 0; i < 2; i++) {
			// Rows are numbered 1 and 2 and named 01.mp3 and 02.mp3; before any download each
			// shows its download icon, not its play icon.
			assertEquals(String.valueOf(i + 1), text(files.getChildAt(i).findViewById(R.id.item_id)));
			assertEquals("0" + (i + 1) + ".mp3", text(files.getChildAt(i).findViewById(R.id.item_name)));
			assertEquals(View.VISIBLE, files.getChildAt(i).findViewById(R.id.item_download).getVisibility());
			assertEquals(View.INVISIBLE, files.getChildAt(i).findViewById(R.id.item_play).getVisibility());
		}

		// A row whose file is not yet stored shows a toast and starts the service; no activity
		// starts.
		tap(files, 0);
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(DownloadMediaService.class.getName(), download.getComponent().getClassName());
		assertEquals("1", download.getStringExtra("bookId"));
		assertEquals("1", download.getStringExtra("mediaId"));
		// resType 1 marks a media download.
		assertEquals(1, download.getIntExtra("resType", 0));
		assertNull(shadowOf(main).getNextStartedActivity());
		// The service's "100" broadcast turns the row to play, while the other file still downloads.
		downloadAndWaitForPlay(download, files, 0);
		assertEquals(View.INVISIBLE, files.getChildAt(0).findViewById(R.id.item_download).getVisibility());
		assertEquals(View.VISIBLE, files.getChildAt(1).findViewById(R.id.item_download).getVisibility());
		File file = new File(FileUtil.ROOT_PATH + "media/1/01.mp3");
		// The downloaded file is stored under ROOT_PATH at media/<album>/<name>, and holds 8008
		// bytes.
		assertEquals(8008, file.length());

		// Captured before the tap so it gives the lower bound for the stored lastreadTime.
		long before = System.currentTimeMillis();
		// Now that the file is stored, the same tap opens it with ACTION_VIEW instead of starting
		// the service again.
		tap(files, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(file), play.getData());
		assertNull(shadowOf(main).getNextStartedService());
		Map<String, Object> album = new BookInfoDao(context).findOne("1", BookInfoDao.TYPE_MEDIA);
		// Playing a file records the album in BookInfoDao with pageNum "1" and a lastreadTime
		// taken during the tap.
		assertEquals("1", album.get("pageNum").toString());
		long read = Long.parseLong(album.get("lastreadTime").toString());
		assertTrue(read >= before && read <= System.currentTimeMillis());

		// The second file's download ends while another album's details are open: that page stays as it was.
		tap(files, 1);
		// The intent is held and run only after album 2's details are on top.
		download = shadowOf(main).getNextStartedService();
		back();
		newest.openBook("2");
		BookCityMediaDetails other = (BookCityMediaDetails) waitForTop(BookCityMediaDetails.class);
		AdapterView<?> otherFiles = files(other);
		Robolectric.buildIntentService(DownloadMediaService.class, download).create().startCommand(0, 1);
		// Album 1's second file is stored at 11960 bytes, yet album 2's page stays on top with
		// neither play icon shown.
		waitForStoredSize("1", "2", "11960");
		assertSame(other, top());
		for (int i = 0; i < 2; i++)
			assertEquals(View.INVISIBLE, otherFiles.getChildAt(i).findViewById(R.id.item_play).getVisibility());
		// Its own download still turns its row to play.
		tap(otherFiles, 0);
		downloadAndWaitForPlay(shadowOf(main).getNextStartedService(), otherFiles, 0);

		// Its second file downloads while its page, opened anew as the network was down, holds no rows: the page stays.
		tap(otherFiles, 1);
		download = shadowOf(main).getNextStartedService();
		back();
		// The port is kept so the server can come back where the app already looks for it.
		int port = server.port();
		server.stop();
		newest.openBook("2");
		BookCityMediaDetails blank = (BookCityMediaDetails) waitForTop(BookCityMediaDetails.class);
		// Lets the failed detail fetch finish while the server is down, so the page stays without
		// rows.
		waitForWorkerThreads();
		server = LibraryServer.start(port);
		Robolectric.buildIntentService(DownloadMediaService.class, download).create().startCommand(0, 1);
		// Album 2's file 4 is stored at 15912 bytes while the empty details page stays on top.
		waitForStoredSize("2", "4", "15912");
		assertSame(blank, top());
	}

	@Test
	public void aCategoryAnsweredAfterTheCityWasLeftOpensNothingAndAfterTheAppWentBackOpensOnReturn() throws Exception {
		BookCityMediaFragment media = openMedia();
		tap(media.getView().findViewById(R.id.tv_bookcitymediasortmediatab));
		final AdapterView<?> grid = (AdapterView<?>) page(mediaPager(media), 2).getView().findViewById(R.id.gv_BookCitMediaSortList);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				return grid.getChildCount() == 2;
			}
		});
		// A category is tapped and the app goes to the background before the server answers.
		Instrumentation app = InstrumentationRegistry.getInstrumentation();
		// The click goes through performItemClick, and the app is paused before the server
		// answers.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Pause, stop and save state run in the framework's order, so the answer collected by
		// waitForWorkerThreads arrives while the activity is stopped.
		app.callActivityOnPause(main);
		app.callActivityOnStop(main);
		app.callActivityOnSaveInstanceState(main, new Bundle());
		waitForWorkerThreads();
		// Restart, start and resume bring the app back; the sub-list must then open, as waitForTop
		// checks.
		app.callActivityOnRestart(main);
		app.callActivityOnStart(main);
		app.callActivityOnResume(main);
		waitForTop(BookCityMediaSortSublistItemFragment.class);
		// Returns to the city so the grid can be tapped again.
		back();
		// A category answered after the shelf tab was tapped opens nothing.
		tapThenLeaveForTheShelf(grid, 1);
		assertTrue(top() instanceof BookShelfFragment);
	}
}
