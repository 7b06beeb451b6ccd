package com.zalratec.bookshelf.bookshelfmedia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookcity.bookcitymedia.bookcitymediadetails.BookCityMediaSublistItemAdp;
import com.zalratec.bookshelf.bookshelfbook.BookShelfAdapter;
import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.OpenFileWithOther;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadMediaService;
import com.pellato.data.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Detail page for one media album on the shelf. Album and files come from the local database
 * (the album row and its file rows with parent = album bookId). Download progress arrives by
 * broadcast.
 */
public class BookShelfMediaDetails extends Fragment {
	private View mainView = null;
	private ReceiveBroadCast receiveBroadCast;
	
	private Bitmap MediaDefaultPicBmp = null;
	
	private int MediaDefaultPicBmpW = 0;
	private int MediaDefaultPicBmpH = 0;
	
	private Map<String, Object> mediaInfo = null;
	private List<Map<String, Object>> mediaFiles = null;
	private String strBookId = "";
	
	private ImageView mediaCoverView = null;
	private TextView mediaDetailsNameView = null;
	private TextView mediaDetailsAuthorView = null;
	private TextView mediaDetailsReciterView = null;
	private TextView mediaDetailsremarkView = null;
	private YcanGridView sublistGrid = null;
	private BookCityMediaSublistItemAdp sublistItemAdp = null;
	
	private BookInfoDao bookInfoDao = null;
	
