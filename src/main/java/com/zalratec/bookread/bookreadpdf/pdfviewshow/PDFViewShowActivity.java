/*
 * Shows a PDF document full screen through a native PDFLib handle, with popup menus for bookmarks,
 * keyword search, page jumps, zoom and a dimmed night mode. onCreate reads the book from the
 * intent, starts a background note download and builds the popups. It then opens the document at
 * once, or first creates the resource directory on a worker thread and lets handler open it. The
 * outline, note, setup and search workers report back through "result" strings sent to handler or
 * searchhandler, which update state fields and the view on the main thread. onPause saves the
 * reading position locally and starts a server sync.
 */
package com.zalratec.bookread.bookreadpdf.pdfviewshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookread.bookreadpdf.pdfinfoshow.PDFViewInfoActivity;
import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.pelviro.OutlineItem;
import com.pelviro.PDFLib;
import com.pelviro.PDFText;
import com.pelviro.SerChCRect;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.BookMarkDao;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses lint's API-level warnings for every method in the class.
 */
@SuppressLint("NewApi")
public class PDFViewShowActivity extends Activity {

	/**
	 * Filled from the default display in onCreate and refreshed in showPopUp; its heightPixels
	 * places the page indicator halfway up the screen.
	 */
	private DisplayMetrics dm = null;
	/**
	 * Anchor for every showAtLocation call; it stays null until the document view exists.
	 */
	private View mainview = null;
	private final static String DEBUG_TAG = "PDFActivity";

	//GlobalFunc
	private GlobalFunc m_GlobalFunc = null;

	// Jni
	private PDFLib mLib = null;
	/**
	 * Native document handle from mLib.newHandle(0); every mLib call takes it, and it stays 0
	 * until initPDFLib runs.
	 */
	private long hPDF = 0;
	/**
	 * 1-based page number; the view index is always mCurPage - 1. It is set from the intent, from
	 * the info activity's result and from the view in onPause.
	 */
	private int mCurPage = 1;
	/**
	 * Static so the static ShowCurPagePop can format "page/total"; it holds 2 until openPDF reads
	 * the real page count, and it bounds the search loops and the go-to dialog.
	 */
	private static int mMaxPage = 2;
	final int mPageMargin = 20;

	// PDFDocView
	private PellaToReaderView mDocView;
	/**
	 * User directory, passed to setRCPath; it is resolved in onCreate before initPDFLib reads it.
	 */
	private String strUsePath = "";
	private String filePath = null;
	private String password = null;
	/**
	 * Page from the intent as a string; "0" is rewritten to "1" before parsing.
	 */
	private String currentPage = null;
	private String bookId = null;
	private String bookName =null;
	private String fileAuthor = null;
	/**
	 * Passed through unchanged to updateReadRecord in onPause.
	 */
	private int type = 0;
	
	// PopupWindow 上一个下一个PopupWindow 菜单 
	View layoutmenubottom=null; // 下弹出菜单  
	View layoutmenutop=null; // 上弹出菜单  
	private PopupWindow popupWindowTop; // 声明PopupWindow对象  
	private PopupWindow popupWindowBottom; // 声明PopupWindow对象  
	/**
	 * Receives the rectangle of the current match from GetSerRect. It is static, so onDestroy
	 * resets it to keep it from reaching the next reader session.
	 */
	protected static SerChCRect serchcrect = null;
	/**
	 * -1 means no search page; otherwise it is the 0-based index of the page that holds the
	 * current match.
	 */
	protected static int SearchWordPage = -1; //需要在描绘的时候判断当前页是否是查询页
	/**
	 * This class only sets it to true, each time just before resetupChildren after a bookmark or
	 * note change.
	 */
	protected static boolean bAddBookMark = false;
	
	/* Run thread */
	public boolean running = true;
	
	//日夜间模式 
	private ImageView menuat_night=null;
	
	//菜单中目录查询数据
	List<OutlineItem> OutLineItems = null;
	/**
	 * 0 while loading, 1 when an outline exists, -1 when there is none, -2 on failure; set only by
	 * handler.
	 */
	private long lOutLineState = 0;
	/**
	 * Shared by the setup and search progress dialogs; the prev/next buttons check whether it is
	 * showing so that a second search does not start on the same handle.
	 */
	private ProgressDialog mDialog = null;
	
	//BookMark Data
	private List<Map<String,Object>> bookMarkAllDataItem = null;
	private BookMarkDao bookMarkDao;
	/**
	 * Created lazily at the first bookmark add and reused afterwards.
	 */
	private SimpleDateFormat  BookMarkDateFormat = null;
	
	private ImageView menubookmark = null;
	
	//搜索查询
	private String strKeyWord = "";
	private PopupWindow SearchWordPop = null;
	private EditText SearchWordView = null;
	private View SearchWordPopView = null;
	private PopupWindow SearchWordPN = null;
	/**
	 * Static so the static ShowCurPage can set its text; it is null until initShowCurPage runs in
	 * onCreate.
	 */
	private static  TextView ShowCurPageEt = null;
	private PopupWindow PDFShowCurpagePop = null;
	
	private EditText goPageEdit = null;
	private android.app.AlertDialog.Builder buildergotopage = null;
	
	// 笔记查询数据
	private List<Map<String,Object>> BookNoteDataItem = null;
	/**
	 * itemCount from the most recently downloaded note page.
	 */
	private int mBookNoteCount = 0;
	/**
	 * Same coding as lOutLineState: 1 notes loaded, -1 none, -2 failed, 0 still loading.
	 */
	private long lBookNoteState = 0;
	
	//日夜间模式设置 
	private boolean bNightMode = false;
	/**
	 * Captured once in onCreate; showPopUp sizes both menus from these values.
	 */
	private int ScreenW = 0;
	private int SCreenH = 0;
	
