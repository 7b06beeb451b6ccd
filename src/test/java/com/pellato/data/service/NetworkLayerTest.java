/*
 * Tests the network layer against a test server that the inherited helpers start: login results,
 * the login flag, the three download services and the sync service. Each service runs on the test
 * thread through a direct onHandleIntent call. Its progress broadcasts are read back from
 * Robolectric's record of sent intents after the main looper is idled.
 */
package com.pellato.data.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.SysConfigDao;
import com.pellato.data.util.AESEncryptUtil;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.LoginUtil;
import com.zalratec.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkLayerTest extends AppTestCase {

	/**
	 * Builds the intent the download services read: the book id and the resource type, where 0 is
	 * a book, 1 media and 2 a self resource.
	 */
	private Intent download(String bookId, int resType) {
		return new Intent().putExtra("bookId", bookId).putExtra("resType", resType);
	}

	/**
	 * Returns the last rate sent with the given action, or null if none was sent. It skips "-1",
	 * which marks a service stopping rather than progress.
	 */
	private String lastRate(String action) {
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		String rate = null;
		for (Intent intent : sent) {
			if (action.equals(intent.getAction()) && !"-1".equals(intent.getStringExtra("downloadRate")))
				rate = intent.getStringExtra("downloadRate");
		}
		return rate;
	}

	private Map<String, Object> param(String key, Object value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(key, value);
		return params;
	}

	@Test
	public void loginAnswersOneZeroOrMinusOne() throws Exception {
		// The configured password is wrong, so login gives 0. After the credentials are updated it
		// gives 1, and once the server is stopped it gives -1.
		startServer("reader", "wrong");
		assertEquals(0, LoginUtil.login(context));
		new SysConfigDao(context).update("127.0.0.1:" + server.port(), "reader", "123456");
		assertEquals(1, LoginUtil.login(context));
		server.stop();
		assertEquals(-1, LoginUtil.login(context));
	}

	@Test
	public void isLoginFollowsTheTokenAndLogoutClearsIt() throws Exception {
		startServer("reader", "123456");
		// isLogin is false before any login, then follows the stored token.
		assertFalse(LoginUtil.isLogin(context));
		assertEquals(1, LoginUtil.login(context));
		assertTrue(LoginUtil.isLogin(context));
		assertTrue(LoginUtil.logout(context));
		assertFalse(LoginUtil.isLogin(context));
		// logout also clears the stored account.
		assertEquals("", new SysConfigDao(context).findOne().get("account"));
	}

	@Test
	public void downloadServiceStoresLicenceAndResumesWithRange() throws Exception {
		startServerAndLogin();
		// The licence key is fetched straight from the server first, so it can be compared with
		// what the service stores.
		String key = HttpUtil.getMapData(context, "fetchBookLicense.action", param("bookId", "4")).get("key").toString();
		DownloadService service = Robolectric.buildIntentService(DownloadService.class).create().get();
		// Idling the main looper afterwards delivers the progress work the download posted there.
		service.onHandleIntent(download("4", 0));
		shadowOf(Looper.getMainLooper()).idle();
		File file = new File(FileUtil.BOOK_PATH + "4.txt");
		byte[] whole = Files.readAllBytes(file.toPath());
		// The file on disk stays encrypted with the licence key; once decrypted, it holds the book
		// text with a chapter marker line.
		assertTrue(AESEncryptUtil.decrypt(new String(whole, "UTF-8"), key).contains("\n§§第一章 登山\n"));
		Map<String, Object> raw = new BookInfoDao(context).findLicense("4", BookInfoDao.TYPE_BOOK);
		// The stored key differs from the server's because the DAO keeps it encrypted with the
		// database key.
		assertNotEquals(key, raw.get("key"));
		assertEquals(key, AESEncryptUtil.decrypt(raw.get("key").toString(), "YOUR_AES_KEY_PLACEHOLDER"));
		assertEquals(BookInfoDao.BOOK_STATE_DOWNLOADED, new BookInfoDao(context).getBookState("4", BookInfoDao.TYPE_BOOK));
		assertEquals("100", lastRate("com.pelviro.reader.download.message"));

		// The file is cut to half its length and downloadSize is set to match. The next run must
		// resume from that offset, and the result must equal the full first download.
		RandomAccessFile partial = new RandomAccessFile(file, "rw");
		partial.setLength(whole.length / 2);
		partial.close();
		new BookInfoDao(context).updateDownloadsize("4", whole.length / 2);
		service.onHandleIntent(download("4", 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Byte-for-byte equality shows the second half was appended at the right offset.
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
		assertEquals(BookInfoDao.BOOK_STATE_DOWNLOADED, new BookInfoDao(context).getBookState("4", BookInfoDao.TYPE_BOOK));
	}

	@Test
	public void mediaAndSelfResDownloadsEndAtHundred() throws Exception {
		startServerAndLogin();
		// The media service and the self-resource service each download item 1 and broadcast on
		// their own action.
		DownloadMediaService media = Robolectric.buildIntentService(DownloadMediaService.class).create().get();
		media.onHandleIntent(download("1", 1));
		DownloadSelfResService selfRes = Robolectric.buildIntentService(DownloadSelfResService.class).create().get();
		selfRes.onHandleIntent(download("1", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("100", lastRate("com.pelviro.reader.downloadmedia.message"));
		assertEquals("100", lastRate("com.pelviro.reader.downloadselfres.message"));
		List<Map<String, Object>> files = new BookInfoDao(context).findMediaFiles("1", BookInfoDao.TYPE_MEDIA, null);
		// Each media file row must be complete, and its file non-empty at root path plus path plus
		// name, the same path the details page opens.
		for (Map<String, Object> row : files) {
			assertEquals(row.get("bookSize"), row.get("downloadSize"));
			assertTrue(new File(FileUtil.ROOT_PATH + row.get("path") + row.get("bookName")).length() > 0);
		}
		assertEquals(BookInfoDao.BOOK_STATE_DOWNLOADED, new BookInfoDao(context).getSelfResState("1"));

		// A resource name with no extension: the whole name is the extension, as the openers read it.
		new BookInfoDao(context).add("3", "培训讲义", "", 0, 0, "school/", "docx", 0, 0, "", "", "", 2, -1, 0, 0, "slides", "", 0);
		// The saved file is named by the id plus the row's extension field, under the school
		// folder.
		selfRes.onHandleIntent(download("3", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(FileUtil.SCHOOL_PATH + "3.slides").length() > 0);
		assertEquals(BookInfoDao.BOOK_STATE_DOWNLOADED, new BookInfoDao(context).getSelfResState("3"));
	}

	@Test
	public void cacheDataServiceCopiesTheServersReadingPosition() throws Exception {
		startServerAndLogin();
		// The book row is added locally first; the sync action then stores page 1234 for it on the
		// server.
		new BookInfoDao(context).add("4", "山水笔记", "", 10, 10, "book/", "txt", 0, 0, "", "", "", 0, -1, 0, 0, "", "", 0);
		Map<String, Object> sync = param("bookId", "4");
		sync.put("pageNum", 1234);
		sync.put("type", "2");
		HttpUtil.getMapData(context, "readBookSynchronize.action", sync);
		// CacheDataService copies the server's position into the local row, and the row reads it
		// back as a string.
		Robolectric.buildIntentService(CacheDataService.class).create().get().onHandleIntent(new Intent());
		assertEquals("1234", new BookInfoDao(context).findOne("4", BookInfoDao.TYPE_BOOK).get("pageNum"));
	}
}
