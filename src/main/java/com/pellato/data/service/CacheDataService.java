/*
 * Brings local reading positions in line with the server on IntentService's worker thread: it logs
 * in and, only when login returns 1, asks the server for the reading schedule of each locally
 * stored book and writes the returned page number back through BookInfoDao.
 */
package com.pellato.data.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.LoginUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheDataService extends IntentService {

	private static final String TAG = "CacheDataService";

	public CacheDataService() {
		super("CacheDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			int result = LoginUtil.login(this);
			Log.d(TAG, "登录结果：" + result);
			if (result == 1) {
				Log.d(TAG, "同步阅读数据");
				BookInfoDao bookInfoDao = new BookInfoDao(this);
				List<Map<String, Object>> bookinfos = bookInfoDao.findList(BookInfoDao.TYPE_BOOK);
				if (bookinfos != null) {
					for (Map<String, Object> bookinfo : bookinfos) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("bookId", bookinfo.get("bookId"));
						Map<String, Object> remoteInfo = HttpUtil.getMapData(this, "getUserRBSchedule.action", params);
						// Only a result of "0" carries a schedule; any exception, such as a
						// missing field, ends the whole loop, so the later books stay unsynced.
						if (remoteInfo.get("result").equals("0")) {
							Map<String, Object> schedule = (Map<String, Object>) remoteInfo.get("schedule");
							bookInfoDao.updateReadPage(bookinfo.get("bookId").toString(), (Integer) schedule.get("pageNum"), BookInfoDao.TYPE_BOOK);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
