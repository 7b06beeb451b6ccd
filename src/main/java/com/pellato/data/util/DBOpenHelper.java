/*
 * Creates and opens the app's local SQLite database through one shared helper, defining five
 * tables when the database file is first created: a config row holding server, account, password
 * and token, book records, bookmarks, message ids and text reader settings. getInstance keeps only
 * the application context, so the helper does not hold on to the activity that first asks for it.
 */
package com.pellato.data.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "documentreader.db";
	private static final int DB_VERSION = 1;
	/**
	 * Shared by every caller of getInstance and guarded by that method's class lock.
	 */
	private static DBOpenHelper instance = null;

	private DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so two threads calling at once cannot each build a helper.
	 */
	public static synchronized DBOpenHelper getInstance(Context context) {
		if (instance == null)
			instance = new DBOpenHelper(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column has a default, so a column left out of an insert reads back as '' instead
		// of null.
		db.execSQL("create table t_sys_config (id INTEGER PRIMARY KEY, server TEXT DEFAULT '', "
				+ "account TEXT DEFAULT '', password TEXT DEFAULT '', token TEXT DEFAULT '')");
		// Numeric columns default to 0 and parent defaults to -1; text columns default to ''.
		db.execSQL("create table t_book_bookinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT DEFAULT '', "
				+ "bookName TEXT DEFAULT '', coverType TEXT DEFAULT '', bookSize INTEGER DEFAULT 0, "
				+ "downloadSize INTEGER DEFAULT 0, path TEXT DEFAULT '', fileType TEXT DEFAULT '', "
				+ "pageNum INTEGER DEFAULT 0, totalPage INTEGER DEFAULT 0, author TEXT DEFAULT '', "
				+ "expiredDate TEXT DEFAULT '', key TEXT DEFAULT '', type INTEGER DEFAULT 0, parent INTEGER DEFAULT -1, "
				+ "duration INTEGER DEFAULT 0, totalSectionCount INTEGER DEFAULT 0, reciter TEXT DEFAULT '', "
				+ "remark TEXT DEFAULT '', seq INTEGER DEFAULT 0, lastreadTime INTEGER DEFAULT 0)");
		db.execSQL("create table t_book_bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT DEFAULT '', "
				+ "pageNum TEXT DEFAULT '', content TEXT DEFAULT '', createTime TEXT DEFAULT '')");
		db.execSQL("create table t_peronage_message (id INTEGER PRIMARY KEY AUTOINCREMENT, messageId TEXT DEFAULT '')");
		db.execSQL("create table t_txt_settings (id INTEGER PRIMARY KEY, fontSize TEXT DEFAULT '', font TEXT DEFAULT '', "
				+ "color TEXT DEFAULT '', style TEXT DEFAULT '', background TEXT DEFAULT '', mode TEXT DEFAULT '', "
				+ "brightness TEXT DEFAULT '')");
	}

	/**
	 * Runs only when DB_VERSION is raised above the version stored on the device, while onCreate
	 * runs only for a database file that does not exist yet.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
