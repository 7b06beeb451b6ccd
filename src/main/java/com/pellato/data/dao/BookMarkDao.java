/*
 * Stores bookmarks in t_book_bookmark through BaseDao, finds them by bookId and page number, and
 * deletes them by row id.
 */
package com.pellato.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;

public class BookMarkDao {
	private String table = "t_book_bookmark";
	private BaseDao dao = null;
	public BookMarkDao(Context context) {
		dao = new BaseDao(context);
	}

	public void add(Map<String, Object> map){
		ContentValues values = new ContentValues();
		// Each map entry becomes a column of the same name, stored as text, and null values become
		// empty strings, so every key must name a column of the table.
		for(String key : map.keySet()){
			Object obj = map.get(key);
			if(obj == null)
				obj = "";
			String value = obj.toString();
			values.put(key, value);
		}
		dao.add(table, "", values);
	}
	
	public void delete(String Id){
		dao.detele(table, "id = ?", Id);
	}
	
	public Map<String, Object> findOne(String bookId, String PageNum){
		String sql = "select * from "
				+table+
				" where bookId = ? and pageNum = ?";
		// Both bookId and the page are bound as strings; only the first matching row is returned,
		// or null if none matches.
		return dao.findOne(sql, bookId, PageNum);
	}
	
	public List<Map<String, Object>> find(String bookId){
		String sql = "select * from "
				+table+
				" where bookId = ?";
		return dao.findList(sql, bookId);
	}
}