	//View SelectText Data
	private PopupWindow BookSelectTextPop = null;
	private View bookselecttextpoplayout = null;
	
	
	static {
		// The shared C++ runtime is loaded first, then the PDFLib native library, all before any
		// PDFLib call can run.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("com_pelviro_PDFLib");
	}
	//得到当前页  
	public int getCurPage() {
		// Converts the view's 0-based index to a page number, so index 0 gives 1; before the view
		// exists it returns -1.
		if (mDocView != null)
			return mDocView.getDisplayedViewIndex() + 1;
		else
			return -1;
	}

	/* UI event capture */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets full screen and lets the layout extend past the window limits, so the reader covers
		// the status bar area.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ScreenW = dm.widthPixels;
		SCreenH = dm.heightPixels;
		m_GlobalFunc = new GlobalFunc(this);
		
		Intent intent = getIntent();
		filePath = intent.getStringExtra("filePath");
		password = intent.getStringExtra("password");
		currentPage = intent.getStringExtra("currentPage");
		type = intent.getIntExtra("type", 0);
		// A saved page of "0" becomes page 1, so the index mCurPage - 1 starts at 0 rather than
		// -1.
		if(currentPage.equals("0"))
			currentPage = "1";
		mCurPage = Integer.parseInt(currentPage);
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		fileAuthor = intent.getStringExtra("fileAuthor");
		
		//当前文件的笔记信息
		new Thread(getBookNoteDataRun).start();
		
		//初始化BookMark数据
		bookMarkDao = new BookMarkDao(this);
		// Bookmarks are read synchronously from the local database, unlike notes, which come from
		// the server on a thread.
		bookMarkAllDataItem = bookMarkDao.find(bookId);
		// Must come before any setContentView, which in both opening paths happens later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//当前页数显示
		initShowCurPage();
		
		//初始化SearchWord菜单  
		initSearchWord();
		
		//搜索状态的下一个上一个显示  
		initSearchWordNP();
		
		//初始化选择文字工具条 
		initSelectText();
		
		
		// An empty result from the existence check leads to creating the directory, and the
		// created path is used instead.
		strUsePath = m_GlobalFunc.isUserDirExists();
		if(strUsePath.equals("")) {
			strUsePath = m_GlobalFunc.CreateUserDir();
		}
		
		String strUseTmpPath = m_GlobalFunc.isUserTmpDirExists();
		if(strUseTmpPath.equals("")) {
			strUseTmpPath = m_GlobalFunc.CreateFilesTmpDir(strUsePath);
		}
		// Clears temporary files left by earlier sessions each time a document opens.
		m_GlobalFunc.delPDFTmpFile(strUseTmpPath);
		
