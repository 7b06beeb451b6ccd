/*
 * Wraps one writable SQLite database, taken from the shared DBOpenHelper instance, and offers
 * insert, update, delete and raw-query helpers that the table-specific DAOs call. Query results
 * are copied out of the cursor into maps keyed by column name, with every value read as a String.
 * Each cursor is closed before the method returns, so callers never hold one.
 */
package com.pellato.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellato.data.util.DBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDao {

	private DBOpenHelper helper;
	/**
	 * Opened once in the constructor and reused by every call on this object; it is not closed
	 * here.
	 */
	private SQLiteDatabase db;
	public BaseDao(Context context){
		helper = DBOpenHelper.getInstance(context);
		db = helper.getWritableDatabase();
	}
	
	/**
	 * 插入数据
	 * @param table
	 * @param nullColumnHack
	 * @param values
	 */
	public void add(String table, String nullColumnHack, ContentValues values){
		// The row id returned by insert is not passed on, so callers get no result from an add.
		db.insert(table, nullColumnHack, values);
	}
	
	/**
	 * 更新数据
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 */
	public void update(String table, ContentValues values, String whereClause, String... whereArgs){
		db.update(table, values, whereClause, whereArgs);
	}
	
	/**
	 * 查询单条数据，无结果时返回null
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public Map<String, Object> findOne(String sql, String... selectionArgs){
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		Map<String, Object> map = null;
		// Only the first row is read; further rows are ignored, and null is returned when there is
		// no row.
		if(cursor.moveToNext()){
			map = new HashMap<String, Object>();
			String[] columns = cursor.getColumnNames();
			for(String column : columns)
				map.put(column, cursor.getString(cursor.getColumnIndex(column)));
		}
		cursor.close();
		return map;
	}
	
	/**
	 * 查询多条数据，无结果时返回null
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public List<Map<String, Object>> findList(String sql, String... selectionArgs){
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		while(cursor.moveToNext()){
			Map<String, Object> map = new HashMap<String, Object>();
			String[] columns = cursor.getColumnNames();
			for(String column : columns)
				map.put(column, cursor.getString(cursor.getColumnIndex(column)));
			list.add(map);
		}
		cursor.close();
		// An empty result becomes null rather than an empty list, so every caller has to check for
		// null.
		if(list.size() == 0) list = null;
		return list;
	}
	
	/**
	 * 删除数据
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 */
	public void detele(String table, String whereClause, String... whereArgs){
		db.delete(table, whereClause, whereArgs);
	}
	
	public long count(String sql, String... selectionArgs){
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		long count = 0;
		// Reads column 0 of the first row, such as the number from select count(id); with no row
		// the result stays 0.
		if(cursor.moveToNext()) count = cursor.getLong(0);
		cursor.close();
		return count;
	}

}
