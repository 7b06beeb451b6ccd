package com.zalratec.bookcity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadSelfResService;
import com.pellato.data.util.FileUtil;
import com.zalratec.DataListTestCase;
import com.zalratec.bookcity.bookcitymain.BookCityFragment;
import com.zalratec.bookcity.bookcityselfres.bookcityselfresdetails.BookCitySelfResDetails;
import com.zalratec.bookcity.bookcityselfres.bookcityselfresnewhot.BookCitySelfResNewHotSelfResFragment;
import com.zalratec.bookcity.bookcityselfres.bookcityselfressort.BookCitySelfResSortSelfResFragment;
import com.zalratec.bookcity.bookcityselfres.bookcityselfressort.BookCitySelfResSortSublistItemFragment;
import com.zalratec.bookread.bookreadpdf.pdfviewshow.PDFViewShowActivity;
import com.zalratec.bookread.bookreadtxt.txtviewshow.BookReadViewShow;
import com.zalratec.bookshelf.bookshelfmain.BookShelfFragment;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class BookCitySelfResTest extends DataListTestCase {
	private static final String LIST_PAGE = "file:///android_asset/pages/selfreslist.html";

	/** Logs in, opens the main page on the book city tab, as the launcher does, and taps the 自主资源 segment. */
	private View openSelfResSegment() throws Exception {
		startServerAndLogin();
		openMain(R.id.radioBookCity);
		layout();
		BookCityFragment city = (BookCityFragment) top();
		ViewGroup segments = (ViewGroup) city.getView().findViewById(R.id.bookcity_title);
		assertEquals("自主资源", text(segments.getChildAt(2)));
		segments.getChildAt(2).performClick();
		ViewPager cityPager = (ViewPager) city.getView().findViewById(R.id.vBookCityPager);
		settle(cityPager);
		assertEquals(2, cityPager.getCurrentItem());
		return page(cityPager, 2).getView();
	}

	/** Runs the pager's scroll animation to its end, then the pages settle: this test reads the neighbour pages' lists. */
	@Override
	protected void settle(ViewPager pager) {
		super.settle(pager);
		// The pager sets up its neighbour pages on the next frame.
		layout();
	}

	/** The pager shows the page, and only its tab has the highlighted picture. */
	private static void assertOnTab(View segment, int tab) {
		int[] tabs = { R.id.tv_bookcityselfresnewselfrestab, R.id.tv_bookcityselfreshotselfrestab, R.id.tv_bookcityselfressortselfrestab };
		int[] shown = { R.drawable.newmedia, R.drawable.hotmedia, R.drawable.sortmedia };
		int[] hidden = { R.drawable.newmediainit, R.drawable.hotmediainit, R.drawable.sortmediainit };
		assertEquals(tab, ((ViewPager) segment.findViewById(R.id.vbookcityselfresPager)).getCurrentItem());
		for (int i = 0; i < 3; i++) {
			ImageView image = (ImageView) segment.findViewById(tabs[i]);
			assertEquals("tab " + i, i == tab ? shown[i] : hidden[i], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * The list page, once shown, asks for its first rows as list.js does; returns the ids of the
	 * rows the Java hands to the page's load(json, baseUrl).
	 */
	private List<String> firstIdsOnListPage(Fragment list) throws Exception {
		assertEquals(LIST_PAGE, lastLoaded(list));
		return firstIds(list);
	}

	/** The page's tap on a row: the resource's details, once their fields are shown and their cover fetched. */
	private BookCitySelfResDetails open(Fragment list, String id) throws Exception {
		((DocumentReadDataListFragment) list).openBook(id);
		final BookCitySelfResDetails details = (BookCitySelfResDetails) waitForTop(BookCitySelfResDetails.class);
		assertEquals(id, details.getArguments().getString("selfresId"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !text(details, R.id.selfresDetailsName).isEmpty();
			}
		});
		// The fields are shown; the cover is being fetched on its own thread.
		waitForWorkerThreads();
		layout();
		return details;
	}

	/** Taps the download icon, which the page shows in place of the open icon; returns the service it starts. */
	private Intent startDownload(BookCitySelfResDetails details, String id) {
		View downloadIcon = details.getView().findViewById(R.id.item_download);
		assertEquals(View.VISIBLE, downloadIcon.getVisibility());
		assertEquals(View.INVISIBLE, details.getView().findViewById(R.id.item_open).getVisibility());
		tap(downloadIcon);
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(DownloadSelfResService.class.getName(), service.getComponent().getClassName());
		assertEquals(id, service.getStringExtra("bookId"));
		assertEquals(2, service.getIntExtra("resType", -1));
		return service;
	}

	/** Runs the download service a page started until the resource's file is in, and lets its last broadcast arrive. */
	private void runDownload(final Intent service) throws Exception {
		Robolectric.buildIntentService(DownloadSelfResService.class, service).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new BookInfoDao(context).getSelfResState(service.getStringExtra("bookId")) == BookInfoDao.BOOK_STATE_DOWNLOADED;
			}
		});
		layout();
	}

	/** Taps the download icon and runs the service it starts; the open icon takes its place once the file is in. */
	private void download(BookCitySelfResDetails details, String id) throws Exception {
		runDownload(startDownload(details, id));
		assertEquals(View.VISIBLE, details.getView().findViewById(R.id.item_open).getVisibility());
		assertEquals(View.INVISIBLE, details.getView().findViewById(R.id.item_download).getVisibility());
	}

	/** Taps the open icon; returns what it started. */
	private Intent openFile(BookCitySelfResDetails details) {
		tap(details.getView().findViewById(R.id.item_open));
		return shadowOf(main).getNextStartedActivity();
	}

	private void back(BookCitySelfResDetails details) {
		tap(details.getView().findViewById(R.id.iv_selfresdetailtitlebarback));
		assertTrue(top() instanceof BookCityFragment);
	}

	/**
	 * On a narrow screen (text measured as drawn, with native graphics) the category's labels
	 * overflow their row, so the row shows the "more" icon whose popup holds them all.
	 */
	@Test
	@Config(qualifiers = "w200dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theNewHotAndCategoryPagesListResourcesAndASubCategoryLabelNarrowsTheList() throws Exception {
		View segment = openSelfResSegment();
		ViewPager pager = (ViewPager) segment.findViewById(R.id.vbookcityselfresPager);
		assertOnTab(segment, 0);
		tap(segment.findViewById(R.id.tv_bookcityselfreshotselfrestab));
		assertOnTab(segment, 1);
		tap(segment.findViewById(R.id.tv_bookcityselfressortselfrestab));
		assertOnTab(segment, 2);
		tap(segment.findViewById(R.id.tv_bookcityselfresnewselfrestab));
		assertOnTab(segment, 0);
		swipe(pager, 1);
		assertOnTab(segment, 1);
		swipe(pager, 1);
		assertOnTab(segment, 2);
		swipe(pager, -1);
		assertOnTab(segment, 1);

		assertTrue(page(pager, 0) instanceof BookCitySelfResNewHotSelfResFragment);
		assertEquals(Arrays.asList("3", "2", "1"), firstIdsOnListPage(page(pager, 0)));
		assertEquals(Arrays.asList("3", "1", "2"), firstIdsOnListPage(page(pager, 1)));

		tap(segment.findViewById(R.id.tv_bookcityselfressortselfrestab));
		assertTrue(page(pager, 2) instanceof BookCitySelfResSortSelfResFragment);
		final AdapterView<?> sorts = (AdapterView<?>) page(pager, 2).getView().findViewById(R.id.gv_BookCitSelfResSortList);
		// The grid is built, then built again with the categories' covers from the server.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				if (sorts.getChildCount() != 2)
					return false;
				for (int i = 0; i < 2; i++)
					if (shadowOf(sorts.getChildAt(i).findViewById(R.id.SelfResSortCount).getBackground()).getCreatedFromResId() == R.drawable.booksortbk)
						return false;
				return true;
			}
		});
		assertEquals("学习资料", text(sorts.getChildAt(0).findViewById(R.id.SelfResSortName)));
		assertEquals("2", text(sorts.getChildAt(0).findViewById(R.id.SelfResSortCount)));
		assertEquals("课件", text(sorts.getChildAt(1).findViewById(R.id.SelfResSortName)));
		assertEquals("1", text(sorts.getChildAt(1).findViewById(R.id.SelfResSortCount)));

		sorts.performItemClick(sorts.getChildAt(0), 0, 0);
		BookCitySelfResSortSublistItemFragment list = (BookCitySelfResSortSublistItemFragment) waitForTop(BookCitySelfResSortSublistItemFragment.class);
		View view = list.getView();
		assertEquals("学习资料->全部", text(view.findViewById(R.id.iv_bookcitySelfResSortListFragmenttip)));
		assertEquals(Arrays.asList("1", "2"), firstIdsOnListPage(list));
		ViewGroup row = (ViewGroup) view.findViewById(R.id.rly_BookCitySelfResSortSubFragmentlist);
		assertEquals("全部", text(row.findViewById(3)));
		assertEquals("指南", text(row.findViewById(31)));
		assertNull(row.findViewById(32));

		tap(row.findViewById(31));
		assertSame(list, top());
		assertEquals("学习资料->指南", text(view.findViewById(R.id.iv_bookcitySelfResSortListFragmenttip)));
		assertEquals(Arrays.asList("1"), firstIdsOnListPage(list));

		View more = view.findViewById(R.id.Iv_BookCitySelfResSortSubListFragmentMore);
		assertEquals(View.VISIBLE, more.getVisibility());
		tap(more);
		PopupWindow popup = (PopupWindow) field(list, "popupWindowTop");
		assertTrue(popup.isShowing());
		View all = popup.getContentView();
		assertEquals("全部", text(all.findViewById(3)));
		assertEquals("指南", text(all.findViewById(31)));
		tap(all.findViewById(32));
		assertFalse(popup.isShowing());
		assertEquals("学习资料->须知", text(view.findViewById(R.id.iv_bookcitySelfResSortListFragmenttip)));
		assertEquals(Arrays.asList("2"), firstIdsOnListPage(list));

		tap(view.findViewById(R.id.iv_bookcitySelfResSortListFragmentback));
		assertTrue(top() instanceof BookCityFragment);
		// A category answered after the shelf tab was tapped opens nothing.
		tapThenLeaveForTheShelf(sorts, 1);
		assertTrue(top() instanceof BookShelfFragment);
	}

	@Test
	public void aResourcesDetailsShowItsCoverAndFieldsDownloadItAndOpenItByType() throws Exception {
		View segment = openSelfResSegment();
		ViewPager pager = (ViewPager) segment.findViewById(R.id.vbookcityselfresPager);
		Fragment newest = page(pager, 0);
		Fragment hot = page(pager, 1);

		BookCitySelfResDetails details = open(newest, "1");
		assertEquals("阅读器使用指南", text(details, R.id.selfresDetailsName));
		assertEquals("王明", text(details, R.id.selfresDetailsAuthor));
		assertEquals("本馆", text(details, R.id.selfresDetailsPublisher));
		assertEquals("2024-01-05", text(details, R.id.selfrespublisherDate));
		assertEquals("两页的使用说明。", text(details, R.id.selfresDetailsredesc));
		assertEquals("guide.pdf", text(details, R.id.selfrespublisherFileName));
		// The cover is the resource's picture from the server (24 x 32), scaled to the placeholder's size.
		final ImageView cover = (ImageView) details.getView().findViewById(R.id.selfresDetailsthumbnail);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.pdfinit;
			}
		});
		String source = shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getDescription();
		assertTrue(source, source.contains("width 24 and height 32"));
		assertNull(shadowOf(main).getNextStartedActivity());
		Intent first = startDownload(details, "1");
		back(details);

		// Resource 1's download ends while resource 2's details are open: they still offer resource 2's download.
		details = open(hot, "2");
		assertEquals("readme.txt", text(details, R.id.selfrespublisherFileName));
		runDownload(first);
		download(details, "2");
		Intent reader = openFile(details);
		assertEquals(BookReadViewShow.class.getName(), reader.getComponent().getClassName());
		assertEquals(FileUtil.SCHOOL_PATH + "2.txt", reader.getStringExtra("filePath"));
		assertEquals("", reader.getStringExtra("password"));
		assertEquals("读者须知", reader.getStringExtra("bookName"));
		assertEquals(2, reader.getIntExtra("type", -1));
		back(details);

		details = open(newest, "1");
		assertEquals(View.VISIBLE, details.getView().findViewById(R.id.item_open).getVisibility());
		reader = openFile(details);
		assertEquals(PDFViewShowActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(FileUtil.SCHOOL_PATH + "1.pdf", reader.getStringExtra("filePath"));
		assertEquals("", reader.getStringExtra("password"));
		assertEquals("1", reader.getStringExtra("bookId"));
		assertEquals("0", reader.getStringExtra("currentPage"));
		assertEquals("阅读器使用指南", reader.getStringExtra("bookName"));
		assertEquals("王明", reader.getStringExtra("fileAuthor"));
		assertEquals(2, reader.getIntExtra("type", -1));
		back(details);

		details = open(newest, "3");
		assertEquals("slides.docx", text(details, R.id.selfrespublisherFileName));
		download(details, "3");
		Intent other = openFile(details);
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(Uri.fromFile(new File(FileUtil.SCHOOL_PATH + "3.docx")), other.getData());
	}
}
