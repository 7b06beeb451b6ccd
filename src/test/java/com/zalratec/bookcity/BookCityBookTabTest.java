/*
 * Tests of the book city tab: its three-segment pager, and the book segment's four inner tabs of
 * recommend, new books, ranking and categories. Each test logs in and opens the city from the
 * shelf through openBookCity, with the segment the shelf asks for set first. List contents are
 * read from the load calls the Java makes to each list's WebView page, as DataListTestCase decodes
 * them. Monthly ranking counts are worked out from today's date with thisMonth, so they match
 * loans dated relative to now.
 */
package com.zalratec.bookcity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.zalratec.DataListTestCase;
import com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingauthorclassify.BookCityRankingAuthorClassify;
import com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingauthorrecommendclassify.BookCityRankingAuthorRecommendClassify;
import com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingbookclassify.BookCityRankingBookClassify;
import com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingmain.BookCityRankingFragment;
import com.zalratec.bookcity.bookcitybook.bookcitybookrecommendnew.BookCityBookRecommendNewBookFragment;
import com.zalratec.bookcity.bookcitybook.bookcitybooksort.BookCityBookSortFragment;
import com.zalratec.bookcity.bookcitybook.bookcitybooksort.BookCityBookSortListFragment;
import com.zalratec.bookcity.bookcitymain.BookCityFragment;
import com.zalratec.documentreader.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BookCityBookTabTest extends DataListTestCase {

	/**
	 * Logs in, opens the app on the shelf and checks the book city tab, with the segment the
	 * shelf asks for set first, as the shelf's tiles do.
	 */
	private BookCityFragment openBookCity(int segment) throws Exception {
		startServerAndLogin();
		openMain(R.id.radioBookShelf);
		// The segment is set on the main page before the city tab is checked.
		main.setBookCityItem(segment);
		((RadioButton) main.findViewById(R.id.radioBookCity)).setChecked(true);
		// waitForTop allows for the tab switch committing on a later turn of the looper.
		return (BookCityFragment) waitForTop(BookCityFragment.class);
	}

	/** The book segment's own pager of recommend, new books, ranking and categories. */
	private View bookSegment(BookCityFragment city) {
		return page((ViewPager) city.getView().findViewById(R.id.vBookCityPager), 0).getView();
	}

	private static Map<String, Object> counts(List<Map<String, Object>> items) {
		Map<String, Object> counts = new HashMap<String, Object>();
		for (Map<String, Object> item : items)
			counts.put(item.get("id").toString(), item.get("count"));
		return counts;
	}

	private static Map<String, Object> counts(Object... idsAndCounts) {
		Map<String, Object> counts = new HashMap<String, Object>();
		// Arguments come in id-count pairs; each id must be a String, and an odd count runs past
		// the end of the array.
		for (int i = 0; i < idsAndCounts.length; i += 2)
			counts.put((String) idsAndCounts[i], idsAndCounts[i + 1]);
		return counts;
	}

	/** How many of the seed's loans, lent so many days ago, fall in this month. */
	private static int thisMonth(int... daysAgo) {
		LocalDate now = LocalDate.now();
		int n = 0;
		for (int days : daysAgo)
			if (now.minusDays(days).getMonth() == now.getMonth() && now.minusDays(days).getYear() == now.getYear())
				n++;
		return n;
	}

	/** The city shows the segment: its page, its highlighted tab, and the search type that goes with it. */
	private void assertOnSegment(BookCityFragment city, int segment) {
		ViewGroup segments = (ViewGroup) city.getView().findViewById(R.id.bookcity_title);
		assertEquals(segment, ((ViewPager) city.getView().findViewById(R.id.vBookCityPager)).getCurrentItem());
		for (int i = 0; i < 3; i++)
			assertEquals("segment " + i, i == segment, segments.getChildAt(i).isSelected());
		// The main page's search type must equal the segment index.
		assertEquals(segment, main.getBookCitySearchType());
	}

	@Test
	public void theBookCityOpensOnTheSegmentTheShelfAskedForAndKeepsTheSearchTypeInStep() throws Exception {
		BookCityFragment city = openBookCity(1);
		ViewGroup segments = (ViewGroup) city.getView().findViewById(R.id.bookcity_title);
		ViewPager pager = (ViewPager) city.getView().findViewById(R.id.vBookCityPager);
		assertEquals(3, segments.getChildCount());
		assertEquals("图书", text(segments.getChildAt(0)));
		assertEquals("有声", text(segments.getChildAt(1)));
		assertEquals("自主资源", text(segments.getChildAt(2)));
		assertOnSegment(city, 1);
		// The requested segment is read once: after the city shows it, the main page's value is
		// back to 0.
		assertEquals(0, main.getBookCityItem());

		tap(segments.getChildAt(0));
		assertOnSegment(city, 0);
		tap(segments.getChildAt(2));
		assertOnSegment(city, 2);
		// A swipe of -1 drags back by 70% of the width, going from segment 2 to 1.
		swipe(pager, -1);
		assertOnSegment(city, 1);
		swipe(pager, -1);
		assertOnSegment(city, 0);
		swipe(pager, 1);
		assertOnSegment(city, 1);
	}

	@Test
	public void theBookSegmentsFourTabsSwitchPagesAndTheRecommendPageLoadsBooksAndBanners() throws Exception {
		View segment = bookSegment(openBookCity(0));
		ViewPager pager = (ViewPager) segment.findViewById(R.id.vbookcitybookPager);
		int[] tabs = { R.id.tv_bookcitybookrecommendtab, R.id.tv_bookcitybooknewbooktab, R.id.tv_bookcitybookhotsaletab,
				R.id.tv_bookcitybooksorttab };
		int[] shown = { R.drawable.recommend, R.drawable.news_book, R.drawable.list, R.drawable.classification };
		int[] hidden = { R.drawable.recommendinit, R.drawable.news_bookinit, R.drawable.listinit, R.drawable.classificationinit };
		Class<?>[] pages = { BookCityBookRecommendNewBookFragment.class, BookCityBookRecommendNewBookFragment.class,
				BookCityRankingFragment.class, BookCityBookSortFragment.class };
		// Tab 0 is current at first, so it is tapped last, after the others, to check switching
		// back to it.
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			tap(segment.findViewById(tabs[tab]));
			assertEquals(tab, pager.getCurrentItem());
			assertTrue(pages[tab].isInstance(page(pager, tab)));
			for (int i = 0; i < 4; i++) {
				ImageView image = (ImageView) segment.findViewById(tabs[i]);
				// Only the current tab shows its selected icon; each other tab shows its plain
				// one.
				assertEquals("tab " + i, i == tab ? shown[i] : hidden[i], shadowOf(image.getDrawable()).getCreatedFromResId());
			}
		}

		BookCityBookRecommendNewBookFragment recommend = (BookCityBookRecommendNewBookFragment) page(pager, 0);
		// The banner call carries absolute image URLs built from the server's base URL.
		String images = "javascript:addImages('" + baseUrl() + "images/banner.png','" + baseUrl() + "images/subject.png')";
		// Waits for the recommend page's loading threads, so lastLoaded is the banner call and not
		// the HTML page.
		waitForWorkerThreads();
		assertEquals(images, lastLoaded(recommend));
		List<Map<String, Object>> books = firstPage(recommend);
		assertEquals(Arrays.asList("1", "3", "2", "4"), ids(books));
		assertEquals("Sample Guide", books.get(0).get("bookName"));
		// The cover stays a relative path; loaded already checked that the base URL is handed
		// alongside.
		assertEquals("images/book1.png", books.get(0).get("bookCover"));
		recommend.getHeaderImages();
		// Calling getHeaderImages again makes the same banner call.
		assertEquals(images, waitForCall(recommend, "addImages"));
	}

	@Test
	public void theRankingPageShowsThreeTopListsWhoseAllOpensTotalAndMonthPages() throws Exception {
		View segment = bookSegment(openBookCity(0));
		tap(segment.findViewById(R.id.tv_bookcitybookhotsaletab));
		BookCityRankingFragment ranking = (BookCityRankingFragment) page((ViewPager) segment.findViewById(R.id.vbookcitybookPager), 2);
		List<Map<String, Object>> tops = loaded(ranking);
		// The ranking page's list holds three tops; the second entry is a reader with a userName.
		assertEquals(3, tops.size());
		assertEquals("Sample Guide", tops.get(0).get("bookName"));
		assertEquals(2, tops.get(0).get("count"));
		assertEquals("读者", tops.get(1).get("userName"));
		assertEquals(3, tops.get(1).get("count"));
		assertEquals("1", tops.get(2).get("id"));
		assertEquals(1, tops.get(2).get("count"));

		Class<?>[] screens = { BookCityRankingBookClassify.class, BookCityRankingAuthorClassify.class,
				BookCityRankingAuthorRecommendClassify.class };
		String[] titles = { "图书排行榜", "读者排行榜", "读者推书榜" };
		// Per screen, id and count pairs for the totals page; the third screen's counts are the
		// same on both pages.
		Object[][] totals = { { "1", 2, "2", 1, "3", 1, "4", 1 }, { "1", 3, "2", 2 }, { "1", 1, "2", 0, "3", 1, "4", 0 } };
		// Month counts are the loans inside this month. For example, book 1 of the book ranking
		// has loans 2 and 40 days old, so it counts 1 or 2 by the date.
		Object[][] months = { { "1", thisMonth(2, 40), "2", thisMonth(5), "3", thisMonth(400), "4", thisMonth(3) },
				{ "1", thisMonth(2, 3, 400), "2", thisMonth(5, 40) }, { "1", 1, "2", 0, "3", 1, "4", 0 } };
		for (int i = 0; i < 3; i++) {
			// The index, passed as a string, picks the book, reader or recommend ranking screen.
			ranking.showAllRank(String.valueOf(i));
			Fragment screen = waitForTop(screens[i]);
			FragmentManager fragments = main.getSupportFragmentManager();
			// The new screen is the last back stack entry, named by its class's simple name.
			assertEquals(screens[i].getSimpleName(), fragments.getBackStackEntryAt(fragments.getBackStackEntryCount() - 1).getName());
			assertEquals(titles[i], text(screen.getView().findViewById(R.id.BookCityrankingclassifytip)));
			ViewPager pages = (ViewPager) screen.getView().findViewById(R.id.vbookcityrankingbookPager);
			assertEquals(2, pages.getAdapter().getCount());
			assertEquals("2", page(pages, 0).getArguments().getString("statType"));
			// Page 0 carries statType "2" and holds totals; page 1 carries "1" and holds this
			// month's counts.
			assertEquals("1", page(pages, 1).getArguments().getString("statType"));
			assertEquals(titles[i], counts(totals[i]), counts(firstPage(page(pages, 0))));
			assertEquals(titles[i], counts(months[i]), counts(firstPage(page(pages, 1))));

			// The screen's own back button leaves it, with the city on top again.
			tap(screen.getView().findViewById(R.id.BookCityrankingclassifyback));
			assertTrue(top() instanceof BookCityFragment);
		}
	}

	/**
	 * On a narrow screen (text measured as drawn, with native graphics) the category's labels
	 * overflow their row, so the row shows the "more" icon whose popup holds them all.
	 */
	@Test
	@Config(qualifiers = "w200dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCategoryPageFillsBothGridsAndACategoryListsItsBooksBySubCategory() throws Exception {
		View segment = bookSegment(openBookCity(0));
		tap(segment.findViewById(R.id.tv_bookcitybooksorttab));
		View sorts = page((ViewPager) segment.findViewById(R.id.vbookcitybookPager), 3).getView();
		final AdapterView<?> zt = (AdapterView<?>) sorts.findViewById(R.id.gv_BookCityBookSortListzt);
		final AdapterView<?> specialty = (AdapterView<?>) sorts.findViewById(R.id.gv_BookCityBookSortListspecialty);
		// Both grids fill from the server after the tab shows; each must have its two rows.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return specialty.getChildCount() == 2 && zt.getChildCount() == 2;
			}
		});
		String[][] names = { { "文学", "技术" }, { "人文", "工程" } };
		AdapterView<?>[] grids = { zt, specialty };
		for (int g = 0; g < 2; g++)
			for (int i = 0; i < 2; i++) {
				assertEquals(names[g][i], text(grids[g].getChildAt(i).findViewById(R.id.bookSortName)));
				assertEquals("2", text(grids[g].getChildAt(i).findViewById(R.id.bookSortBookCount)));
			}

		// The second cell of the first grid opens that category's book list on its "all"
		// sub-category.
		zt.performItemClick(zt.getChildAt(1), 1, 1);
		BookCityBookSortListFragment list = (BookCityBookSortListFragment) waitForTop(BookCityBookSortListFragment.class);
		View view = list.getView();
		assertEquals("技术->全部", text(view.findViewById(R.id.iv_bookcityBookSortListFragmenttip)));
		ViewGroup row = (ViewGroup) view.findViewById(R.id.rly_BookCityBookSortSubFragmentlist);
		// Sub-category labels use view ids taken from their data: 2 for all, 21 and 22 for the
		// others.
		assertEquals("全部", text(row.findViewById(2)));
		assertEquals("软件", text(row.findViewById(21)));
		// At 200dp the third label does not fit the row, so only the popup holds it.
		assertNull(row.findViewById(22));
		ViewPager pager = (ViewPager) view.findViewById(R.id.vbookcitybookSortListPager);
		assertEquals(Arrays.asList("1", "2"), ids(firstPage(page(pager, 0))));
		assertEquals(Arrays.asList("2", "1"), ids(firstPage(page(pager, 1))));
		tap(view.findViewById(R.id.btn_bookcitybooksortlistnewtab));
		// The new-books tab moves the list's pager to page 1.
		assertEquals(1, pager.getCurrentItem());

		View more = view.findViewById(R.id.Iv_BookCityBookSortSubListFragmentMore);
		assertEquals(View.VISIBLE, more.getVisibility());
		tap(more);
		// The popup is read through field, as the screen keeps it in a private field.
		PopupWindow popup = (PopupWindow) field(list, "popupWindowTop");
		assertTrue(popup.isShowing());
		View all = popup.getContentView();
		assertEquals("全部", text(all.findViewById(2)));
		assertEquals("软件", text(all.findViewById(21)));
		tap(all.findViewById(22));
		assertFalse(popup.isShowing());
		// A popup pick closes the popup and opens a second list screen on top of the first.
		BookCityBookSortListFragment sub = (BookCityBookSortListFragment) top();
		assertNotSame(list, sub);
		assertEquals("技术->设备", text(sub.getView().findViewById(R.id.iv_bookcityBookSortListFragmenttip)));
		assertEquals("软件", text(sub.getView().findViewById(R.id.rly_BookCityBookSortSubFragmentlist).findViewById(21)));
		pager = (ViewPager) sub.getView().findViewById(R.id.vbookcitybookSortListPager);
		// The sub-category's list holds only book 2 on both of its pages.
		assertEquals(Arrays.asList("2"), ids(firstPage(page(pager, 0))));
		assertEquals(Arrays.asList("2"), ids(firstPage(page(pager, 1))));

		tap(sub.getView().findViewById(R.id.iv_bookcityBookSortListFragmentback));
		// Each list screen's back button removes that screen, returning to the city.
		tap(list.getView().findViewById(R.id.iv_bookcityBookSortListFragmentback));
		assertTrue(top() instanceof BookCityFragment);
		// The other grid's first cell opens its own category's list, with books 3 and 4.
		specialty.performItemClick(specialty.getChildAt(0), 0, 0);
		list = (BookCityBookSortListFragment) waitForTop(BookCityBookSortListFragment.class);
		assertEquals("人文->全部", text(list.getView().findViewById(R.id.iv_bookcityBookSortListFragmenttip)));
		pager = (ViewPager) list.getView().findViewById(R.id.vbookcitybookSortListPager);
		assertEquals(Arrays.asList("3", "4"), ids(firstPage(page(pager, 0))));
	}
}
