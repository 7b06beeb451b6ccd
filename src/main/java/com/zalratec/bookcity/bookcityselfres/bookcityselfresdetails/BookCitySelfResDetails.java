/*
 * Shows the details of one resource whose id arrives in the fragment arguments under "selfresId".
 * A background thread fetches the record over HTTP, and the handler renders the text fields and
 * then starts a second thread that fetches the cover into the same record map before rendering
 * again. The open and download buttons swap visibility based on the stored download state and on
 * progress broadcasts. Downloading is delegated to a service, while opening picks the PDF viewer,
 * the text reader or an external app by file extension. The receiver is registered in onResume and
 * removed in onPause, guarded by isRunning.
 */
package com.zalratec.bookcity.bookcityselfres.bookcityselfresdetails;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookread.bookreadpdf.pdfviewshow.PDFViewShowActivity;
import com.zalratec.bookread.bookreadtxt.txtviewshow.BookReadViewShow;
import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.globalfunc.OpenFileWithOther;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadSelfResService;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 自主资源详细信息页面
 */
public class BookCitySelfResDetails extends Fragment {

	private View mainView = null; // 申明视图信息变量
	private Bitmap SelfResDefaultPicBmp = null; // 默认封面图
	private Bitmap SelfResPicbmp = null; // 封面图片内容
	/**
	 * The default cover's size doubles as the target size passed when fetching the remote cover.
	 */
	private int SelfResDefaultPicBmpW = 0; // 默认封面宽度
	private int SelfResDefaultPicBmpH = 0; // 默认封面高度
	/**
	 * Whole response of the detail request; only its "result" and "selfRes" entries are read.
	 */
	private Map<String, Object> BookCitySelfResDetailsListData = null; // 接收查询数据源
	/**
	 * The "selfRes" record, written by the fetch thread and read when the handler renders; the
	 * cover thread also adds the fetched bitmap to it under "selfresDetailsBmp".
	 */
	private Map<String, Object> BookCitySelfResDetailsListDataItem = null; // 接收查询行数据源
	private String strSelfresId = ""; // 自主资源id
	private ImageView selfresCoverView = null; // 封面
	private TextView selfresDetailsNameView = null; // 标题
	private TextView selfresDetailsAuthorView = null; // 作者
	private TextView selfresDetailsPublisherView = null; // 出版社
	private TextView selfresDetailsPublisherDateView = null; // 出版日期
	private TextView selfresDetailsDescView = null; // 简介
	private TextView selfresDetailsFileNameView = null; // 文件名
	private ImageView downloadView = null;
	private ImageView openView = null;
	private ReceiveBroadCast receiveBroadCast;
	private BookInfoDao bookInfoDao = null; 
	/**
	 * True between onResume and onPause; it keeps onResume from registering a second receiver and
	 * makes broadcasts arriving while paused change nothing.
	 */
	private boolean isRunning = false;// 判断是否为当前页面
	private View rlyDetailsselfresFileName = null; // 文件名

