/*
 * Keeps the TXT reader's display settings in a single t_txt_settings row with id 1. add inserts
 * that row, both update methods change it in place, and getSettings reads it back as a map, or
 * null if add has not run. Every setting is passed and stored as a String.
 */
package com.pellato.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.Map;

/**
 * 记录txt阅读页面的设置，包括文字大小、字体、字体颜色，阅读背景，翻页模式，屏幕亮度
 * @ClassName: TxtSettingsDao 
 */
public class TxtSettingsDao {
	private BaseDao dao = null;
	private String table = "t_txt_settings";
	public TxtSettingsDao(Context context) {
		dao = new BaseDao(context);
	}
	
	public void add(String fontSize, String font, String color, String style, 
			String background, String mode, String brightness){
		ContentValues values = new ContentValues();
		// The id is set explicitly so that the updates and getSettings, which all filter on id 1,
		// find this row.
		values.put("id", 1);
		values.put("fontSize", fontSize);
		values.put("font", font);
		values.put("color", color);
		values.put("style", style);
		values.put("background", background);
		values.put("mode", mode);
		values.put("brightness", brightness);
		
		dao.add(table, "", values);
	}
	
	public void update(String fontSize, String font, String color, String style, 
			String background, String mode, String brightness){
		ContentValues values = new ContentValues();
		values.put("fontSize", fontSize);
		values.put("font", font);
		values.put("color", color);
		values.put("style", style);
		values.put("background", background);
		values.put("mode", mode);
		values.put("brightness", brightness);
		// Changes nothing if add has not yet created the row.
		dao.update(table, values, "id = ?", "1");
	}
	
	public void update(Map<String, String> map){
		ContentValues values = new ContentValues();
		// Only the keys present in the map are changed, and each key must name a column of the
		// table.
		for(String key : map.keySet()){
			String value = map.get(key);
			values.put(key, value);
		}
		dao.update(table, values, "id = ?", "1");
	}
	
	public Map<String, Object> getSettings(){
		return dao.findOne("select * from "+table+" where id  = 1");
	}
}
