/*
 * Keeps the server address, account, password and token in a t_sys_config row with id 1. Account
 * and password are AES-encrypted before writing and decrypted in findOne. add inserts the row,
 * while both update methods, logout and findOne all address id 1. count returns how many rows the
 * table holds.
 */
package com.pellato.data.dao;

import android.content.ContentValues;
import android.content.Context;

import com.pellato.data.util.AESEncryptUtil;

import java.util.Map;

/*
 * 系统配置
 */
public class SysConfigDao {
	
	private BaseDao dao = null;
	private String table = "t_sys_config";
	public SysConfigDao(Context context) {
		dao = new BaseDao(context);
	}
	
	public void add(String server, String account, String password){
		ContentValues values = new ContentValues();
		values.put("server", server);
		values.put("account", encrypt(account));
		values.put("password", encrypt(password));
		// add starts with an empty token; update(String) sets it later.
		values.put("token", "");
		dao.add(table, "", values);
	}
	
	public void update(String server, String account, String password){
		ContentValues values = new ContentValues();
		values.put("server", server);
		values.put("account", encrypt(account));
		values.put("password", encrypt(password));
		dao.update(table, values, "id = ?", "1");
	}
	
	public void update(String token){
		ContentValues values = new ContentValues();
		values.put("token", token);
		dao.update(table, values, "id = ?", "1");
	}
	
	public void logout(){
		ContentValues values = new ContentValues();
		values.put("token", "");
		// Account and password are replaced by the encryption of an empty string, so both columns
		// keep the encrypted form that findOne decrypts.
		values.put("account", encrypt(""));
		values.put("password", encrypt(""));
		dao.update(table, values, "id = ?", "1");
	}
	
	public Map<String, Object> findOne(){
		String sql = "select server, account, password, token from t_sys_config where id  = 1";
		Map<String, Object> map = dao.findOne(sql);
		if(map != null){
			// Replaces the stored ciphertexts in the map with plain text; a failed decryption puts
			// null there.
			map.put("account", decrypt(map.get("account").toString())); 
			map.put("password", decrypt(map.get("password").toString()));
		}
		return map;
	}
	
	public long count(){
		return dao.count("select count(id) from t_sys_config");
	}
	
	/**
	 * Returns null instead of throwing when AESEncryptUtil fails, so that column is then written
	 * as null.
	 */
	private String encrypt(String str){
		String result = null;
		try {
			result = AESEncryptUtil.encrypt(str, "YOUR_AES_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private String decrypt(String str){
		String result = null;
		try {
			result = AESEncryptUtil.decrypt(str, "YOUR_AES_KEY_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
