/*
 * Inserts rows into t_peronage_message through BaseDao and lists every row with a given messageId.
 */
package com.pellato.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;

public class PersonageMessageDao {
	private String table = "t_peronage_message";
	private BaseDao dao = null;
	public PersonageMessageDao(Context context) {
		dao = new BaseDao(context);
	}
	
	public void add(String key, String keyValue){
		ContentValues values = new ContentValues();
		// Each add writes exactly one column, named by key, so the new row's other columns are
		// left unset.
		values.put(key, keyValue);
		dao.add(table, "", values);
	}
	
	public List<Map<String, Object>> find(String strMessageId){
		String sql = "select * from "
				+table+
				" where messageId = ?";
		return dao.findList(sql, strMessageId);
	}
}
