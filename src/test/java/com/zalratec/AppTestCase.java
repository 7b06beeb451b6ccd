package com.zalratec;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.SysConfigDao;
import com.pellato.data.service.DownloadService;
import com.pellato.data.util.DBOpenHelper;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.LoginUtil;
import com.zalratec.bookread.bookreadtxt.txtviewshow.BookReadViewShow;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderMainPage;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import server.LibraryServer;

/**
 * Base of the app's tests: each test starts with an empty database and ROOT_PATH; a server it starts is stopped.
 * It holds the helpers the tests of the main page's screens share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected final Application context = RuntimeEnvironment.getApplication();
	protected LibraryServer server;
	/** The main page a test opened with openMain. */
	protected ReaderMainPage main;

	/**
	 * The device: its storage card is mounted (the shelf opens nothing without it) and it keeps a
	 * sticky battery broadcast, which the TXT reader's page footer reads.
	 */
	@Before
	public void device() {
		// A phone used by touch: only views focusable in touch mode take focus.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
	}

	/** Starts the library server and saves its address with the given account, as the login page does. */
	protected void startServer(String account, String password) throws Exception {
		server = LibraryServer.start(0);
		new SysConfigDao(context).add("127.0.0.1:" + server.port(), account, password);
	}

	protected void startServerAndLogin() throws Exception {
		startServer("reader", "123456");
		if (LoginUtil.login(context) != 1)
			throw new AssertionError("login failed");
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** Waits until no thread runs the app's code: a test's last worker threads end before the database is reset under them. */
	protected static void waitForWorkerThreads() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
					if (thread.getKey() != Thread.currentThread())
						for (StackTraceElement frame : thread.getValue())
							if (frame.getClassName().startsWith("com.zalratec.") || frame.getClassName().startsWith("com.pellato."))
								return false;
				return true;
			}
		});
	}

	/** Waits until so many threads wait for a lock, as the server's requests do while a test holds the server. */
	protected static void waitForBlockedThreads(final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				int blocked = 0;
				for (Thread thread : Thread.getAllStackTraces().keySet())
					if (thread.getState() == Thread.State.BLOCKED)
						blocked++;
				return blocked >= count;
			}
		});
	}

	/** A private field of the app's object, as a test cannot reach it otherwise. */
	protected static Object field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Downloads a borrowed book with the app's DownloadService, as the book pages start it. */
	protected void downloadBook(final String bookId) throws Exception {
		Intent intent = new Intent().putExtra("bookId", bookId).putExtra("resType", 0);
		Robolectric.buildIntentService(DownloadService.class, intent).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new BookInfoDao(context).getBookState(bookId, 0) == BookInfoDao.BOOK_STATE_DOWNLOADED;
			}
		});
	}

	/** Opens the main page on the tab (a bottom radio button), as the launcher does. */
	protected ReaderMainPage openMain(int tab) {
		main = Robolectric.buildActivity(ReaderMainPage.class,
				new Intent(context, ReaderMainPage.class).putExtra("clickRadioButtonId", tab)).setup().get();
		return main;
	}

	/** Runs the main looper for 100 ms, so what the app posted runs and the window lays out. */
	protected static void layout() {
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
	}

	/** The screen shown on top in the main page's content. */
	protected Fragment top() {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	protected Fragment waitForTop(final Class<?> type) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				return type.isInstance(top());
			}
		});
		return top();
	}

	protected void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		layout();
	}

	protected Intent nextStarted() {
		Intent started = shadowOf(main).getNextStartedActivity();
		assertNotNull("no reader was started", started);
		return started;
	}

	protected static void tap(View view) {
		view.performClick();
		layout();
	}

	protected static void tap(AdapterView<?> grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		layout();
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	protected static String text(Fragment screen, int id) {
		return text(screen.getView().findViewById(id));
	}

	protected static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	protected static void waitForText(final Fragment screen, final int id, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(screen, id));
			}
		});
	}

	protected static void waitForToast(final String toast) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** How far the scroll view that holds the view has scrolled down. */
	protected static int scrolled(View inside) {
		while (!(inside instanceof ScrollView))
			inside = (View) inside.getParent();
		return inside.getScrollY();
	}

	/** The started activity is the TXT reader on book 3, downloaded with its licence key. */
	protected static void assertReadsBook3(Intent reader) {
		assertEquals(BookReadViewShow.class.getName(), reader.getComponent().getClassName());
		assertEquals(FileUtil.BOOK_PATH + "3.txt", reader.getStringExtra("filePath"));
		assertEquals("key-chunjiang-3", reader.getStringExtra("password"));
		assertEquals("3", reader.getStringExtra("bookId"));
		assertEquals("春江花月", reader.getStringExtra("bookName"));
		assertEquals("林溪", reader.getStringExtra("fileAuthor"));
		assertEquals(0, reader.getIntExtra("type", -1));
	}

	protected static Fragment page(ViewPager pager, int position) {
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
	}

	/** Drags the pager by more than half its width, as a finger does (1: to the next page, -1: back), and lets it settle. */
	protected void swipe(ViewPager pager, int direction) {
		settle(pager);
		pager.beginFakeDrag();
		pager.fakeDragBy(-direction * pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		settle(pager);
	}

	/**
	 * Runs the pager's scroll animation to its end (Robolectric draws no frames, which would run it).
	 * The neighbour pages are set up on the next frame, which is left to the caller: the book tab's
	 * recommend page, once set up, sets the search type.
	 */
	protected void settle(ViewPager pager) {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		pager.computeScroll();
		pager.computeScroll();
	}

	@After
	public void resetAppState() throws Exception {
		waitForWorkerThreads();
		if (server != null)
			server.stop();
		Field field = DBOpenHelper.class.getDeclaredField("instance");
		field.setAccessible(true);
		DBOpenHelper helper = (DBOpenHelper) field.get(null);
		if (helper != null)
			helper.close();
		field.set(null, null);
		FileUtil.delete(new File(FileUtil.ROOT_PATH));
	}
}