		//初始化RC文件
		String strUseRcPath = m_GlobalFunc.isUserRcDirExists();
		// With no resource directory, the directory is created on a worker thread behind a
		// progress dialog, and handler opens the document when it receives the success string;
		// otherwise the document opens synchronously here.
		if(strUseRcPath.equals("")) {
			mDialog = ProgressDialog.show(this, "",
					"initializing... The Application data is ready...", true);
			new Thread(setInitPDFOpenData).start();
		} else {
			openPDF();
			
			// The document view is wrapped in a RelativeLayout and becomes mainview, so the popups
			// gain an anchor.
			RelativeLayout layout = new RelativeLayout(this);
			layout.addView(mDocView);
			setContentView(layout);
			mainview = mDocView;
		}
	}

	/**
	 * The order matters: initPDFLib creates the handle and sets the resource path before openFile,
	 * the toolbar views exist before any menu tap, and the page count is read before the indicator
	 * text and the adapter are set up.
	 */
	private void openPDF() {
		int nUseDoc_Index = 0;
		

        initPDFLib();
		
        InitToolBarLly();
    	
		mLib.openFile(hPDF, filePath, password);
		
		//获取当前文档的目录信息
		new Thread(getBookOutLineItemData).start();
		
		//获取文档最大页码
		mMaxPage = (int)mLib.getMaxPage(hPDF);
		// For page 3 of 120 this gives " 3/120 ", with a space on each side.
		String strCurPage=" "+String.valueOf(mCurPage)+"/" + String.valueOf(mMaxPage)+" ";
		ShowCurPage(strCurPage);
		
		// The anonymous subclass links the view's tap and text-selection callbacks to this
		// activity's popups.
		mDocView = new PellaToReaderView(this) {
			@Override
			protected void onTapMainDocArea() {
				//查询对话框显示的时候不需要显示上菜单 
				if ((SearchWordPop != null && !SearchWordPop.isShowing())
					&& (SearchWordPN != null && !SearchWordPN.isShowing()))
				handleMenuState();
			}
			
			@Override
			protected void onTapSelectToolBarShow(boolean bShow, float SelectTextPosX) {
				if (BookSelectTextPop != null) {
					if (!bShow) {
						if (BookSelectTextPop.isShowing()) 
							BookSelectTextPop.dismiss();	
					} else {
						// The float is used as the vertical offset, placed 100 pixels above it; a
						// value of 400 gives y = 300.
						BookSelectTextPop.showAtLocation(mainview, Gravity.TOP, 0, (int)SelectTextPosX - 100);
					}
				}
			}
		};
		// The adapter gets the note list as it stands now; notes that arrive later reach the pages
		// through PellaToPageView.mBookNoteDataItem in handler.
		mDocView.setAdapter(new PellaToPageAdapter(this, mLib, hPDF, bookId, BookNoteDataItem));
		// Converts to the 0-based view index, so page 1 gives 0.
		nUseDoc_Index = mCurPage - 1;
				
		if (nUseDoc_Index > 0) {
			mDocView.setDisplayedViewIndex(nUseDoc_Index);
		}
		else
			mDocView.setDisplayedViewIndex(mCurPage - 1);
	}
	
	private void initSelectText() {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bookselecttextpoplayout = inflater.inflate(R.layout.bookselecttextpop, null);
		
        // The selection toolbar is built once here; onTapSelectToolBarShow only shows or dismisses
        // it.
        BookSelectTextPop = new PopupWindow(bookselecttextpoplayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * The indicator needs an anchor view with a window. When the document opens later through
	 * handler, mainview is still null here, and the handler shows the indicator instead.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// 显示PopupWindow窗口  
		if(PDFShowCurpagePop!=null&&mainview!=null)
		PDFShowCurpagePop.showAtLocation(mainview, Gravity.LEFT | Gravity.BOTTOM, 30, dm.heightPixels / 2);
	}
	
	/**
	 * Builds the floating page indicator; tapping its text reaches the ShowCurpage case, which
	 * opens the go-to-page dialog.
	 */
	private void initShowCurPage() {
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View layout =inflater.inflate(R.layout.showcurpagepop, null); 
      
        ShowCurPageEt = (TextView)layout.findViewById(R.id.ShowCurpage);  
        ShowCurPageEt.setOnClickListener(listener);
       
        PDFShowCurpagePop = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Depends on initShowCurPage having run, because it writes to the static ShowCurPageEt.
	 */
	public static void ShowCurPage(String CurPage) {
		ShowCurPageEt.setText(CurPage);
	}
	
	/**
	 * Handles the return from PDFViewInfoActivity, the only activity started for a result here
	 * (request code 1). It applies a page jump and a replaced note list, then redraws and shows
	 * the indicator again.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// -1 means the info screen chose no page, so the current page is kept.
    	int goPageNum = data.getExtras().getInt("GoPageNum");
    	if (goPageNum != -1) {
    		mCurPage = goPageNum;
    		mDocView.setDisplayedViewIndex(mCurPage-1);
    	}
    	
    	// Present when notes were deleted on the info screen; the shared page-view list is
    	// replaced so that removed notes stop being drawn.
    	List<Map<String,Object>> BookNoteDataItemTmp = (List) data.getSerializableExtra("delBookNote");
		//删除笔记行后， 需要重新加载笔记背景到pdf文档中
		if (BookNoteDataItemTmp != null) {
			BookNoteDataItem = BookNoteDataItemTmp;
			PellaToPageView.mBookNoteDataItem = BookNoteDataItem;
		}
    	
    	//有笔记信息调整，重新描绘一变当前文档 
    	bAddBookMark = true;
    	mDocView.resetupChildren();
    	
    	//当前页数显示信息重新显示 
    	if (PDFShowCurpagePop == null) {
    		initShowCurPage();
    	}
    	// The catalog button dismisses the indicator before launching the info screen, so it is
    	// shown again here.
    	if (!PDFShowCurpagePop.isShowing()) {
    		PDFShowCurpagePop.showAtLocation(mainview, Gravity.LEFT | Gravity.BOTTOM, 30, dm.heightPixels / 2);
    	}
    } 
  
	
	/**
	 * Inflates the top and bottom menu layouts once; showPopUp wraps these same views in new
	 * PopupWindows each time the menus open.
	 */
	private void InitToolBarLly() {
		//初始化上框的菜单
		layoutmenutop = getLayoutInflater().inflate(R.layout.readtopmenu, null);  
		 
		ImageView menuback=(ImageView)layoutmenutop.findViewById(R.id.iv_readviewbarback);  
		menuback.setOnClickListener(listener);
 
		menubookmark=(ImageView)layoutmenutop.findViewById(R.id.iv_readviewbarbookmark);  
		menubookmark.setOnClickListener(listener);
		menubookmark.setBackgroundResource(R.drawable.book_mark_add);
		
		ImageView menubooksearch=(ImageView)layoutmenutop.findViewById(R.id.iv_readviewbarsearch);  
		menubooksearch.setOnClickListener(listener);
		
		//初始化下框的菜单
		layoutmenubottom=getLayoutInflater().inflate(R.layout.readbottommenu, null);  
		 
		View menucatalog=(View)layoutmenubottom.findViewById(R.id.readviewmenucatalog);  
		menucatalog.setOnClickListener(listener);
		
		View menunarrow=(View)layoutmenubottom.findViewById(R.id.readviewmenunarrow);  
		menunarrow.setOnClickListener(listener);
		 
		View menuamplification=(View)layoutmenubottom.findViewById(R.id.readviewmenuamplification);  
		menuamplification.setOnClickListener(listener);
		
		menuat_night=(ImageView)layoutmenubottom.findViewById(R.id.readviewmenuat_night);  
		menuat_night.setOnClickListener(listener);
		
		LinearLayout ll_readviewmenutextset=(LinearLayout)layoutmenubottom.findViewById(R.id.ll_readviewmenutextset);  
		// The text settings row is hidden, leaving only catalog, zoom and night mode in the bottom
		// menu.
		ll_readviewmenutextset.setVisibility(View.GONE);
		
	}

	private void initSearchWord() {
		//查询对话框初始化 
		SearchWordPopView = getLayoutInflater().inflate(R.layout.pdfviewsearchmenutop,null,false);  
		 
		SearchWordView = (EditText)SearchWordPopView.findViewById(R.id.editPdfviewSearWord);  
		SearchWordView.setOnClickListener(listener);
		
		Button SearchCancel = (Button)SearchWordPopView.findViewById(R.id.BtnPdfviewSearCancel);  
		SearchCancel.setOnClickListener(listener);
		
		// Every editor action goes to SearchWordAction, which acts only on search and IME_NULL;
		// returning true consumes the event either way.
		SearchWordView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				SearchWordAction(actionId);
				return true;
			}
        });
		
		SearchWordPop = new PopupWindow(SearchWordPopView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * IME_NULL covers the enter key from a hardware keyboard. An empty keyword shows a toast and
	 * nothing more. Otherwise the page view's load flag is set, the keyboard hidden, a progress
	 * dialog shown and LoadSearchWord started before the input popup closes.
	 */
	private void SearchWordAction(int actionId) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_NULL: 
			
			strKeyWord = SearchWordView.getText().toString();
			if (strKeyWord.length() == 0) {
        		Toast.makeText(getApplicationContext(),"请输入所要查询关键字", Toast.LENGTH_LONG).show();
        	} else {
        		PellaToPageView.SetLoadcomplete();
        		
        		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(SearchWordView.getWindowToken(), 0);
				
        		mDialog = ProgressDialog.show(this, "",
			    "正在查询...", true);
        		
        		//开始查询 
        		new Thread(LoadSearchWord).start();
			   
        		SearchWordPop.setFocusable(false);
        		SearchWordPop.update();
        		SearchWordPop.dismiss();
        	}
			break;
		default:
			break;
        }
	}
	
	/**
	 * Searches forward from the displayed page and reports the first page with a hit. For example,
	 * with page 5 of 8 shown and the first hit on page 7, it sends "7". It never wraps to page 1,
	 * so no hit up to the last page sends "-1".
	 */
	private Runnable LoadSearchWord = new Runnable() {
		public void run() {
			boolean bSearchRel = false;
			int nCurPage = 0;
			try {
				nCurPage = mDocView.getDisplayedViewIndex() + 1;
				bSearchRel = mLib.SearchStr(hPDF, strKeyWord, nCurPage, 0) ;
				
				while (!bSearchRel && nCurPage < mMaxPage) {
					nCurPage++;
					bSearchRel = mLib.SearchStr(hPDF, strKeyWord, nCurPage, 0) ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(bSearchRel)
				MessageUtil.sendMsg(searchhandler, "result", String.valueOf(nCurPage));
			else 	
				MessageUtil.sendMsg(searchhandler, "result", "-1");
			
		}
	};
	
	/**
	 * Steps to the previous match. SearchStrPrev first tries within the current result set; if
	 * that fails, earlier pages are searched one by one down to page 1.
	 */
	private Runnable LoadSearchWordPrev = new Runnable() {
		public void run() {
			boolean bSearchRelPrev = false;
			int nCurPagePrev = 0;
			boolean bSearchPageCHange = false;
			try {
				bSearchRelPrev = mLib.SearchStrPrev(hPDF) ;
				nCurPagePrev = mDocView.getDisplayedViewIndex() + 1;
				
				while (!bSearchRelPrev && nCurPagePrev > 1) {
					bSearchRelPrev = mLib.SearchStr(hPDF, strKeyWord, --nCurPagePrev, 0) ;
					bSearchPageCHange = true;
				}
				// When the match came from an earlier page, SearchStrNext runs until it fails,
				// which leaves the cursor on that page's last hit. For example, from page 4 with a
				// hit on page 2, it lands on page 2's final match.
				if (bSearchRelPrev && bSearchPageCHange) {
					//查找到文档末尾位置 
					while (mLib.SearchStrNext(hPDF));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(bSearchRelPrev)
				MessageUtil.sendMsg(searchhandler, "result", String.valueOf(nCurPagePrev));
			else
				MessageUtil.sendMsg(searchhandler, "result", "-1");
		}
	};
	
	
		
	/**
	 * Steps to the next match: SearchStrNext within the current page first, then a fresh SearchStr
	 * on each later page until mMaxPage.
	 */
	private Runnable LoadSearchWordNext = new Runnable() {
		public void run() {
			boolean bSearchRelNext = false;
			int nCurPage = 0;
			try {
				bSearchRelNext = mLib.SearchStrNext(hPDF) ;
				nCurPage = mDocView.getDisplayedViewIndex() + 1;
				
				while (!bSearchRelNext && nCurPage < mMaxPage) {
					nCurPage++;
					bSearchRelNext = mLib.SearchStr(hPDF, strKeyWord, nCurPage, 0) ;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(bSearchRelNext) {
				MessageUtil.sendMsg(searchhandler, "result", String.valueOf(nCurPage));
			}	 
			else 	{
				MessageUtil.sendMsg(searchhandler, "result", "-1");
			}
		}
	};
	    
	 
	/**
	 * Runs on the main thread. A page of 1 or more reads the match rectangle, moves to that page
	 * if it is not shown, records SearchWordPage, redraws and shows the prev/next bar; "-1"
	 * dismisses the dialog with a toast.
	 */
	private Handler searchhandler=new Handler(){
		public void handleMessage(Message msg){
			Bundle bundle=msg.getData();
			String result=bundle.getString("result");
			//查询到指定页 
			if (Integer.parseInt(result) >= 1) {
				if (serchcrect == null) 
					serchcrect = new SerChCRect();
				
				// Called after the worker's last search call, so it reads the rectangle of that
				// match.
				mLib.GetSerRect(hPDF, serchcrect);
				if (mDocView.getDisplayedViewIndex() != Integer.parseInt(result) - 1)
					mDocView.setDisplayedViewIndex(Integer.parseInt(result) - 1);
				// Read after the possible page change, so it equals the result page minus 1.
				SearchWordPage = mDocView.getDisplayedViewIndex();
				mDocView.resetupChildren();
				
				SearchWordPNshow();
				 
				mDialog.dismiss();
			} else if (Integer.parseInt(result)== -1){
				mDialog.dismiss();
				Toast.makeText(getApplicationContext(),"查询结束,未查询到匹配关键字", 300).show();
			}
		}		
	};  
	
	
	private void SearchWordPNshow() {
		// The check keeps repeated searches from showing the bar a second time.
		if (!SearchWordPN.isShowing()) {
			SearchWordPN.showAtLocation(mainview, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 30); 
		}
	}
	
	/**
	 * Makes the keyword popup focusable so the EditText can take input, sets the search action on
	 * the keyboard, and shows the popup at the top.
	 */
	private void SearchWordshow() {
		
		SearchWordPop.setBackgroundDrawable(new BitmapDrawable()); 
		SearchWordPop.setFocusable(true);
		
		SearchWordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		  
		// showSoftInput needs the EditText on screen, so the request is delayed 100 ms to run
		// after showAtLocation; the timer cancels itself once it has fired.
		Timer timer = new Timer();  
        timer.schedule(new TimerTask() {  
            @Override  
            public void run() {  
                InputMethodManager inputManager =  
                    (InputMethodManager)SearchWordView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(SearchWordView, 0);
                timer.cancel();
            }  
        }, 100);  
      
        SearchWordPop.showAtLocation(mainview, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
        
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		imm.showSoftInput(findViewById(R.id.editSearWord), InputMethodManager.SHOW_FORCED);
		
		SearchWordPop.showAtLocation(mainview, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
	}
	
	/**
	 * Builds the prev / back / next search bar. The three buttons share the activity's listener,
	 * and a touch outside the bar dismisses it.
	 */
	private void initSearchWordNP() {
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View layout =inflater.inflate(R.layout.pdfviewsearcwordpn, null); 
        
        ImageView btnPrev = (ImageView) layout.findViewById(R.id.iv_pdfviewsearprev);  
        ImageView btnSearchBack = (ImageView) layout.findViewById(R.id.iv_pdfviewsearback);
        ImageView btnNext = (ImageView) layout.findViewById(R.id.iv_pdfviewsearnext);
  
        btnPrev.setOnClickListener(listener);
        btnSearchBack.setOnClickListener(listener);
        btnNext.setOnClickListener(listener);
  
        SearchWordPN = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
     // 设置点击窗口外边窗口消失  
        SearchWordPN.setBackgroundDrawable(new BitmapDrawable());  
        SearchWordPN.setOutsideTouchable(true);  
        SearchWordPN.setTouchInterceptor(new View.OnTouchListener() {  
              
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                //如果点击了popupwindow的外部，popupwindow也会消失  
                if(event.getAction()==MotionEvent.ACTION_OUTSIDE){  
                	SearchWordPN.dismiss(); 
                    return true;  
                }  
                return false;  
            }  
        });
	}
	
	//查询页上一个 下一个上一页 返回操作按钮的监听 
	private android.view.View.OnClickListener listener=new android.view.View.OnClickListener(){  
		@Override  
        public void onClick(View v) {
			Log.d(DEBUG_TAG, "onClick");
			
			switch (v.getId()) {
			case R.id.iv_pdfviewsearprev:
				// A tap is ignored while a progress dialog is showing or the page view reports a
				// nonzero load state, so only one search runs on the handle at a time.
				if ((mDialog != null && mDialog.isShowing())
						|| PellaToPageView.GetLoadcomplete() != 0) {
			 		       
		 	    } else {
		 	    	
			       	mDialog = ProgressDialog.show(PDFViewShowActivity.this, "",
			       	"正在查询上一个...", true);
			       	new Thread(LoadSearchWordPrev).start();
			 	}
				break;
			case R.id.iv_pdfviewsearback:
				// The back button on the search bar reopens the keyword input so a new word can be
				// typed.
				HideMenu();
				SearchWordshow();
				break;
			case R.id.iv_pdfviewsearnext: 
				
				if ((mDialog != null && mDialog.isShowing())
						|| PellaToPageView.GetLoadcomplete() != 0) {
			 		       
		 	    } else {
		 	    	
		 	    	mDialog=ProgressDialog.show(PDFViewShowActivity.this, "",
		       			"正在查询下一个...", true);
		       			new Thread(LoadSearchWordNext).start();  
			 		       
		 	    }
			 	       
				break;
			case R.id.BtnPdfviewSearCancel:
				//软键盘消失 
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(SearchWordView.getWindowToken(), 0);
				
				SearchWordPop.dismiss();
				SearchWordPN.dismiss();
				break;
			// Tapping the input hides the prev/next bar and gives focus back to the popup so
			// typing works again.
			case R.id.editPdfviewSearWord:
				SearchWordPN.dismiss();
				SearchWordPop.setFocusable(true);
				SearchWordPop.update();
				break;
			//跳转到菜单目录 
			case R.id.readviewmenucatalog: 
				if(PDFShowCurpagePop!=null){
					PDFShowCurpagePop.dismiss();
				}
				HideMenu();
				
				//查询bookmark整个文件信息
				bookMarkAllDataItem=bookMarkDao.find(bookId);
				
				// The info screen opens when either the outline or the notes are ready. For
				// example, an outline of -1 with notes at 1 still opens it; 0 and -1 give the
				// loading toast; both at -2 do nothing.
				if (lOutLineState == 1 || lBookNoteState == 1) {
					Intent intentOutLine = new Intent();
					intentOutLine.setClass(PDFViewShowActivity.this, PDFViewInfoActivity.class);
					//传递数据
					Bundle bundle = new Bundle();
					//传递OutLineItem数据信息
					bundle.putSerializable("outlineItems", (Serializable) OutLineItems);
					//传递bookmark数据信息
					bundle.putSerializable("bookmarkItems",(Serializable)bookMarkAllDataItem);
					//传递booknote数据信息
					bundle.putSerializable("booknoteItems",(Serializable)BookNoteDataItem);
					
					intentOutLine.putExtras(bundle);
					intentOutLine.putExtra("bookName", bookName);
					intentOutLine.putExtra("fileAuthor", fileAuthor);
					intentOutLine.putExtra("currentPage", mCurPage);
					intentOutLine.putExtra("bookId", bookId);
					// Request code 1; the chosen page and any deleted notes come back in
					// onActivityResult.
					startActivityForResult(intentOutLine, 1);
				} else if (lOutLineState == 0 || lBookNoteState == 0) {
					Toast.makeText(getApplicationContext(),
		    				"目录正在加载，请稍后打开...",
		    				Toast.LENGTH_SHORT).show();
				} else if (lOutLineState == -1 || lBookNoteState == -1) {
					Toast.makeText(getApplicationContext(),
		    				"文档无目录",
		    				Toast.LENGTH_SHORT).show();
				}
				break;
				
			//缩小  
			case R.id.readviewmenunarrow: 
				mDocView.zoomOut();
				break;
			//放大  
			case R.id.readviewmenuamplification:
				mDocView.zoomIn();
				break;
			//白天、夜间模式  
			case R.id.readviewmenuat_night:
				setDayMode();
				HideMenu();
				break;
			//返回按钮 
			case R.id.iv_readviewbarback:
					
				HideMenu();
				if(PDFShowCurpagePop!=null){
					PDFShowCurpagePop.dismiss();
				}
				// Finishing goes through onPause, which saves the page and syncs it.
				PDFViewShowActivity.this.finish();
				
				break;
			//搜索查询 
			case R.id.iv_readviewbarsearch:
				HideMenu();
				SearchWordshow();
				
				break;
				
			//添加书签 
			case R.id.iv_readviewbarbookmark:
				// Toggles the bookmark on the displayed page: an existing one is deleted,
				// otherwise a new one is stored with the page's leading text.
				int nCurrPage = mDocView.getDisplayedViewIndex() + 1;
				String BookMarkDataIdTmp = "";
				Map<String,Object> bookMarkDataTmp = bookMarkDao.findOne(bookId, String.valueOf(nCurrPage));
				if (bookMarkDataTmp != null) {
					BookMarkDataIdTmp = bookMarkDataTmp.get("id").toString();
					bookMarkDao.delete(BookMarkDataIdTmp);
					//添加书签 删除书签 重新读取书签数据  
					bAddBookMark = true;
					mDocView.resetupChildren();
					
				} else {
					
					List<PDFText> PDFTextTmp = new ArrayList<PDFText>();
					PDFTextTmp = PellaToPageView.GetCurPageTextArry(nCurrPage);
					String strPDFContent = "";
					if (PDFTextTmp != null) {
						int TextSize = 0;
						int PDFTextTmpSize = PDFTextTmp.size();
						// Up to the first 50 text items are joined as the bookmark content: 120
						// items give 50, and 30 give all 30. A null list leaves the content empty.
						if (PDFTextTmpSize >= 50)
							TextSize = 50;
						else
							TextSize = PDFTextTmpSize;
						for (int i = 0; i < TextSize; i++) {
							strPDFContent = strPDFContent + PDFTextTmp.get(i).GetStrText();
						}
					}
					Map<String,Object> BookMarkInfo = new HashMap<String,Object>();
					BookMarkInfo.put("bookId", bookId);
					
					if (BookMarkDateFormat == null)
						BookMarkDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String Curdate = BookMarkDateFormat.format(new Date());											
					BookMarkInfo.put("createTime", Curdate);
					
					BookMarkInfo.put("pageNum", String.valueOf(nCurrPage));
					BookMarkInfo.put("content", strPDFContent);
					bookMarkDao.add(BookMarkInfo);
					//添加书签 删除书签 重新读取书签数据  
					bAddBookMark = true;
					mDocView.resetupChildren();
					
				}
				HideMenu();
				break;
			case R.id.ShowCurpage:
				goPageEdit = new EditText(PDFViewShowActivity.this);
								
				// The hint shows the valid range, for example "(1-120)" for a 120-page document.
				String InitPageGoto = "输入跳转页码  (1-" + String.valueOf(mMaxPage) + ")";
				goPageEdit.setHint(InitPageGoto);
				goPageEdit.setSingleLine(true);
				goPageEdit.setTextSize(16.f);
				goPageEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				
				buildergotopage = new android.app.AlertDialog.Builder(PDFViewShowActivity.this);  
				buildergotopage.setTitle("转到页面");
				buildergotopage.setView(goPageEdit);
				buildergotopage.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String PageGoto = String.valueOf(goPageEdit.getText());
						if (PageGoto.length() == 0) {
							Toast.makeText(getApplicationContext(),"请输入要跳转的页面页数", Toast.LENGTH_LONG).show();
							return;
						} else {
							// Empty input, 0, or a page above mMaxPage each give a toast;
							// otherwise, for example, 45 moves to view index 44.
							int GoToPage = Integer.parseInt(PageGoto);
							if (GoToPage == 0) {
								Toast.makeText(getApplicationContext(),"跳转页面页数不能为0", Toast.LENGTH_LONG).show();
								return;
							} else if (GoToPage > mMaxPage){
								Toast.makeText(getApplicationContext(),"跳转页面页数不能大于页面总页数", Toast.LENGTH_LONG).show();
								return;
							} else {
								mDocView.setDisplayedViewIndex(GoToPage - 1);
							}
						}
					}
	     		});
				
				buildergotopage.setNegativeButton("取消",null);
				buildergotopage.create().show();
				break;
			} 
        }  
    };
	
    /**
     * Creates the library object and a handle, then points both resource paths at strUsePath,
     * which must already be resolved.
     */
    public void initPDFLib() {
		mLib = new PDFLib();
		hPDF = mLib.newHandle(0);
		mLib.setRCPath(hPDF, strUsePath, strUsePath, "");
	}

	@Override
	public void onDestroy() {
		// The search fields are static and would outlive this instance, so they are reset here.
		super.onDestroy();
		serchcrect = null;
		SearchWordPage = -1;
	}
	
   	/**
   	 * Returns an opaque white ARGB_8888 bitmap. Pixels are filled row by row at index y * width +
   	 * x, so a 3 x 2 bitmap uses indices 0 through 5.
   	 */
   	private Bitmap createBlankBitmap(int width, int height) {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int pix[] = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				pix[index] = Color.WHITE;
			}
		bm.setPixels(pix, 0, width, 0, 0, width, height);
		return bm;
	}
   	
	/**
	 * Saves the displayed 1-based page locally, then starts the server sync, which sends the same
	 * page as mCurPage. Before the document view exists that is still the page it opens at.
	 */
	@Override
	public void onPause() {
		// Set before saving so that isRunning reports false while the activity is paused.
		running = false;
		
		if (mDocView != null)
			mCurPage = mDocView.getDisplayedViewIndex() + 1;
		BookInfoDao bookInfoDao = new BookInfoDao(PDFViewShowActivity.this);
		// Stores the current time in milliseconds with the page; the 0 argument is passed as is.
		bookInfoDao.updateReadRecord(bookId, new Date().getTime(), mCurPage, 0,type);
		new Thread(synchronize).start();
		
		super.onPause();
	}

	@Override
	public void onResume() {
		running = true;
		super.onResume();
	}

	/**
	 * The menus are hidden only when both are showing; in any other state showPopUp builds and
	 * shows them again.
	 */
	private void handleMenuState() {
		if(popupWindowTop != null && popupWindowTop.isShowing() && popupWindowBottom != null && popupWindowBottom.isShowing())  
	          HideMenu();  
		else   
		showPopUp(mainview);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(DEBUG_TAG, "onKeyDown");
		// Back closes, in order of priority, the selection toolbar, the search popups, then the
		// menus, and only with none of these showing finishes the activity. Menu toggles the menus
		// unless a search popup is up.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//当显示多文字选择工具条时 
			if (BookSelectTextPop != null && BookSelectTextPop.isShowing()) {
				BookSelectTextPop.dismiss();
				mDocView.invalidateSelectText();
			}
			//查询的时候不需要退出文档阅读状态 在查询时候点击返回操作是用来取消查询 
			else if ((SearchWordPop != null && SearchWordPop.isShowing()) 
					|| (SearchWordPN != null && SearchWordPN.isShowing())) {
				SearchWordPop.dismiss();
				SearchWordPN.dismiss();
			} 
			//菜单弹出的话需要隐藏弹出的菜单 
			else if (popupWindowTop != null && popupWindowTop.isShowing() && popupWindowBottom != null
					&& popupWindowBottom.isShowing()) {
				HideMenu();
			} else {
				if(PDFShowCurpagePop!=null){
					PDFShowCurpagePop.dismiss();
				}
				finish();
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if ((SearchWordPop != null && SearchWordPop.isShowing()) 
					|| (SearchWordPN != null && SearchWordPN.isShowing())) {
				
			} else {
				if(popupWindowTop != null && popupWindowTop.isShowing() && popupWindowBottom != null
						&& popupWindowBottom.isShowing()) {
					HideMenu();
				} else {
					showPopUp(mainview);
				}
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		// Back and Menu are handled here and never reach super.
		return false;
	}

	// 显示PopupWindow菜单  
    private void showPopUp(View v) { 
    	
    	// New windows are built each time, each 1/10 of the height captured in onCreate; for
    	// example, 1920 pixels gives 192-pixel menus.
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
        // 设置PopupWindow 菜单宽高  
    	popupWindowTop = new PopupWindow(layoutmenutop,ScreenW,SCreenH/10);
    	popupWindowBottom = new PopupWindow(layoutmenubottom,ScreenW,SCreenH/10);
        ShowMenu();
    }
    
    public boolean isRunning() {
	    return running;
	}
    
    //配置信息 
    private Runnable setInitPDFOpenData = new Runnable() {
		public void run() {
			boolean bReturn = false;
			String strUseRcPath = ""; 
			try {
				strUseRcPath = m_GlobalFunc.CreateFilesRcDir(strUsePath);
				
				if (!strUseRcPath.equals("")) {
					bReturn = true;
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(bReturn)	MessageUtil.sendMsg(handler, "result", "PDF打开初始化数据加载完成");
			else MessageUtil.sendMsg(handler, "result", "PDF打开初始化数据加载失败");
		}
	};
    
    //获取目录信息 
    private Runnable getBookOutLineItemData = new Runnable() {
		public void run() {
			getBookOutLineData();
		}
	};
    
    /**
     * Runs on the outline worker thread. SetupOutline must come before getOutlineItemlist. If
     * either throws, the list stays empty and handler is told the file has no outline.
     */
    public void getBookOutLineData() {
		OutLineItems = new ArrayList<OutlineItem>();
		try {
    		mLib.SetupOutline(hPDF);
    		OutLineItems = mLib.getOutlineItemlist(hPDF);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		if (OutLineItems.size() > 0)	MessageUtil.sendMsg(handler, "result", "获取成功");
		else if (OutLineItems.size() == 0)	MessageUtil.sendMsg(handler, "result", "文件无目录");
		else	MessageUtil.sendMsg(handler, "result", "文件目录获取失败");
	}
    
    /**
     * Dispatches on the exact result strings sent by the outline, setup and note workers; a string
     * not listed here is ignored.
     */
    private Handler handler=new Handler(){
		public void handleMessage(Message msg){
			Bundle bundle=msg.getData();
			String result=bundle.getString("result");
				if (result.equals("获取成功")) {
					lOutLineState = 1;
				} else if (result.equals("文件无目录")) {
					lOutLineState = -1;
				} else if (result.equals("文件目录获取失败")) {
					lOutLineState = -2;
				} else if (result.equals("PDF打开初始化数据加载完成")){
					// On setup success the document is opened and set as content here, the same
					// steps onCreate takes when the directory already exists.
					mDialog.dismiss();
					openPDF();
					
					RelativeLayout layout = new RelativeLayout(getApplicationContext());
					layout.addView(mDocView);
					setContentView(layout);
					mainview = mDocView;
					PDFShowCurpagePop.showAtLocation(mainview, Gravity.LEFT | Gravity.BOTTOM, 30, dm.heightPixels / 2);
				} else if (result.equals("PDF打开初始化数据加载失败")){
					Toast.makeText(getApplicationContext(),"PDF打开初始化数据加载失败", Toast.LENGTH_SHORT).show();
				} else if (result.equals("笔记数据获取成功")) {
					lBookNoteState = 1;
					// Pushes the downloaded notes to the page views and redraws them only if the
					// document view already exists; otherwise the adapter receives the list when
					// the view is built.
					PellaToPageView.mBookNoteDataItem = BookNoteDataItem;
					if (mDocView != null)
						mDocView.resetupChildren();
				} else if (result.equals("笔记数据获取失败")) {
					lBookNoteState = -2;
					Toast.makeText(getApplicationContext(),"笔记获取失败",Toast.LENGTH_SHORT).show();
				} else if (result.equals("此文件无笔记信息")) {
					lBookNoteState = -1;
				} 
		}
	};	
	
    //获取笔记信息 
    private Runnable getBookNoteDataRun = new Runnable() {
		public void run() {
			getBookNoteData();
		}
	};
    
    /**
     * Fetches note pages starting at 1. It stops when itemCount is 0 or when a page has no
     * uBNotes. An exception reports the download as failed.
     */
    public void getBookNoteData() {
    	Map<String,Object> params=new HashMap<String,Object>();
    	Map<String,Object> BookNoteData = null;
    	// A fresh list replaces any earlier one; the same params map is reused, with "page"
    	// overwritten on each pass.
    	BookNoteDataItem = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> BookNoteDataItemTmp = null;
    	int mGetCurPage = 1;
    	try {
			while (true) {
		        params.put("bookId", bookId);
		        params.put("page", mGetCurPage);
			    BookNoteData = HttpUtil.getMapData(getBaseContext(), "getUserBookNoteDetails.action", params);
			
			    mBookNoteCount = Integer.parseInt((BookNoteData.get("itemCount")).toString());
			    if (mBookNoteCount == 0)
			    	break;
			    // The page counter advances before the notes are read. For example, if pages 1 and
			    // 2 return notes and page 3 returns itemCount 0, the list holds two pages of notes
			    // and the loop stops.
			    ++mGetCurPage;
			    BookNoteDataItemTmp = (List<Map<String,Object>>)BookNoteData.get("uBNotes");
			
			    if (BookNoteDataItemTmp != null && BookNoteDataItemTmp.size() > 0) {
		            BookNoteDataItem.addAll(BookNoteDataItemTmp);
		        } else {
		    	    break;
		        }
			}
			
			if (BookNoteDataItem.size() == 0)
			    MessageUtil.sendMsg(handler, "result", "此文件无笔记信息");
		    else if (BookNoteDataItem.size() > 0)
			    MessageUtil.sendMsg(handler, "result", "笔记数据获取成功");
		    else 
			    MessageUtil.sendMsg(handler, "result", "笔记数据获取失败");
		} catch (Exception e) {
			e.printStackTrace();
			MessageUtil.sendMsg(handler, "result", "笔记数据获取失败");
		}
    	
	}
    
    /**
     * Takes a 0-based index; index 9 of 120 pages shows " 10/120 ".
     */
    public static void ShowCurPagePop(int pageIndex) {
    	String strCurPage=" "+String.valueOf(pageIndex + 1) + "/" + String.valueOf(mMaxPage) + " ";
		ShowCurPage(strCurPage);
    }
    
  //同步服务器数据
  	private Runnable synchronize=new Runnable(){
  		public void run() {
  	        try {
  	            Map<String,Object> params=new HashMap<String,Object>();
  	        	params.put("bookId", bookId);
  	        	params.put("pageNum", mCurPage);
  	        	params.put("type", "1");
  				HttpUtil.getMapData(PDFViewShowActivity.this, "readBookSynchronize.action", params);
  	        } catch(Exception e) {
					e.printStackTrace();
  	        }
  		}
  	};
    
    /**
     * Toggles window brightness between 0.01 and 0.14 and swaps the menu icon to match; the first
     * call dims the screen.
     */
    private void setDayMode(){
	 	
    	WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		if (bNightMode == false) {
			lp.screenBrightness = (float) 0.01;
			bNightMode = true;
			menuat_night.setImageResource(R.drawable.at_sun);
		} else {
			lp.screenBrightness = (float)(0.1+0.04);
			bNightMode = false;
			menuat_night.setImageResource(R.drawable.at_night);
		}
		this.getWindow().setAttributes(lp);
    }
    
    /**
     * Picks the bookmark icon from the database each time the menus open, so it matches the
     * displayed page; it needs the windows that showPopUp creates.
     */
    private void ShowMenu(){
    	int nCurrPage = mDocView.getDisplayedViewIndex() + 1;
    	Map<String,Object> bookMarkDataTmp = bookMarkDao.findOne(bookId, String.valueOf(nCurrPage));
    	if(bookMarkDataTmp!=null) {
    		 //当前页存在书签时
    		menubookmark.setBackgroundResource(R.drawable.book_mark_cancel);
    	} else {
    		menubookmark.setBackgroundResource(R.drawable.book_mark_add);
    	}

    	popupWindowTop.showAtLocation(mainview, Gravity.TOP, 0, 0);  
        popupWindowBottom.showAtLocation(mainview, Gravity.BOTTOM, 0,0);  
    }
    
    /**
     * Dismisses both windows last created by showPopUp.
     */
    private void HideMenu(){
    	popupWindowTop.dismiss();  
    	popupWindowBottom.dismiss();  
    }  
}
