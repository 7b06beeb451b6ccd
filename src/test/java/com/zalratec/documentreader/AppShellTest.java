/*
 * Tests the app shell. It covers launcher routing from the welcome page to the main page, tab
 * switching gated on network and login, logins that end while the main activity is stopped, the
 * login page's checks and server switch, QR-code filling of the login form, and the double-back
 * exit. Activities are driven through Robolectric controllers, and toasts and started intents are
 * read from shadows. A LibraryServer is started with port 0 and addressed through port(), and
 * credentials stored with SysConfigDao decide whether a tab can skip the login page.
 */
package com.zalratec.documentreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.SysConfigDao;
import com.pellato.data.service.CacheDataService;
import com.pellato.data.util.FileUtil;
import com.qrcode.main.QrCodeCapture;
import com.zalratec.AppTestCase;
import com.zalratec.bookcity.bookcitymain.BookCityFragment;
import com.zalratec.bookshelf.bookshelfmain.BookShelfFragment;
import com.zalratec.personage.personagemain.PerSonageFragement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.LibraryServer;

public class AppShellTest extends AppTestCase {

	private Fragment content(ReaderMainPage main) {
		// The fragment in R.id.content is the page that the selected bottom tab shows.
		return main.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private LogEnterPage openLogin() {
		// Passes the personage tab as the tab that asked for login, the same extra the main page
		// sends.
		return Robolectric.buildActivity(LogEnterPage.class,
				new Intent(context, LogEnterPage.class).putExtra("clickRadioButtonId", R.id.radioPersonage)).setup().get();
	}

	private void fillLogin(Activity page, String server, String account, String password) {
		((EditText) page.findViewById(R.id.et_server)).setText(server);
		((EditText) page.findViewById(R.id.et_account)).setText(account);
		((EditText) page.findViewById(R.id.et_password)).setText(password);
		// Each call fills all three fields before clicking, so the tests can leave exactly one
		// field empty and check its own toast.
		page.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void theLauncherOpensTheShelfTab() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher entry is the welcome page rather than the main page.
		assertEquals(WelcomePage.class.getName(), launch.getComponent().getClassName());
		WelcomePage welcome = Robolectric.buildActivity(WelcomePage.class, launch).setup().get();
		// Advances the main looper's clock by two seconds, so a delayed hand-off from the welcome
		// page runs.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertTrue(welcome.isFinishing());
		// The main page is built from the welcome page's own intent, so the shelf tab must come
		// from that intent.
		ReaderMainPage main = Robolectric.buildActivity(ReaderMainPage.class, next).setup().get();
		assertTrue(((RadioButton) main.findViewById(R.id.radioBookShelf)).isChecked());
		assertTrue(content(main) instanceof BookShelfFragment);
	}

	@Test
	public void loginTabsNeedNetworkThenLoginThenShowTheirPages() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// Keeps the current network info so it can be put back later; with none active, a tab that
		// needs login only shows a toast and the shelf stays selected.
		shadowOf(cm).setActiveNetworkInfo(null);
		ReaderMainPage main = openMain(R.id.radioBookShelf);
		((RadioButton) main.findViewById(R.id.radioBookCity)).setChecked(true);
		assertEquals("网络没有开启", ShadowToast.getTextOfLatestToast());
		assertTrue(((RadioButton) main.findViewById(R.id.radioBookShelf)).isChecked());
		assertTrue(content(main) instanceof BookShelfFragment);

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back but no credentials stored, the personage tab ends in starting
		// LogEnterPage for a result. The check is polled because it does not happen at once.
		server = LibraryServer.start(0);
		((RadioButton) main.findViewById(R.id.radioPersonage)).setChecked(true);
		final ReaderMainPage page = main;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(page).peekNextStartedActivityForResult() != null;
			}
		});
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LogEnterPage.class.getName(), login.getComponent().getClassName());
		assertEquals(R.id.radioPersonage, login.getIntExtra("clickRadioButtonId", 0));

		// Once credentials for the running server are stored, both login tabs pass and show their
		// own fragments.
		new SysConfigDao(context).add("127.0.0.1:" + server.port(), "reader", "123456");
		((RadioButton) main.findViewById(R.id.radioBookCity)).setChecked(true);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return content(page) instanceof BookCityFragment;
			}
		});
		((RadioButton) main.findViewById(R.id.radioPersonage)).setChecked(true);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return content(page) instanceof PerSonageFragement;
			}
		});
	}

	/** Taps the tab and sends the app to the background until its login thread has ended. */
	private void tapAndLeave(ActivityController<ReaderMainPage> controller, int tab) throws Exception {
		((RadioButton) controller.get().findViewById(tab)).setChecked(true);
		// Stopping the activity before the worker threads end makes the login finish while the app
		// is in the background; resuming afterwards lets the test see what it left.
		controller.pause().stop();
		waitForWorkerThreads();
		layout();
		controller.restart().start().resume();
	}

	@Test
	public void aLoginThatEndsWhileTheAppIsInTheBackgroundShowsItsOutcomeOnReturn() throws Exception {
		// With the first stored credentials, the background login ends on the login page for a
		// result and the shelf tab is checked again. After the update below, the same steps reach
		// the personage page.
		startServer("reader", "wrong");
		ActivityController<ReaderMainPage> controller = Robolectric.buildActivity(ReaderMainPage.class,
				new Intent(context, ReaderMainPage.class).putExtra("clickRadioButtonId", R.id.radioBookShelf)).setup();
		final ReaderMainPage main = controller.get();
		tapAndLeave(controller, R.id.radioPersonage);
		assertEquals(LogEnterPage.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(((RadioButton) main.findViewById(R.id.radioBookShelf)).isChecked());

		new SysConfigDao(context).update("127.0.0.1:" + server.port(), "reader", "123456");
		tapAndLeave(controller, R.id.radioPersonage);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return content(main) instanceof PerSonageFragement;
			}
		});
	}

	@Test
	public void theLoginPageChecksSavesAndWipesDataOfAnOldServer() throws Exception {
		LogEnterPage page = openLogin();
		// Each empty field has its own toast, checked in the order server, account, password.
		fillLogin(page, "", "reader", "123456");
		assertEquals("服务器输入不能为空", ShadowToast.getTextOfLatestToast());
		fillLogin(page, "127.0.0.1:1", "", "123456");
		assertEquals("账号输入不能为空", ShadowToast.getTextOfLatestToast());
		fillLogin(page, "127.0.0.1:1", "reader", "");
		assertEquals("密码输入不能为空", ShadowToast.getTextOfLatestToast());

		startServerAndLogin();
		// A book record plus its file on disk give the later server switch something to wipe.
		new BookInfoDao(context).add("4", "山水笔记", "", 1, 1, "book/", "txt", 0, 0, "", "", "", 0, -1, 0, 0, "", "", 0);
		new File(FileUtil.BOOK_PATH).mkdirs();
		new File(FileUtil.BOOK_PATH + "4.txt").createNewFile();
		LibraryServer other = LibraryServer.start(0);
		try {
			page = openLogin();
			fillLogin(page, "127.0.0.1:" + other.port(), "reader", "wrong");
			// A failed login on another server keeps the old server setting and the old books.
			waitForToast("服务器地址,用户名或密码错误");
			assertEquals("127.0.0.1:" + server.port(), new SysConfigDao(context).findOne().get("server"));
			assertNotNull(new BookInfoDao(context).findList(0));

			fillLogin(page, "127.0.0.1:" + other.port(), "reader", "123456");
			// A successful login on a new server stores it and deletes the book list and the whole
			// ROOT_PATH tree. It then starts CacheDataService and the main page on the personage
			// tab, and finishes the login page.
			waitForToast("登录成功");
			assertEquals("127.0.0.1:" + other.port(), new SysConfigDao(context).findOne().get("server"));
			assertNull(new BookInfoDao(context).findList(0));
			assertFalse(new File(FileUtil.ROOT_PATH).exists());
			assertEquals(CacheDataService.class.getName(), shadowOf(page).getNextStartedService().getComponent().getClassName());
			Intent main = shadowOf(page).getNextStartedActivity();
			assertEquals(ReaderMainPage.class.getName(), main.getComponent().getClassName());
			assertEquals(R.id.radioPersonage, main.getIntExtra("clickRadioButtonId", 0));
			assertTrue(page.isFinishing());
		} finally {
			// Stopping the second server in finally keeps it from running on after a failed
			// assertion.
			other.stop();
		}
	}

	/** Shows the QR code of the text to the scanner's camera and hands its answer to the login page. */
	private void scan(LogEnterPage page, String text) throws Exception {
		page.findViewById(R.id.iv_logenterscancode).performClick();
		Intent scanIntent = shadowOf(page).getNextStartedActivityForResult().intent;
		// The scanner is started for a result with the scan type set to login.
		assertEquals("login", scanIntent.getStringExtra("scancodetype"));
		QrCodeCapture scanner = Robolectric.buildActivity(QrCodeCapture.class, scanIntent).setup().get();
		SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder();
		// Calling surfaceCreated on the fake holder's callbacks is what lets the scanner open its
		// camera; the camera is then read through the field helper.
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view)).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = (Camera) field(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is square, with the preview height as its side, so it fits in the frame's rows.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		// An NV21 preview frame is a luma plane of width*height bytes followed by half as many
		// chroma bytes; for example, a 640x480 preview needs 460800 bytes, of which 307200 are
		// luma.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// Passes the scanner's result intent back, as the system would, so the login page handles
		// it as a returned scan.
		shadowOf(page).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
	}

	@Test
	public void theScanButtonFillsServerAndAccountFromAQrCode() throws Exception {
		LogEnterPage page = openLogin();
		// A JSON payload fills both the server and the account, while a URL payload fills the
		// server with host and port only.
		scan(page, "{\"server\":\"10.0.0.8:8080\",\"user\":\"teacher\"}");
		assertEquals("10.0.0.8:8080", ((EditText) page.findViewById(R.id.et_server)).getText().toString());
		assertEquals("teacher", ((EditText) page.findViewById(R.id.et_account)).getText().toString());
		scan(page, "http://192.168.1.20:9090/library/");
		assertEquals("192.168.1.20:9090", ((EditText) page.findViewById(R.id.et_server)).getText().toString());
	}

	@Test
	public void backTwiceWithinTheIntervalLeaves() throws Exception {
		ReaderMainPage main = openMain(R.id.radioBookShelf);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A second back press right after the first, within the interval, finishes the main page.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
