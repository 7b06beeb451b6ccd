package com.zalratec.bookcity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadMediaService;
import com.pellato.data.util.FileUtil;
import com.zalratec.AppTestCase;
import com.zalratec.bookcity.bookcitymain.BookCityFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediadetails.BookCityMediaDetails;
import com.zalratec.bookcity.bookcitymedia.bookcitymediahot.BookCityMediaHotMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediamain.BookCityMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymedianew.BookCityMediaNewMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediasort.BookCityMediaSortMediaFragment;
import com.zalratec.bookcity.bookcitymedia.bookcitymediasort.BookCityMediaSortSublistItemFragment;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderMainPage;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.zalratec.ui.SegmentView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookCityMediaTest extends AppTestCase {
	private static final String PAGES = "file:///android_asset/pages/";
	private ReaderMainPage main;

	/** Logs in, opens the main page on the book city tab, as the launcher does, and taps the 有声 segment. */
	private BookCityMediaFragment openMedia() throws Exception {
		startServerAndLogin();
		main = Robolectric.buildActivity(ReaderMainPage.class,
				new Intent(context, ReaderMainPage.class).putExtra("clickRadioButtonId", R.id.radioBookCity)).setup().get();
		layout();
		BookCityFragment city = (BookCityFragment) top();
		tap(((SegmentView) city.getView().findViewById(R.id.bookcity_title)).getChildAt(1));
		ViewPager segments = (ViewPager) city.getView().findViewById(R.id.vBookCityPager);
		assertEquals(1, segments.getCurrentItem());
		return (BookCityMediaFragment) page(segments, 1);
	}

	private static void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
	}

	private static void tap(View view) {
		view.performClick();
		layout();
	}

	private static void tap(AdapterView<?> grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		layout();
	}

	/** The screen shown on top in the main page's content. */
	private Fragment top() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private Fragment waitForTop(final Class<?> type) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				return type.isInstance(top());
			}
		});
		return top();
	}

	private static Fragment page(ViewPager pager, int position) {
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
	}

	private static ViewPager mediaPager(BookCityMediaFragment media) {
		return (ViewPager) media.getView().findViewById(R.id.vbookcitymediaPager);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static WebView webView(DocumentReadDataListFragment list) {
		return (WebView) list.getView().findViewById(R.id.documentreadlist_webview);
	}

	/** What the Java last handed to the list's WebView, with the JavaScript escapes undone. */
	private static String loaded(DocumentReadDataListFragment list) {
		String url = shadowOf(webView(list)).getLastLoadedUrl();
		Matcher escape = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(url);
		StringBuffer text = new StringBuffer();
		while (escape.find())
			escape.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
		return escape.appendTail(text).toString();
	}

	/** The page asks for its first rows, as list.js does once loaded; returns the rows the Java hands to the page's load(). */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> firstPage(final DocumentReadDataListFragment list) throws Exception {
		assertSame(list, shadowOf(webView(list)).getJavascriptInterface("Android"));
		list.getMore(1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return loaded(list).startsWith("javascript:load(");
			}
		});
		String script = loaded(list);
		assertTrue(script, script.endsWith("','http://127.0.0.1:" + server.port() + "/')"));
		return new ObjectMapper().readValue(script.substring("javascript:load('".length(), script.lastIndexOf("','")), List.class);
	}

	private List<String> firstIds(DocumentReadDataListFragment list) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> row : firstPage(list))
			ids.add(row.get("id").toString());
		return ids;
	}

	/** The page params the Java gives the page (getParams), as the page reads them. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> pageParams(DocumentReadDataListFragment list) throws Exception {
		return new ObjectMapper().readValue(list.getParams(), Map.class);
	}

	/** The media tab shows the page: its pager position and, on its tab only, the plain image. */
	private static void assertOnPage(BookCityMediaFragment media, int page) {
		int[] tabs = { R.id.tv_bookcitymedianewmediatab, R.id.tv_bookcitymediahotmediatab, R.id.tv_bookcitymediasortmediatab };
		int[] shown = { R.drawable.newmedia, R.drawable.hotmedia, R.drawable.sortmedia };
		int[] hidden = { R.drawable.newmediainit, R.drawable.hotmediainit, R.drawable.sortmediainit };
		assertEquals(page, mediaPager(media).getCurrentItem());
		for (int i = 0; i < 3; i++) {
			ImageView tab = (ImageView) media.getView().findViewById(tabs[i]);
			assertEquals("tab " + i, i == page ? shown[i] : hidden[i], shadowOf(tab.getDrawable()).getCreatedFromResId());
		}
	}

	/** Drags the pager by more than half its width, as a finger does (1: to the next page, -1: back), and lets it settle. */
	private static void swipe(ViewPager pager, int direction) {
		settle(pager);
		pager.beginFakeDrag();
		pager.fakeDragBy(-direction * pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		settle(pager);
	}

	/** Runs the pager's scroll animation to its end (Robolectric draws no frames, which would run it). */
	private static void settle(ViewPager pager) {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		pager.computeScroll();
		pager.computeScroll();
	}

	/** The colour in the middle of a category cell's cover (the background of its count view), or 0 while it has none. */
	private static int coverColour(AdapterView<?> grid, int position) {
		Drawable cover = grid.getChildAt(position).findViewById(R.id.MediaSortCount).getBackground();
		if (!(cover instanceof BitmapDrawable))
			return 0;
		Bitmap bitmap = ((BitmapDrawable) cover).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void theMediaTabsAndSwipesSwitchNewHotAndCategoryPagesAndTheNewAndHotPagesLoadTheirLists() throws Exception {
		BookCityMediaFragment media = openMedia();
		ViewPager pager = mediaPager(media);
		assertEquals(3, pager.getAdapter().getCount());
		Class<?>[] pages = { BookCityMediaNewMediaFragment.class, BookCityMediaHotMediaFragment.class,
				BookCityMediaSortMediaFragment.class };
		int[] tabs = { R.id.tv_bookcitymedianewmediatab, R.id.tv_bookcitymediahotmediatab, R.id.tv_bookcitymediasortmediatab };
		assertOnPage(media, 0);
		for (int tab : new int[] { 1, 2, 0 }) {
			tap(media.getView().findViewById(tabs[tab]));
			assertOnPage(media, tab);
			assertTrue(pages[tab].isInstance(page(pager, tab)));
		}
		swipe(pager, 1);
		assertOnPage(media, 1);
		swipe(pager, 1);
		assertOnPage(media, 2);
		swipe(pager, -1);
		assertOnPage(media, 1);
		swipe(pager, -1);
		assertOnPage(media, 0);

		DocumentReadDataListFragment newest = (DocumentReadDataListFragment) page(pager, 0);
		assertEquals(PAGES + "bookcitymedianew.html", loaded(newest));
		assertFalse(pageParams(newest).containsKey("type"));
		List<Map<String, Object>> albums = firstPage(newest);
		assertEquals(2, albums.size());
		assertEquals("2", albums.get(0).get("id"));
		assertEquals("山河故事", albums.get(0).get("title"));
		assertEquals("孙悦", albums.get(0).get("reciter"));
		assertEquals("images/media2.png", albums.get(0).get("headImage"));
		assertEquals("1", albums.get(1).get("id"));

		DocumentReadDataListFragment hot = (DocumentReadDataListFragment) page(pager, 1);
		assertEquals(PAGES + "booklist.html", loaded(hot));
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

		tap(grid, 0);
		BookCityMediaSortSublistItemFragment list = (BookCityMediaSortSublistItemFragment) waitForTop(BookCityMediaSortSublistItemFragment.class);
		assertEquals("BookCityMediaSortSublistItemFragment",
				main.getSupportFragmentManager().getBackStackEntryAt(main.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
		View view = list.getView();
		TextView title = (TextView) view.findViewById(R.id.iv_bookcityMediaSortListFragmenttip);
		assertEquals("诗文朗诵->全部", text(title));
		ViewGroup row = (ViewGroup) view.findViewById(R.id.rly_BookCityMediaSortSubFragmentlist);
		assertEquals("全部", text(row.findViewById(7)));
		assertEquals("古诗", text(row.findViewById(71)));
		assertNull(row.findViewById(72));
		assertEquals(PAGES + "booklist.html", loaded(list));
		assertEquals(2, pageParams(list).get("type"));
		assertEquals(Arrays.asList("1"), firstIds(list));

		View more = view.findViewById(R.id.Iv_BookCityMediaSortSubListFragmentMore);
		assertEquals(View.VISIBLE, more.getVisibility());
		tap(more);
		PopupWindow popup = (PopupWindow) field(list, "popupWindowTop");
		assertTrue(popup.isShowing());
		View all = popup.getContentView();
		assertEquals("全部", text(all.findViewById(7)));
		assertEquals("古诗", text(all.findViewById(71)));
		assertEquals("散文", text(all.findViewById(72)));
		tap(all.findViewById(72));
		assertFalse(popup.isShowing());
		assertEquals("诗文朗诵->散文", text(title));
		assertEquals(PAGES + "booklist.html", loaded(list));
		assertEquals(Collections.emptyList(), firstIds(list));
		tap(row.findViewById(71));
		assertEquals("诗文朗诵->古诗", text(title));
		assertEquals(Arrays.asList("1"), firstIds(list));

		tap(view.findViewById(R.id.iv_bookcityMediaSortListFragmentback));
		assertTrue(top() instanceof BookCityFragment);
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
		newest.openBook("1");
		final BookCityMediaDetails details = (BookCityMediaDetails) waitForTop(BookCityMediaDetails.class);
		assertEquals("1", details.getArguments().getString("mediaId"));
		final AdapterView<?> files = (AdapterView<?>) details.getView().findViewById(R.id.bookcity_media_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				return files.getChildCount() == 2;
			}
		});
		assertEquals("晨读诗选", text(details.getView().findViewById(R.id.mediaDetailsName)));
		assertEquals("林溪", text(details.getView().findViewById(R.id.mediaDetailsAuthor)));
		assertEquals("赵青", text(details.getView().findViewById(R.id.mediaDetailsReciter)));
		assertEquals("清晨朗读的短诗。", text(details.getView().findViewById(R.id.mediaDetailsremark)));
		for (int i = 0; i < 2; i++) {
			assertEquals(String.valueOf(i + 1), text(files.getChildAt(i).findViewById(R.id.item_id)));
			assertEquals("0" + (i + 1) + ".mp3", text(files.getChildAt(i).findViewById(R.id.item_name)));
			assertEquals(View.VISIBLE, files.getChildAt(i).findViewById(R.id.item_download).getVisibility());
			assertEquals(View.INVISIBLE, files.getChildAt(i).findViewById(R.id.item_play).getVisibility());
		}

		tap(files, 0);
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(DownloadMediaService.class.getName(), download.getComponent().getClassName());
		assertEquals("1", download.getStringExtra("bookId"));
		assertEquals("1", download.getStringExtra("mediaId"));
		assertEquals(1, download.getIntExtra("resType", 0));
		assertNull(shadowOf(main).getNextStartedActivity());
		Robolectric.buildIntentService(DownloadMediaService.class, download).create().startCommand(0, 1);
		// The service's "100" broadcast turns the row to play, while the other file still downloads.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return files.getChildAt(0).findViewById(R.id.item_play).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.INVISIBLE, files.getChildAt(0).findViewById(R.id.item_download).getVisibility());
		assertEquals(View.VISIBLE, files.getChildAt(1).findViewById(R.id.item_download).getVisibility());
		File file = new File(FileUtil.ROOT_PATH + "media/1/01.mp3");
		assertEquals(8008, file.length());

		long before = System.currentTimeMillis();
		tap(files, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(file), play.getData());
		assertNull(shadowOf(main).getNextStartedService());
		Map<String, Object> album = new BookInfoDao(context).findOne("1", 1);
		assertEquals("1", album.get("pageNum").toString());
		long read = Long.parseLong(album.get("lastreadTime").toString());
		assertTrue(read >= before && read <= System.currentTimeMillis());
	}
}
