package com.zalratec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Base of the tests of the list screens (DocumentReadDataListFragment): what the Java hands to the list's WebView page. */
public abstract class DataListTestCase extends AppTestCase {

	protected String baseUrl() {
		return "http://127.0.0.1:" + server.port() + "/";
	}

	protected static WebView webView(Fragment list) {
		return (WebView) list.getView().findViewById(R.id.documentreadlist_webview);
	}

	/** The URL or script last handed to the list's page, with the JavaScript escapes undone. */
	protected static String lastLoaded(Fragment list) {
		String url = shadowOf(webView(list)).getLastLoadedUrl();
		Matcher escape = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(url);
		StringBuffer text = new StringBuffer();
		while (escape.find())
			escape.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
		return escape.appendTail(text).toString();
	}

	/** Waits until the list's page got a call of the page function, and returns that call. */
	protected static String waitForCall(final Fragment list, final String function) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lastLoaded(list).startsWith("javascript:" + function + "(");
			}
		});
		return lastLoaded(list);
	}

	/** The items the Java hands to the page's load(json, baseUrl). */
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> loaded(Fragment list) throws Exception {
		String script = waitForCall(list, "load");
		assertTrue(script, script.endsWith("','" + baseUrl() + "')"));
		String json = script.substring("javascript:load('".length(), script.lastIndexOf("','"));
		return new ObjectMapper().readValue(json, List.class);
	}

	/** The page asks for a page of its list, as list.js does once shown; returns the items the Java hands to the page's load(). */
	protected List<Map<String, Object>> getMore(Fragment list, int page) throws Exception {
		assertNotNull("the page is shown", list.getView());
		assertSame(list, shadowOf(webView(list)).getJavascriptInterface("Android"));
		((DocumentReadDataListFragment) list).getMore(page);
		return loaded(list);
	}

	/** The first page of a list, as the page asks for it once loaded. */
	protected List<Map<String, Object>> firstPage(Fragment list) throws Exception {
		return getMore(list, 1);
	}

	protected List<String> firstIds(Fragment list) throws Exception {
		return ids(firstPage(list));
	}

	protected static List<String> ids(List<Map<String, Object>> items) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> item : items)
			ids.add(item.get("id").toString());
		return ids;
	}

	/** The page params the Java gives the page (getParams), as the page reads them. */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> pageParams(DocumentReadDataListFragment list) throws Exception {
		return new ObjectMapper().readValue(list.getParams(), Map.class);
	}

	protected static int type(DocumentReadDataListFragment list) throws Exception {
		return ((Number) pageParams(list).get("type")).intValue();
	}

	/** Taps a cell of a book city category grid and then the shelf tab, before the server's answer is handled; lets the answer come. */
	protected void tapThenLeaveForTheShelf(AdapterView<?> grid, int position) throws Exception {
		grid.performItemClick(grid.getChildAt(position), position, position);
		main.findViewById(R.id.radioBookShelf).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		waitForWorkerThreads();
		layout();
	}
}
