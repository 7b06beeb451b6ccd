/*
 * Shows one media album and its files. On creation a worker thread fetches the album details and
 * file list over HTTP, and the handler applies the result on the UI thread. After a successful
 * fetch, a second thread downloads the cover and the handler applies it as well. While building
 * the file grid, locally recorded download sizes are merged into the network list, so each row can
 * show a download or play icon. Tapping a file starts DownloadMediaService, or opens the finished
 * file and updates its read record. Between onResume and onPause a broadcast receiver watches
 * download progress and swaps a row's icon when a download completes.
 */
package com.zalratec.bookcity.bookcitymedia.bookcitymediadetails;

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
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.globalfunc.OpenFileWithOther;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadMediaService;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCityMediaDetails extends Fragment {
	private View mainView = null;
	private  ReceiveBroadCast receiveBroadCast;
	
	/**
	 * Decoded only to supply its width and height as the target size for the downloaded cover.
	 */
	private Bitmap MediaDefaultPicBmp = null;
	private Bitmap MediaPicbmp = null;
	
	private int MediaDefaultPicBmpW = 0;
	private int MediaDefaultPicBmpH = 0;
	
	/**
	 * Raw response map. This and the two fields below are written on a worker thread and read by
	 * the handler after it posts.
	 */
	private Map<String, Object> BookCityMediaDetailsListData = null;
	private List<Map<String, Object>> BookCityMediaListDataItem = null;
	private Map<String, Object> BookCityMediaDetailsListDataItem = null;
	private String strMediaId = "";
	
	private ImageView mediaCoverView = null;
	private TextView mediaDetailsNameView = null;
	private TextView mediaDetailsAuthorView = null;
	private TextView mediaDetailsReciterView = null;
	private TextView mediaDetailsremarkView = null;
	/**
	 * Guards CreateSubListAll, because the handler calls CreateMediaListItemData twice: after the
	 * details arrive and again after the cover.
	 */
	private boolean isInitAllTime = true;
	private YcanGridView sublistGrid = null;
	private BookCityMediaSublistItemAdp bookCityMediaSublistItemAdp = null;
	
	private BookInfoDao bookInfoDao = null;
	  
	/**
	 * True from onResume until onPause. It stops a second registration of the receiver and gates
	 * icon changes in onReceive.
	 */
	private boolean isRunning=false;
	private View downloadView = null;
	private View playView = null;
	private View gridItem = null;
	//获取附件列表数据 线程
	private Runnable getMediaDetailsData = new Runnable() {
		public void run() {
			getMediaDetailsDataItem();
		}
	};
	
	//获取图片数据 线程
	private Runnable getMediaDetailsBmpItem = new Runnable() {
		public void run() {
			getMediaDetailsBmpItemInfo();
		}
	};

	//获取数据后新线程UI更新
	private Handler handler = new Handler() {
		// Every message must carry a "result" string. The two failure texts match neither branch,
		// so on failure the page stays as laid out.
		public void handleMessage(Message msg) {
				String result = msg.getData().get("result").toString();
				
				if(result.equals("数据获取成功")) {
					CreateMediaListItemData();
					
					// The cover fetch starts only after a successful details fetch, because it
					// reads headImage from the details map.
					new Thread(getMediaDetailsBmpItem).start();
				}else if(result.equals("图片数据获取成功")) {
					// This second pass refreshes the texts and shows the cover. The grid is not
					// rebuilt because isInitAllTime is already false.
					CreateMediaListItemData();
				}
				
				 
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.bookcitymediadetails, null);
		
		//初始化页面
		initLayout();

		
		bookInfoDao = new BookInfoDao(getActivity());
						
		// The caller must pass arguments holding a String under "mediaId". A missing Bundle throws
		// here.
		strMediaId = (String)getArguments().get("mediaId");
		
		// Started after bookInfoDao and strMediaId are set, since the worker and the later handler
		// work rely on both.
		new Thread(getMediaDetailsData).start();
	
		return mainView;
	}
	
    @Override
	public void onResume() {
		// Registers once per resume. onPause unregisters the same receiver.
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
	 * Runs on the worker thread. A "result" of "0" posts the success message. Any other value, or
	 * a null response, posts the failure message. Exceptions, such as a missing "result" key, are
	 * only printed, and no message is posted.
	 */
	public void getMediaDetailsDataItem() {
		Map<String, Object> params = new HashMap<String, Object>();
		 
		try{
			
			params.put("mediaId", strMediaId);
			
			BookCityMediaDetailsListData = HttpUtil.getMapData(getActivity().getBaseContext(), "getMedia.action", params);
					
			if (BookCityMediaDetailsListData != null) {
				BookCityMediaDetailsListDataItem = (Map<String, Object>)BookCityMediaDetailsListData.get("media");
				BookCityMediaListDataItem = (List<Map<String, Object>>)BookCityMediaDetailsListData.get("mediaFiles");
				// The result is compared as the string "0", so a numeric 0 counts as failure.
				if(BookCityMediaDetailsListData.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "数据获取成功");
				} else {                                                                            
					MessageUtil.sendMsg(handler, "result", "数据加载失败！");
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "数据加载失败！");
			}
		}
		catch(Exception e)
		{   
			e.printStackTrace();
		}
	}
	
	/**
	 * The cover URL is the base URL plus the headImage path. The bitmap is stored in the shared
	 * details map under mediaDetailsBmp, where CreateMediaListItemData reads it. On an exception
	 * no message is sent and the layout's default cover stays.
	 */
	private void getMediaDetailsBmpItemInfo(){
		try {
			String strCoverPath = BookCityMediaDetailsListDataItem.get("headImage").toString();
			String strCoverUrl = HttpUtil.getBaseUrl(getActivity()) + strCoverPath;
			MediaPicbmp = GlobalFunc.getHttpBitmap(strCoverUrl,MediaDefaultPicBmpW,MediaDefaultPicBmpH);
			BookCityMediaDetailsListDataItem.put("mediaDetailsBmp", MediaPicbmp);
			MessageUtil.sendMsg(handler, "result", "图片数据获取成功");
		}
		catch(Exception e)
		{   
			e.printStackTrace();
		}
	}
		
	/**
	 * Touches views, so it must run on the UI thread; it is called from the handler. title,
	 * author, reciter and remark must all be present, or toString throws.
	 */
	public void CreateMediaListItemData(){
		String strmediaDetailsName = BookCityMediaDetailsListDataItem.get("title").toString();
		String strmediaDetailsAuthor = BookCityMediaDetailsListDataItem.get("author").toString();
		String strmediaDetailsReciter = BookCityMediaDetailsListDataItem.get("reciter").toString();
		String strmediaDetailsremark = BookCityMediaDetailsListDataItem.get("remark").toString();
		
		mediaDetailsNameView.setText(strmediaDetailsName);
		mediaDetailsAuthorView.setText(strmediaDetailsAuthor);
		mediaDetailsReciterView.setText(strmediaDetailsReciter);
		mediaDetailsremarkView.setText(strmediaDetailsremark);
		
		Bitmap bmpCover = (Bitmap)BookCityMediaDetailsListDataItem.get("mediaDetailsBmp");
		if(bmpCover != null){
			mediaCoverView.setImageBitmap(bmpCover);
		}
		
		CreateSubListAll();
	}
	
	// 创建附件列表
	private void CreateSubListAll() {
		if (isInitAllTime) {
			isInitAllTime = false;

			sublistGrid = (YcanGridView) mainView.findViewById(R.id.bookcity_media_list);

			//检查网络上的专辑列表是否已下载到本地 
			List<Map<String, Object>> localInfo = bookInfoDao.findMediaFiles(strMediaId, BookInfoDao.TYPE_MEDIA, null);
			if (localInfo != null) {
				for(Map<String, Object> file : BookCityMediaListDataItem) {
					String id = file.get("id").toString();
					//判断附件是否已下载过
					for (Map<String, Object> localFile : localInfo) {
						String localId = localFile.get("bookId").toString();
						if (id.equals(localId)) {
							//设置已下载的文件大小
							file.put("downloadSize",localFile.get("downloadSize").toString());
							break;
						}
					}
				}
			}
			// The adapter fills only the first two targets, from "id" and "fileName".
			bookCityMediaSublistItemAdp = new BookCityMediaSublistItemAdp(mainView.getContext(), BookCityMediaListDataItem,R.layout.bookcitymedialist, new String[]{"id","fileName"},
					new int[]{R.id.item_id, R.id.item_name});
			
			sublistGrid.setAdapter(bookCityMediaSublistItemAdp);
			// A transparent selector hides the grid's default press highlight.
			sublistGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
			sublistGrid.setOnItemClickListener(new ItemClickListener());
		}
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//是否可以使用
			if(!FileUtil.checkSDCanUse(getActivity())){
				return;
			}

			// 获取当前对应的附件信息
			Map<String, Object> book = BookCityMediaListDataItem.get(position);
			String mediaId = book.get("id").toString();
			List<Map<String,Object>> localBooks = bookInfoDao.findMediaFiles(strMediaId, BookInfoDao.TYPE_MEDIA, mediaId);

			//当前已下载大小
			long downloadSize = 0;
			long bookSize;
			if (localBooks != null && localBooks.size() > 0) {
				book = localBooks.get(0);
			}
			if (book.containsKey("downloadSize")) {
				downloadSize = Long.valueOf(book.get("downloadSize").toString());
			}
			if (book.containsKey("bookSize")) {
				bookSize = Long.valueOf(book.get("bookSize").toString());
			} else {
				bookSize = Long.valueOf(book.get("fileSize").toString());
			}
			// Example: downloadSize 300 of bookSize 1000 restarts the download, and 1000 of 1000
			// opens the file. With no record and no downloadSize, a fileSize of 0 equals the
			// default 0 and takes the open branch.
			if (downloadSize != bookSize) {
				// 未下载完成 
				downloadMedia(mediaId);
			} else {
				// 已下载打开文件
				Map<String,Object> mediafile = bookInfoDao.findMediaFiles(strMediaId,BookInfoDao.TYPE_MEDIA,mediaId).get(0);

				// The parts are joined without a separator, so the stored path must end with one.
				String strFilePath = FileUtil.ROOT_PATH + mediafile.get("path").toString() + mediafile.get("bookName").toString();
				File file = new File(strFilePath);

				if (file.exists()) {
					OpenFileWithOther m_OpenFileWithOther = new OpenFileWithOther(mainView.getContext());
					m_OpenFileWithOther.openFile(file);
					bookInfoDao.updateReadRecord(mediafile.get("parent").toString(),new Date().getTime(),Integer.parseInt(mediafile.get("seq").toString()),0,BookInfoDao.TYPE_MEDIA);
				} else {
					Toast.makeText(getActivity(), "文件不存在", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 下载文件
	 * @param videoId
	 */
	private void downloadMedia(String videoId) {
		Activity activity = getActivity();
		// getActivity() is null once the fragment is detached, and then nothing is started.
		if (activity != null) {
			if (FileUtil.checkSDCanDownload(activity)) {
				Toast.makeText(activity, "开始下载", Toast.LENGTH_SHORT).show();

				// The service receives the album id as bookId and the chosen file's id as mediaId.
				Intent intent = new Intent(activity, DownloadMediaService.class);
				intent.putExtra("bookId",strMediaId);
				intent.putExtra("mediaId", videoId);
				intent.putExtra("resType", BookInfoDao.TYPE_MEDIA);
				activity.startService(intent);
		    }
		}
	}
	
	/**
	 * getChildAt indexes the grid's attached child views by list position. onReceive uses the
	 * views only for files of this album, which the list holds. Before the grid is built or laid
	 * out no row is found.
	 */
	private void findGridItem(String bookId) {
		for (int i = 0; sublistGrid != null && i < BookCityMediaListDataItem.size(); i++) {
			Map<String, Object> itemData = BookCityMediaListDataItem.get(i);
			if (itemData.containsKey("id") && itemData.get("id").toString().equals(bookId)) {
				
					gridItem = sublistGrid.getChildAt(i);
				
				break;
			}
		}
		
		// The icon views are looked up again inside whichever row was found, for onReceive to
		// toggle.
		if (gridItem != null) {
			downloadView = gridItem.findViewById(R.id.item_download);
			playView = gridItem.findViewById(R.id.item_play);
					
		}
	}
	
	 class ReceiveBroadCast extends BroadcastReceiver{
			  @Override
			  public void onReceive(Context context, Intent intent) {
			   /*
			    * 1.先得到下载值：：：downloadRate
			    * */
				  String downloadRate = intent.getExtras().getString("downloadRate");
				  String mediaId = intent.getExtras().getString("mediaId");
					
				  findGridItem(mediaId);
						
				  // Only a rate of exactly "100" for a file of this album, whose row was found,
				  // swaps the download icon for the play icon. Other rates and albums change nothing here.
				  if (isRunning && gridItem != null && downloadRate.equals("100") && strMediaId.equals(intent.getExtras().getString("bookId"))) {
						
						downloadView.setVisibility(View.INVISIBLE);
						playView.setVisibility(View.VISIBLE);
					}
				   
			  }
			  

	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId() == R.id.iv_mediadetailtitlebarback) {
				getFragmentManager().popBackStack();
			} else {
				// Matches a tapped view's id against each file id parsed as an int. A non-numeric
				// file id throws NumberFormatException.
				for (int i = 0; i < BookCityMediaListDataItem.size(); i++) {
					Map<String, Object> itemData = BookCityMediaListDataItem.get(i);
					String strMediaId = itemData.get("id").toString();
					if(v.getId() == Integer.parseInt(strMediaId)){
						downloadMedia(strMediaId);
						break;
					}
				}				
			}
		}
	};
}