	private boolean isRunning = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.bookshelfmediadetails, null);
		// Setting any click listener, even null, makes the root view clickable, so taps on empty
		// areas do not reach the shelf beneath it.
		mainView.setOnClickListener(null);
		
		//初始化页面
		initLayout();
		
		bookInfoDao = new BookInfoDao(getActivity());
		
		// The caller must supply the album's "bookId" argument, or this throws.
		strBookId = (String)getArguments().get("bookId");
		
		CreateMediaListItemData();
		
		return mainView;
	}
	
	@Override
	public void onResume() {
		// The flag stops a second receiver being registered. onPause clears it and unregisters, so
		// each resume pairs with one pause.
		if(!isRunning){
			receiveBroadCast = new ReceiveBroadCast();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelviro.reader.downloadmedia.message");
			getActivity().registerReceiver(receiveBroadCast,filter);
		}
		isRunning = true;
		super.onResume();
	}
	
	@Override
	public void onPause() {
		isRunning = false;
		getActivity().unregisterReceiver(receiveBroadCast); 
		super.onPause();
	}
	
	private void initLayout(){
		ImageView ivBack = (ImageView) mainView.findViewById(R.id.iv_mediadetailtitlebarback);
		ivBack.setOnClickListener(listener);
		
		mediaCoverView = (ImageView)mainView.findViewById(R.id.mediaDetailsthumbnail);
		mediaDetailsNameView = (TextView)mainView.findViewById(R.id.mediaDetailsName);
		mediaDetailsAuthorView = (TextView)mainView.findViewById(R.id.mediaDetailsAuthor);
		mediaDetailsReciterView = (TextView)mainView.findViewById(R.id.mediaDetailsReciter);
		mediaDetailsremarkView = (TextView)mainView.findViewById(R.id.mediaDetailsremark);
		
		MediaDefaultPicBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pdfinit);
		MediaDefaultPicBmpW = MediaDefaultPicBmp.getWidth();
		MediaDefaultPicBmpH = MediaDefaultPicBmp.getHeight();
	}
	
	/**
	 * 显示专辑信息。The album row is the one DownloadMediaService stored: bookName is the title,
	 * coverType the cover path whose copy is cached under the media folder.
	 */
	public void CreateMediaListItemData(){
		mediaInfo = bookInfoDao.findOne(strBookId, BookInfoDao.TYPE_MEDIA);
		
		mediaDetailsNameView.setText(mediaInfo.get("bookName").toString());
		mediaDetailsAuthorView.setText(mediaInfo.get("author").toString());
		mediaDetailsReciterView.setText(mediaInfo.get("reciter").toString());
		mediaDetailsremarkView.setText(mediaInfo.get("remark").toString());
		
		// The default picture stays when no cover is cached.
		mediaCoverView.setImageBitmap(MediaDefaultPicBmp);
		BookShelfAdapter.setCover(mediaCoverView, mediaInfo, 1, MediaDefaultPicBmpW, MediaDefaultPicBmpH);
		
		CreateSubListAll();
	}
	
	// 创建附件列表
	private void CreateSubListAll() {
		sublistGrid = (YcanGridView) mainView.findViewById(R.id.bookcity_media_list);
		
		mediaFiles = bookInfoDao.findMediaFiles(strBookId, 1, null);
		if (mediaFiles == null)
			mediaFiles = new ArrayList<Map<String, Object>>();
		// The book city's file row adapter reads the server's key names, so each local row also
		// carries its id, name and size under them.
		for (Map<String, Object> file : mediaFiles) {
			file.put("id", file.get("bookId"));
			file.put("fileName", file.get("bookName"));
			file.put("fileSize", file.get("bookSize"));
		}
		sublistItemAdp = new BookCityMediaSublistItemAdp(mainView.getContext(), mediaFiles, R.layout.bookcitymedialist, new String[]{"id","fileName"},
				new int[]{R.id.item_id, R.id.item_name});
		
		sublistGrid.setAdapter(sublistItemAdp);
		sublistGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		sublistGrid.setOnItemClickListener(new ItemClickListener());
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//是否可以使用
			if(!FileUtil.checkSDCanUse(getActivity())){
				return;
			}
			
			String mediaId = mediaFiles.get(position).get("bookId").toString();
			// The record is read again, because the download service keeps updating downloadSize.
			Map<String,Object> mediafile = bookInfoDao.findMediaFiles(strBookId, BookInfoDao.TYPE_MEDIA, mediaId).get(0);
			long downloadSize = Long.valueOf(mediafile.get("downloadSize").toString());
			long bookSize = Long.valueOf(mediafile.get("bookSize").toString());
			String strFilePath = FileUtil.ROOT_PATH + mediafile.get("path").toString() + mediafile.get("bookName").toString();
			File file = new File(strFilePath);
			
			if (downloadSize == bookSize && file.exists()) {
				// 已下载打开文件，并记下专辑最后播放的文件
				new OpenFileWithOther(mainView.getContext()).openFile(file);
				bookInfoDao.updateReadRecord(mediafile.get("parent").toString(),new Date().getTime(),Integer.parseInt(mediafile.get("seq").toString()),0,BookInfoDao.TYPE_MEDIA);
			} else {
				// 未下载完成
				downloadMedia(mediaId);
			}
		}
	}
	
	/**
	 * 下载文件
	 * @param mediaId
	 */
	private void downloadMedia(String mediaId) {
		// getActivity() is null once the fragment is detached, and then nothing happens.
		Activity activity = getActivity();
		if (activity != null) {
			if (FileUtil.checkSDCanDownload(activity)) {
				Toast.makeText(activity, "开始下载", Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(activity, DownloadMediaService.class);
				intent.putExtra("bookId", strBookId);
				intent.putExtra("mediaId", mediaId);
				// resType 1 is the same type value passed to findMediaFiles.
				intent.putExtra("resType", BookInfoDao.TYPE_MEDIA);
				activity.startService(intent);
			}
		}
	}
	
	/**
	 * Returns the list position of the file with this id, or -1. getChildAt indexes the grid's
	 * child views by the same position.
	 */
	private int getGridPosition(String mediaId) {
		int position = -1;
		for (int i = 0; i < mediaFiles.size(); i++) {
			if (mediaFiles.get(i).get("bookId").toString().equals(mediaId)) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	class ReceiveBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String downloadRate = intent.getExtras().getString("downloadRate");
			String mediaId = intent.getExtras().getString("mediaId");
			String bookId = intent.getExtras().getString("bookId");
			
			// Only this album's files are shown here. A rate of "-1" is sent when the service
			// stops and is not progress.
			if (isRunning && strBookId.equals(bookId) && !downloadRate.equals("-1")) {
				int position = getGridPosition(mediaId);
				View gridItem = sublistGrid.getChildAt(position);
				if (gridItem != null) {
					if (downloadRate.equals("100")) {
						// 下载完成：行重新绑定后显示播放图标
						Map<String, Object> itemData = mediaFiles.get(position);
						itemData.put("downloadSize", itemData.get("fileSize"));
						sublistItemAdp.notifyDataSetChanged();
					} else {
						TextView processView = (TextView) gridItem.findViewById(R.id.item_process);
						processView.setText(downloadRate + "%");
						processView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * 返回
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId() == R.id.iv_mediadetailtitlebarback) {
				getFragmentManager().popBackStack();
			}
		}
	};
}
