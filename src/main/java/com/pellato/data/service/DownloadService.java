/*
 * Downloads one book file per intent on IntentService's worker thread, resuming from the size
 * already recorded. For a book with no local row it fetches details and the license from the
 * server, and, when rootUrl is empty, the user's reading page, then stores them and reads the row
 * back. Each run saves the cover, requests fetchBookFile.action with a Range header and hands the
 * stream to FileUtil, which reports progress through the handler that saves the size and
 * rebroadcasts it.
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
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * @desp 下载实现
 */
public class DownloadService extends IntentService{
	private static final String TAG="DownloadService";
	private String bookId=null;
	private String rootUrl=null;
	private int type=BookInfoDao.TYPE_BOOK;
	private BookInfoDao bookInfoDao=null;
	/**
	 * Runs on the main looper the service was created on and uses bookInfoDao set by
	 * onHandleIntent.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			String downloadRate=(String)msg.getData().get("downloadRate");
			String downloadSize=(String)msg.getData().get("downloadSize");
			String _bookId=(String)msg.getData().get("bookId");
			bookInfoDao.updateDownloadsize(_bookId,Long.valueOf(downloadSize));
			Log.d(TAG, "保存下载进度："+"--->"+downloadRate);
			sendContentBroadcast(_bookId,downloadRate);
		};
		
	};
	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try{
			bookId=intent.getExtras().get("bookId").toString();
			type=intent.getExtras().getInt("resType");
			rootUrl=intent.getExtras().getString("rootUrl","");
			String path=FileUtil.getDirByType(type);
			bookInfoDao=new BookInfoDao(this);
			//从数据库中查询下载的图书信息
			Map<String, Object> bookInfo=bookInfoDao.findOne(bookId, type);
			//获取图书URL及大小的URL参数
			Map<String, Object> params=new HashMap<String, Object>();
			params.put("bookId", bookId);
			if(bookInfo==null){
				//从服务端获取图书信息
				Map<String, Object> result=HttpUtil.getMapData(this, this.rootUrl+"getBookDetails.action", params);
				bookInfo=(Map<String, Object>)result.get("book");
				Map<String, Object> bookLicense=HttpUtil.getMapData(this, this.rootUrl+"fetchBookLicense.action", params);
				int pageNum=0;
				// The reading schedule is requested only with an empty rootUrl; a result of "0"
				// supplies pageNum as the starting page, otherwise it stays 0.
				if(this.rootUrl.equals("")){
					Map<String, Object> readRecord=HttpUtil.getMapData(this, "getUserRBSchedule.action", params);
					if(readRecord.get("result").equals("0")){//如果有阅读的历史
						Map<String, Integer> schedule=(Map<String, Integer>)readRecord.get("schedule");
						pageNum=schedule.get("pageNum");
					}
				}
				String covertype="";
				Object bookCover=bookInfo.get("bookCover");
				if(bookCover!=null){
					covertype=bookCover.toString();
				}
				Object authorObj=bookInfo.get("author");
				String author="";
				if(authorObj!=null){
					author=authorObj.toString();
				}
				// The license expiry date gets " 23:59:59" appended so it holds through the end of
				// that day.
				bookInfoDao.add(bookId, bookInfo.get("bookName").toString(), covertype, 0, 0, path, bookInfo.get("fileType").toString(), pageNum, 0, author, bookLicense.get("expiredDate").toString()+" 23:59:59", bookLicense.get("key").toString(), type, -1,0, 0, "", "", 0);
				// Reading back gives the DAO's own keys, such as bookSize, downloadSize and
				// coverType, used below.
				bookInfo=bookInfoDao.findOne(bookId, type);
			}
			long fileSize=0;
			if(bookInfo.containsKey("bookSize")){
				fileSize=Long.parseLong(bookInfo.get("bookSize").toString());
			}
			long downloadSize=0;
			if(bookInfo.containsKey("downloadSize")){
				downloadSize=Long.parseLong(bookInfo.get("downloadSize").toString());
			}
			Map<String, String> header=new HashMap<String, String>();
			// Resumes at the saved offset, so 4096 bytes stored gives "bytes=4096-".
			header.put("Range", "bytes="+downloadSize+"-");
			params.put("header", header);
			if (!params.containsKey("type")) {
				params.put("type", bookInfo.get("fileType").toString());
			}
			String coverurl=bookInfo.get("coverType").toString();
			// The cover is fetched on every run, including resumes. A failure there throws and the
			// book file is not fetched. A cover path with no extension is saved as ".png".
			if(StringUtils.isNoneBlank(coverurl)){
				this.writeToSD(coverurl, bookId+(coverurl.lastIndexOf(".")==-1?"":coverurl.substring(coverurl.lastIndexOf("."))));
			}
			HttpEntity entity=HttpUtil.getHttpEntity(this, this.rootUrl+"fetchBookFile.action", params);
			// A size of 0 means unknown, so the response's Content-Length is taken and stored for
			// progress.
			if (fileSize==0) {
				fileSize = entity.getContentLength();
				bookInfoDao.updateFileSize(bookId, fileSize);
			}
			// The file is named bookId plus the file type, so 12 and "pdf" give "12.pdf".
			String fileName=bookId+"."+bookInfo.get("fileType").toString();
			requireInDir(path, fileName);
			FileUtil.writeToSD(path, fileName, bookId, entity.getContent(),fileSize,downloadSize,handler);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected void sendContentBroadcast(String bookId,String downloadRate){
		Intent intent = new Intent();
		intent.setAction("com.pelviro.reader.download.message");
		intent.putExtra("downloadRate", downloadRate);//下载进度
		intent.putExtra("bookId", bookId);//属于哪本书
        sendBroadcast(intent);
	}
	/**
	 * IntentService stops itself when its queue empties, so this "-1" follows finished downloads
	 * too, with the last bookId handled.
	 */
	@Override
	public void onDestroy() {
		//取消异步下载，将取消信息发送到广播
		sendContentBroadcast(bookId,"-1");
		super.onDestroy();
	}
	
	/**
	 * 下载图片的方法
	 * @param path 下载路径
	 * @param name 保存名称
	 * @throws Exception
	 */
	private void writeToSD(String path,String name) throws Exception {
		HttpEntity entity=HttpUtil.getHttpEntity(this, this.rootUrl+path,new HashMap<String, Object>());
		if(entity!=null){
			// A length the server does not give comes back negative and is passed on as is.
			int size = (int) entity.getContentLength();
			if(name.indexOf(".")==-1){
				name+=".png";
			}
			// Covers go under "images/" plus the type's directory; the name is checked after
			// ".png" is added.
			requireInDir("images/"+FileUtil.getDirByType(this.type), name);
			FileUtil.writeToSD("images/"+FileUtil.getDirByType(this.type), name, entity.getContent(), size);
		}
	}

	/**
	 * Canonical resolution follows ".." and links; only a path strictly below dir passes, so "."
	 * or "../x" throws.
	 */
	private static void requireInDir(String dir,String name) throws IOException {
		File base=new File(dir).getCanonicalFile();
		File file=new File(base, name).getCanonicalFile();
		if(!file.getPath().startsWith(base.getPath()+File.separator)){
			throw new IOException("File name outside of directory: "+name);
		}
	}
}
