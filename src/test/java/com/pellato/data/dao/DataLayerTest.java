/*
 * Tests the data layer under Robolectric: book rows kept through BookInfoDao, the AES helper,
 * FileUtil's resumable file writer and the login config row. Each test creates its rows through
 * the DAO and reads them back, checking both the stored and the decoded form.
 */
package com.pellato.data.dao;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.zalratec.AppTestCase;
import com.pellato.data.util.AESEncryptUtil;
import com.pellato.data.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataLayerTest extends AppTestCase {
	/**
	 * Key the tests use to open what the DAO stores encrypted.
	 */
	private static final String DB_KEY = "YOUR_AES_KEY_PLACEHOLDER";

	/**
	 * Adds a book row and creates an empty .txt file named by the book id under the book folder,
	 * so the row has a file on disk.
	 */
	private void addBook(BookInfoDao dao, String bookId, String expiredDate) throws Exception {
		dao.add(bookId, "书" + bookId, "", 4, 4, FileUtil.getDirByType(0), "txt", 0, 0, "作者", expiredDate, "k" + bookId,
				BookInfoDao.TYPE_BOOK, -1, 0, 0, "", "", 0);
		File file = new File(FileUtil.BOOK_PATH + bookId + ".txt");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
	}

	@Test
	public void bookRowKeepsLicenceEncryptedAndExpiryDecidesState() throws Exception {
		BookInfoDao dao = new BookInfoDao(context);
		// One book has already expired and the other expires far in the future. Otherwise the rows
		// match, so only the expiry separates them in getBookState.
		addBook(dao, "1", "2000-01-01 23:59:59");
		addBook(dao, "2", "2999-01-01 23:59:59");
		// findLicense returns the columns as stored, so key and expiry come back encrypted and
		// open only with DB_KEY.
		Map<String, Object> raw = new BookInfoDao(context).findLicense("2", BookInfoDao.TYPE_BOOK);
		assertEquals("k2", AESEncryptUtil.decrypt(raw.get("key").toString(), DB_KEY));
		assertEquals("2999-01-01 23:59:59", AESEncryptUtil.decrypt(raw.get("expiredDate").toString(), DB_KEY));
		// findOne returns the same row with the key already decrypted.
		Map<String, Object> row = dao.findOne("2", BookInfoDao.TYPE_BOOK);
		assertEquals("k2", row.get("key"));
		assertEquals("作者", row.get("author"));
		// The expired book reports NOTEXIST even though its file exists.
		assertEquals(BookInfoDao.BOOK_STATE_NOTEXIST, dao.getBookState("1", BookInfoDao.TYPE_BOOK));
		assertEquals(BookInfoDao.BOOK_STATE_DOWNLOADED, dao.getBookState("2", BookInfoDao.TYPE_BOOK));
	}

	@Test
	public void aesRoundTripsAndRejectsPlainText() throws Exception {
		// A round trip keeps Chinese text and the trailing newline, and an empty string survives
		// as well.
		assertEquals("一段文字\n", AESEncryptUtil.decrypt(AESEncryptUtil.encrypt("一段文字\n", "k"), "k"));
		assertEquals("", AESEncryptUtil.decrypt(AESEncryptUtil.encrypt("", DB_KEY), DB_KEY));
		try {
			// Text that was never encrypted must make decrypt throw.
			AESEncryptUtil.decrypt("§§第一章\n正文\n", "");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void writeToSDAppendsFromOffsetAndPostsHundredLast() throws Exception {
		final List<Bundle> posted = new ArrayList<Bundle>();
		// Progress messages go to the main looper and are collected only when idleMainLooper runs
		// them.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				posted.add(msg.getData());
			}
		};
		// Total size 6. The first call writes three bytes from offset 0, which is 3 of 6, or 50%.
		// The second call starts at offset 3 and brings the total to 6 of 6, so the file ends as
		// abcdef and the last rate is 100.
		FileUtil.writeToSD("book/", "7.txt", "7", new ByteArrayInputStream("abc".getBytes()), 6, 0, handler);
		FileUtil.writeToSD("book/", "7.txt", "7", new ByteArrayInputStream("def".getBytes()), 6, 3, handler);
		ShadowLooper.idleMainLooper();
		assertEquals("abcdef", new String(Files.readAllBytes(new File(FileUtil.BOOK_PATH + "7.txt").toPath())));
		Bundle last = posted.get(posted.size() - 1);
		assertEquals("100", last.getString("downloadRate"));
		assertEquals("6", last.getString("downloadSize"));
		assertEquals("7", last.getString("bookId"));
		assertEquals("50", posted.get(0).getString("downloadRate"));
	}

	@Test
	public void sysConfigStoresLoginAndLogoutClearsIt() {
		// The config keeps one row: add sets server, account and password, and update stores the
		// token.
		SysConfigDao config = new SysConfigDao(context);
		config.add("127.0.0.1:8080", "reader", "secret");
		config.update("tok");
		Map<String, Object> row = config.findOne();
		assertEquals("reader", row.get("account"));
		assertEquals("secret", row.get("password"));
		assertEquals("tok", row.get("token"));
		assertEquals(1, config.count());
		// logout empties account and token but keeps the server, ready for the next login.
		config.logout();
		row = config.findOne();
		assertEquals("", row.get("account"));
		assertEquals("", row.get("token"));
		assertEquals("127.0.0.1:8080", row.get("server"));
	}
}
