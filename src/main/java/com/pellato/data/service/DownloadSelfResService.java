/*
 * Downloads one self-selected resource file per intent on IntentService's worker thread. A missing
 * row is created from getSelfResource.action and read back, then fetchSelfResource.action is
 * requested from the stored downloadSize with a Range header and FileUtil writes the stream,
 * reporting progress through the handler, which saves each new size and rebroadcasts the rate. If
 * the server returns nothing for a fresh download, the row is deleted and one failure broadcast
 * replaces the usual closing one.
 */
package com.pellato.data.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class DownloadSelfResService extends IntentService  {
	private static final String TAG = "DownloadSelfResService";
	private String bookId = null;
	private String rootUrl = null;
	private int type = BookInfoDao.TYPE_SCHOOL;
	private BookInfoDao bookInfoDao = null;
	private boolean fileExist = true;
	/**
	 * Bound to the main looper at construction; it reads bookInfoDao and type from the fields, so
	 * it assumes onHandleIntent has already set them.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String downloadRate = (String) msg.getData().get("downloadRate");
			String downloadSize = (String) msg.getData().get("downloadSize");
			String _bookId = (String) msg.getData().get("bookId");
			bookInfoDao.updateDownloadsize(_bookId, Long.valueOf(downloadSize), type);
			Log.d(TAG,
					"保存下载进度：--->" + downloadRate);
			sendContentBroadcast(_bookId, downloadRate);
		};
	};

	public DownloadSelfResService() {
		super("DownloadSelfResService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			bookId = intent.getExtras().get("bookId").toString();
			// Without resType, getInt gives 0.
			type = intent.getExtras().getInt("resType");
			rootUrl = intent.getExtras().getString("rootUrl", "");
			String path = FileUtil.getDirByType(type);
			bookInfoDao = new BookInfoDao(this);
			// 从数据库中查询下载的自选资源
			Map<String, Object> bookInfo = bookInfoDao.findOne(bookId, type);
			// 获取自选资源URL及大小的URL参数
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("selfResId", bookId);
			if (bookInfo == null) {
				// 从服务端获取资源信息
				Map<String, Object> result = HttpUtil.getMapData(this, rootUrl + "getSelfResource.action", params);
				bookInfo = (Map<String, Object>) result.get("selfRes");
				Object authorObj = bookInfo.get("author");
				String author = "";
				if (authorObj != null) {
					author = authorObj.toString();
				}
				bookInfoDao.add(bookId, bookInfo.get("title").toString(), "", Long.valueOf(bookInfo.get("fileSize").toString()), 0, path, bookInfo.get("type").toString(), 0, 0, author, "", "", type, -1,
						0, 0, bookInfo.get("fileName").toString(), bookInfo.get("desc").toString(), 0);
				// Read back so bookSize and downloadSize come from the stored row under the DAO's
				// keys.
				bookInfo = bookInfoDao.findOne(bookId, type);
			}
			long fileSize = 0;
			if (bookInfo.containsKey("bookSize")) {
				fileSize = Long.parseLong(bookInfo.get("bookSize").toString());
			}
			long downloadSize = 0;
			if (bookInfo.containsKey("downloadSize")) {
				downloadSize = Long.parseLong(bookInfo.get("downloadSize").toString());
			}
			Map<String, String> header = new HashMap<String, String>();
			header.put("Range", "bytes=" + downloadSize + "-");
			params.put("header", header);
			HttpEntity entity = HttpUtil.getHttpEntity(this, rootUrl + "fetchSelfResource.action", params);
			// A stored size of 0 means unknown; the response length is used and saved, so a
			// 5000-byte reply becomes the total for progress.
			if (fileSize == 0) {
				fileSize = entity.getContentLength();
				bookInfoDao.updateFileSize(bookId, fileSize, type);
			}
			// A response with no content on a fresh download is treated as a missing file: the row
			// goes, fileExist turns false and the broadcast carries "-1" as bookId and a text
			// message as the rate.
			if (downloadSize == 0 && entity.getContentLength() <= 0){
				bookInfoDao.delete(bookId, type);
				fileExist = false;
				sendContentBroadcast("-1", "文件不存在");			
			}else{
				String fileName = bookInfo.get("reciter").toString();
				// Saved as bookId plus the original extension. For example, id 57 and "notes.pdf"
				// give "57.pdf"; a name with no dot is the extension itself, as the openers take it.
				String name = bookId + "." + fileName.substring(fileName.lastIndexOf(".") + 1);
				requireInDir(path, name);
				FileUtil.writeToSD(path, name, bookId, entity.getContent(), fileSize, downloadSize, handler);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void sendContentBroadcast(String bookId, String downloadRate) {
		Intent intent = new Intent();
		intent.setAction("com.pelviro.reader.downloadselfres.message");
		intent.putExtra("downloadRate", downloadRate);// 下载进度
		intent.putExtra("bookId", bookId);// 属于哪本书
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// 取消异步下载，将取消信息发送到广播
		if(fileExist){
			// Skipped after a missing-file report so receivers see only that one message; nothing
			// shown sets fileExist back to true for this instance.
			sendContentBroadcast(bookId, "-1");
		}
		super.onDestroy();
	}

	/**
	 * Throws unless name resolves canonically to a path strictly inside dir; "../a.pdf" or "."
	 * both fail.
	 */
	private static void requireInDir(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("File name outside of directory: " + name);
		}
	}
}
