package com.zalratec;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.SysConfigDao;
import com.pellato.data.service.DownloadService;
import com.pellato.data.util.DBOpenHelper;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.LoginUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

import server.LibraryServer;

/** Base of the app's tests: each test starts with an empty database and ROOT_PATH; a server it starts is stopped. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected final Application context = RuntimeEnvironment.getApplication();
	protected LibraryServer server;

	/**
	 * The device: its storage card is mounted (the shelf opens nothing without it) and it keeps a
	 * sticky battery broadcast, which the TXT reader's page footer reads.
	 */
	@Before
	public void device() {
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
