/*
 * Downloads the audio files of one media item per intent on IntentService's worker thread. An
 * intent names the item by bookId and optionally one file by mediaId; missing item and file rows
 * are first fetched from the server and stored through BookInfoDao, and the cover is saved with
 * the new item row. Each file then resumes from its stored downloadSize with an HTTP Range header,
 * and FileUtil reports progress through the handler, which saves the size and rebroadcasts it. The
 * fields hold the current intent's state, read by the handler and onDestroy.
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
import com.pellato.data.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

public class DownloadMediaService extends IntentService {
	private static final String TAG = "DownloadMediaService";
	private String bookId = null;
	private String mediaId = null;
	private String rootUrl = null;
	private int type = BookInfoDao.TYPE_MEDIA;
	private BookInfoDao bookInfoDao = null;
	/**
	 * Created when the service is constructed on the main thread, so messages run there; each
	 * carries bookId, mediaId, downloadSize and downloadRate and relies on bookInfoDao already set
	 * by onHandleIntent.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String downloadRate = (String) msg.getData().get("downloadRate");
			String downloadSize = (String) msg.getData().get("downloadSize");
			String _mediaId = (String) msg.getData().get("mediaId");
			String _bookId = (String) msg.getData().get("bookId");
			bookInfoDao.updateDownloadsize(_bookId, _mediaId, Long.valueOf(downloadSize), type);
			Log.d(TAG, "保存下载进度：--->" + downloadRate);
			sendContentBroadcast(_bookId, _mediaId, downloadRate);
		};
	};

	public DownloadMediaService() {
		super("DownloadMediaService");
	}

	/**
	 * 音频下载
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			bookId = intent.getExtras().get("bookId").toString();
			mediaId = intent.getExtras().getString("mediaId", null);
			rootUrl = intent.getExtras().getString("rootUrl", "");
			// Without resType the current type field is kept, which starts as TYPE_MEDIA but holds
			// the previous intent's value afterwards.
			type = intent.getExtras().getInt("resType", type);
			String path = FileUtil.getDirByType(type) + bookId + "/";
			// Throws before any download if bookId would resolve outside the type's directory, for
			// example "../x".
			requireInDir(FileUtil.getDirByType(type), bookId);
			bookInfoDao = new BookInfoDao(this);
			// 从数据库中查询下载的媒体信息
			Map<String, Object> bookInfo = bookInfoDao.findOne(bookId, type);
			Map<String, Object> result = null, params = new HashMap<String, Object>();
			params.put("mediaId", bookId);
			if (bookInfo == null) {
				result = HttpUtil.getMapData(this, rootUrl + "getMedia.action", params);
				Map<String, Object> mediaInfo = (Map<String, Object>) result.get("media");
				String covertype = "";
				Object bookCover = mediaInfo.get("headImage");
				if (bookCover != null) {
					covertype = bookCover.toString();
				}
				Object authorObj = mediaInfo.get("author");
				String author = "";
				if (authorObj != null) {
					author = authorObj.toString();
				}
				bookInfoDao.add(bookId, mediaInfo.get("title").toString(), covertype, 0, 0, path, mediaInfo.get("type").toString(), 0, 0, author, "", "", type, -1, 0, Integer.parseInt(mediaInfo.get("totalSectionCount").toString()), mediaInfo.get("reciter")
						.toString(), mediaInfo.get("remark").toString(), 0);
				// 封面保存
				String url = covertype;
				if (StringUtils.isNoneBlank(url)) {
					this.writeToSD(url, bookId + (url.lastIndexOf(".") == -1 ? "" : url.substring(url.lastIndexOf("."))));
				}
				this.sendContentBroadcast(bookId, mediaId, "0");
			}
			// 获取媒体文件信息
			List<Map<String, Object>> mediaFiles = bookInfoDao.findMediaFiles(bookId, type, mediaId);
			// The server reply fetched above is reused when the item row was just created, so
			// getMedia.action is requested at most once per intent.
			if (mediaFiles == null) {
				if (result == null) {
					result = HttpUtil.getMapData(this, rootUrl + "getMedia.action", params);
				}
				mediaFiles = (List<Map<String, Object>>) result.get("mediaFiles");
				// Files are stored with the item's id parsed as an int, which throws for a
				// non-numeric bookId, and with a 1-based position taken from i.
				int i = 1;
				// 将媒体文件信息保存到数据库
				for (Map<String, Object> mediaFile : mediaFiles) {
					bookInfoDao.add(mediaFile.get("id").toString(), mediaFile.get("fileName").toString(), "", Long.parseLong(mediaFile.get("fileSize").toString()), 0, path, "", 0, 0, "", "", "", type, Integer.parseInt(bookId), Integer.parseInt(mediaFile.get("duration")
							.toString()), 0, "", "", i++);
				}
				mediaFiles = bookInfoDao.findMediaFiles(bookId, type, mediaId);
			}
			// 请求的媒体ID，mediaId 在循环中会被改为当前文件的ID
			String requestedMediaId = mediaId;
			for (Map<String, Object> mediaFile : mediaFiles) {
				// 如果只传了bookId则下载该书所有的mp3文件
				if ((requestedMediaId == null) || (mediaFile.get("bookId").toString().equals(requestedMediaId))) {
					long fileSize = Long.valueOf(mediaFile.get("bookSize").toString()), downloadSize;
					// Reassigned to each file's id, so progress broadcasts and the final onDestroy
					// message name the last file handled.
					mediaId = mediaFile.get("bookId").toString();
					downloadSize = Long.parseLong(mediaFile.get("downloadSize").toString());
					Map<String, String> header = new HashMap<String, String>();
					// Resumes at the stored offset: 2048 bytes already saved gives "bytes=2048-".
					header.put("Range", "bytes=" + downloadSize + "-");
					params.put("header", header);
					params.put("mediaFileId", mediaId);
					// A file whose stored size already reaches fileSize is not fetched again.
					if (downloadSize < fileSize) {
						// 获取http流对象
						HttpEntity entity = HttpUtil.getHttpEntity(this, rootUrl + "fetchMedia.action", params);
						// 将媒体文件流写入SD卡
						requireInDir(path, mediaFile.get("bookName").toString());
						// Both the file name and the file id are checked against the item's
						// directory before anything is written.
						requireInDir(path, mediaId);
						FileUtil.writeMediaToSD(path, mediaFile.get("bookName").toString(), bookId, mediaId, entity.getContent(), fileSize, downloadSize, handler);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Progress goes out as a broadcast with the rate as a string; "0" marks a newly registered
	 * item and "-1" a stopped service.
	 */
	protected void sendContentBroadcast(String bookId, String mediaId, String downloadRate) {
		Intent intent = new Intent();
		intent.setAction("com.pelviro.reader.downloadmedia.message");
		intent.putExtra("downloadRate", downloadRate);// 下载进度
		intent.putExtra("mediaId", mediaId);// 下载媒体ID
		intent.putExtra("bookId", bookId);// 属于哪本书
		sendBroadcast(intent);
	}

	/**
	 * 下载图片的方法
	 * 
	 * @param path
	 *            下载路径
	 * @param name
	 *            保存名称
	 * @throws Exception
	 */
	private void writeToSD(String path, String name) throws Exception {
		HttpEntity entity = HttpUtil.getHttpEntity(this, this.rootUrl + path, new HashMap<String, Object>());
		if (entity != null) {
			// getContentLength is negative when the server sends no length, and the cast keeps
			// only the int range.
			int size = (int) entity.getContentLength();
			if (name.indexOf(".") == -1) {
				name += ".png";
			}
			requireInDir("images/" + FileUtil.getDirByType(this.type), name);
			FileUtil.writeToSD("images/" + FileUtil.getDirByType(this.type), name, entity.getContent(), size);
		}
	}

	/**
	 * Resolves both paths canonically so ".." and links are followed; a name that ends up outside
	 * dir, or is dir itself such as ".", fails the prefix test and throws.
	 */
	private static void requireInDir(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("File name outside of directory: " + name);
		}
	}

	/**
	 * IntentService stops itself once its queue is empty, so this "-1" also follows a finished
	 * download, not only a cancelled one.
	 */
	@Override
	public void onDestroy() {
		// 取消异步下载，将取消信息发送到广播
		sendContentBroadcast(bookId, mediaId, "-1");
		super.onDestroy();
	}
}