	/**
	 * 创建视图并开始加载数据
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater
				.inflate(R.layout.bookcityselfresdetails, null);
		initLayout(); // 调用控件渲染画面函数
		/* 获取其它页面传送过来的值 */
		strSelfresId = (String) getArguments().get("selfresId");
		// Started only after strSelfresId is set, because the request sends it; rendering later
		// uses bookInfoDao, which is assigned before this method returns.
		new Thread(getSelfResDetailsData).start(); // 开启新的线程获取自主资源数据
		bookInfoDao=new BookInfoDao(getActivity());
		return mainView;
	}

	@Override
	public void onResume() {
		// A fresh receiver is created on each resume that follows a pause, since onPause
		// unregisters the previous one.
		if(!isRunning){
			receiveBroadCast = new ReceiveBroadCast();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelviro.reader.downloadselfres.message");
			getActivity().registerReceiver(receiveBroadCast, filter);
		}
		isRunning=true;
		super.onResume();
	}
	
	/**
	 * 返回、下载、打开按钮事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.iv_selfresdetailtitlebarback) {
				getFragmentManager().popBackStack(); // 返回调用前页面
			} else if(v.getId() == R.id.item_download) {
				 downloadBook();
			} else if(v.getId() == R.id.item_open) {
				if(!FileUtil.checkSDCanUse(getActivity())){
					return;
				}
				// The locally stored record supplies the file name under "reciter", whose
				// extension picks the viewer, and "pageNum", passed as the page to reopen at.
				Map<String, Object> info = bookInfoDao.findOne(strSelfresId, BookInfoDao.TYPE_SCHOOL);
				String fileName = info.get("reciter").toString();
				// Text after the last dot, e.g. "notes.v2.pdf" gives "pdf"; with no dot
				// lastIndexOf is -1, so the whole name becomes the type.
				String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
				String bookName = info.get("bookName").toString();
				String fileAuthor = info.get("author").toString();
				String pageNum = info.get("pageNum").toString();
				// The local copy is named by resource id plus extension, not by its original name:
				// id "42" with "notes.pdf" maps to SCHOOL_PATH + "42.pdf".
				String filePath = FileUtil.SCHOOL_PATH + strSelfresId + "." + fileType;
				File CurFile = new File(filePath);
				// A missing or zero-length file is reported as not existing rather than opened.
				if(CurFile.exists() && CurFile.length()!=0){
					// The extension comparison ignores case, so "PDF" and "pdf" both reach the PDF
					// viewer; both viewers get the same extras.
					if (fileType.equalsIgnoreCase("pdf")) { // 打开PDF文件
						startActivity(new Intent(getActivity(), PDFViewShowActivity.class)
					     .putExtra("filePath", filePath)
					     .putExtra("password", "")
					     .putExtra("bookId", strSelfresId)
					     .putExtra("currentPage", pageNum)
					     .putExtra("bookName", bookName)
					     .putExtra("type", BookInfoDao.TYPE_SCHOOL)
					     .putExtra("fileAuthor", fileAuthor));
					} else if (fileType.equalsIgnoreCase("txt")) { // 打开TXT文件
						startActivity(new Intent(getActivity(), BookReadViewShow.class)
					     .putExtra("filePath", filePath)
					     .putExtra("password", "")
					     .putExtra("bookId", strSelfresId)
					     .putExtra("currentPage", pageNum)
					     .putExtra("bookName", bookName)
					     .putExtra("type", BookInfoDao.TYPE_SCHOOL)
					     .putExtra("fileAuthor", fileAuthor));
					} else {
						// Any other extension is handed to OpenFileWithOther so another app can
						// open it.
						OpenFileWithOther m_OpenFileWithOther = new OpenFileWithOther(getActivity());
						m_OpenFileWithOther.openFile(CurFile);
					}
				}else{
					Toast.makeText(getActivity(), "文件不存在", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * 初始化控件
	 */
	private void initLayout() {
		ImageView ivBack = (ImageView) mainView
				.findViewById(R.id.iv_selfresdetailtitlebarback);
		ivBack.setOnClickListener(listener);
        /* 获取相关组件 */
		selfresCoverView = (ImageView) mainView
				.findViewById(R.id.selfresDetailsthumbnail);
		selfresDetailsNameView = (TextView) mainView
				.findViewById(R.id.selfresDetailsName);
		selfresDetailsAuthorView = (TextView) mainView
				.findViewById(R.id.selfresDetailsAuthor);
		selfresDetailsPublisherView = (TextView) mainView
				.findViewById(R.id.selfresDetailsPublisher);
		selfresDetailsPublisherDateView = (TextView) mainView
				.findViewById(R.id.selfrespublisherDate);
		selfresDetailsDescView = (TextView) mainView
				.findViewById(R.id.selfresDetailsredesc);
		selfresDetailsFileNameView = (TextView) mainView
				.findViewById(R.id.selfrespublisherFileName);
		downloadView = (ImageView) mainView.findViewById(R.id.item_download);
		downloadView.setOnClickListener(listener);
		openView = (ImageView) mainView.findViewById(R.id.item_open);
		openView.setOnClickListener(listener);
        // 文件名为空时隐藏该行
		rlyDetailsselfresFileName = (View) mainView
		.findViewById(R.id.llDetailsselfresFileName);
		/* 获取默认书籍图片 */
		SelfResDefaultPicBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.pdfinit);
		// Read once here so the background cover thread can use the size without touching the
		// bitmap.
		SelfResDefaultPicBmpW = SelfResDefaultPicBmp.getWidth();
		SelfResDefaultPicBmpH = SelfResDefaultPicBmp.getHeight();
	}

	/**
	 * 多线程获取详细数据源
	 */
	private Runnable getSelfResDetailsData = new Runnable() {
		@Override
		public void run() {
			getSelfResDetailsDataItem();
		}
	};
	/**
	 * 多线程获取封面数据源
	 */
	private Runnable getSelfResDetailsBmpItem = new Runnable() {
		@Override
		public void run() {
			getSelfResDetailsBmpItemInfo();
		}
	};

	/**
	 * 获取自主资源详细数据线程方法
	 */
	public void getSelfResDetailsDataItem() {
		Map<String, Object> params = new HashMap<String, Object>(); // 设置参数
		try {
			// The server expects the key "selfResId", spelled differently from the argument key
			// "selfresId".
			params.put("selfResId", strSelfresId); // 自主资源Id
			// 调用Http获取网络数据,返回Map集合
			BookCitySelfResDetailsListData = HttpUtil.getMapData(
					getActivity().getBaseContext(), "getSelfResource.action", params);
			// A null response and a response whose "result" is not "0" both send the failure text;
			// the success text must match the handler's comparison exactly.
			if (BookCitySelfResDetailsListData != null) { // 判断数据源是否为空
				BookCitySelfResDetailsListDataItem = (Map<String, Object>) BookCitySelfResDetailsListData
						.get("selfRes");
				if (BookCitySelfResDetailsListData.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "数据获取成功"); // 返回成功标识
				} else {
					MessageUtil.sendMsg(handler, "result", "数据加载失败！"); // 返回失败标识
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "数据加载失败！"); // 返回失败标识
			}
		} catch (Exception e) {
			// Exceptions are only printed and no message is sent, so the page keeps its empty
			// layout.
			e.printStackTrace();
		}
	}

	/**
	 * 获取封面数据
	 */
	private void getSelfResDetailsBmpItemInfo() {
		try {
			// The cover is fetched only when the record has "headImage", a path appended to the
			// base URL.
			if (BookCitySelfResDetailsListDataItem
					.containsKey("headImage")) {
				String strCoverPath = BookCitySelfResDetailsListDataItem
						.get("headImage").toString(); // 获取图片地址
				String strCoverUrl = HttpUtil.getBaseUrl(getActivity()) + strCoverPath;
				SelfResPicbmp = GlobalFunc.getHttpBitmap(
						strCoverUrl, SelfResDefaultPicBmpW,
						SelfResDefaultPicBmpH);
				// Storing the bitmap in the shared record lets the next render pick it up; the
				// message that follows triggers that second render.
				BookCitySelfResDetailsListDataItem.put("selfresDetailsBmp",
						SelfResPicbmp);
				MessageUtil.sendMsg(handler, "result", "图片数据获取成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建自主资源信息渲染
	 */
	public void CreateSelfResListItemData() {
		// 信息实例变量申明 
		String strselfresDetailsNameView = BookCitySelfResDetailsListDataItem
				.get("title").toString(); // 标题
		// Called twice per load, once without the cover and once after it arrives, so every step
		// must tolerate repetition.
		String strselfresDetailsAuthorView = BookCitySelfResDetailsListDataItem
				.get("author").toString(); // 作者
		String strselfresDetailsPublisherView = BookCitySelfResDetailsListDataItem
				.get("publisher").toString(); // 出版社
		String strselfresDetailsPublisherDateView = BookCitySelfResDetailsListDataItem
				.get("publisherDate").toString(); // 出版日期
		// "desc" is the only field checked for presence; without it the summary shows empty text.
		String strselfresDetailsDescView = ""; // 简介初始值
		if (BookCitySelfResDetailsListDataItem
				.containsKey("desc")) {
			 strselfresDetailsDescView = BookCitySelfResDetailsListDataItem
					.get("desc").toString(); // 简介
		}
		String strselfresDetailsFileNameView = BookCitySelfResDetailsListDataItem
				.get("fileName").toString(); // 文件名
		/* 控件与数据绑定 */
		selfresDetailsNameView.setText(strselfresDetailsNameView);
		selfresDetailsAuthorView.setText(strselfresDetailsAuthorView);
		selfresDetailsPublisherView.setText(strselfresDetailsPublisherView);
		selfresDetailsPublisherDateView
				.setText(strselfresDetailsPublisherDateView);
		selfresDetailsDescView.setText(strselfresDetailsDescView); // 绑定简介
		// Absent on the first render, so the layout's own image stays until the cover thread has
		// stored one.
		Bitmap bmpCover = (Bitmap) BookCitySelfResDetailsListDataItem.get("selfresDetailsBmp");
		if (bmpCover != null) {
			selfresCoverView.setImageBitmap(bmpCover);
		}
        // 文件名过长时截断显示,为空时隐藏
		if(!strselfresDetailsFileNameView.equals("")){
			int filenamelen = strselfresDetailsFileNameView.length();
			// Names up to 11 characters show whole; longer ones keep the first and last 7, e.g.
			// the 15-character "abcdefghijklmno" becomes "abcdefg...ijklmno".
			if(filenamelen > 11){
				strselfresDetailsFileNameView = strselfresDetailsFileNameView
				.substring(0, 7) + "..."+ strselfresDetailsFileNameView.substring(
						filenamelen-7,filenamelen);
				
			}
		}else{
			// An empty name hides the whole file-name row instead of showing a blank label.
			rlyDetailsselfresFileName.setVisibility(View.GONE);
		}
		selfresDetailsFileNameView.setText(strselfresDetailsFileNameView); // 绑定文件名
        // 判断是否已下载
		if(bookInfoDao.getSelfResState(strSelfresId)==BookInfoDao.BOOK_STATE_DOWNLOADED){
			openView.setVisibility(View.VISIBLE);
			downloadView.setVisibility(View.INVISIBLE);
		}else{
			openView.setVisibility(View.INVISIBLE);
			downloadView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 下载书籍
	 */
	private void downloadBook() {
		Activity activity = getActivity();
		// getActivity() is null once the fragment is detached, in which case the click does
		// nothing.
		if(activity!=null){
			if(FileUtil.checkSDCanDownload(activity)){
				Toast.makeText(activity, "开始下载", Toast.LENGTH_SHORT).show();
				// The service gets the resource id and the school type; the buttons here change
				// only when a rate-"100" broadcast arrives or the page renders again.
				Intent intent = new Intent(activity, DownloadSelfResService.class);
				intent.putExtra("bookId", strSelfresId);
				intent.putExtra("resType", BookInfoDao.TYPE_SCHOOL);
				activity.startService(intent);
			}
		}
	}
    /**
     * 消息处理方法
     */
	private Handler handler = new Handler() {
		// Each message carries a "result" string: the fetch success text renders and starts the
		// cover thread, the cover text only re-renders, and the failure text matches neither
		// branch and is ignored.
		@Override
		public void handleMessage(Message msg) {
            /* 获取消息内容并判断 */
			String result = (String) msg.getData().get("result");
			if (result.equals("数据获取成功")) {
				CreateSelfResListItemData(); // 创建自主资源信息
				new Thread(getSelfResDetailsBmpItem).start(); // 开启子线程获取相应自主资源封面
			} else if (result.equals("图片数据获取成功")) {
				CreateSelfResListItemData();
			}
		}
	};
	
	/**
	 * Shows the open button only for a broadcast whose downloadRate is exactly "100" for this
	 * page's resource, and only while this page is resumed. Other rates and resources change nothing.
	 */
	class ReceiveBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String downloadRate = intent.getExtras().getString("downloadRate");
			if(isRunning){
				if(downloadRate.equals("100") && strSelfresId.equals(intent.getExtras().getString("bookId"))){
					openView.setVisibility(View.VISIBLE);
					downloadView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		// Cleared before unregistering so the next onResume registers a new receiver.
		isRunning=false;
		getActivity().unregisterReceiver(receiveBroadCast);
		super.onPause();
	}
}
