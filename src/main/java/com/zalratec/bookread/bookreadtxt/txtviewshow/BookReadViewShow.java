/*
 * Runs the full-screen reader for a text book: it takes the file, password, start position and
 * book identity from the launching intent, builds a page adapter whose text cache supplies page
 * text, word positions and search, and hands that adapter to the page view. Pop-up panels over the
 * page view change text colour, line spacing, text size, background, eye-care and night modes and
 * window brightness, toggle a bookmark on the current page, open the catalog screen and run
 * keyword search. Outline extraction, paged note download, keyword scans and the position upload
 * run on plain threads that post a "result" string to one of two Handlers, and only those handlers
 * set the outline and note state flags the catalog button reads. The reading position is stored
 * locally and uploaded each time the activity pauses.
 */
package com.zalratec.bookread.bookreadtxt.txtviewshow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookread.bookreadtxt.txtinfoshow.BookReadinfoShow;
import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.BookMarkDao;
import com.pellato.data.dao.TxtSettingsDao;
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

public class BookReadViewShow extends Activity 
{	
    /**复杂操作临时句柄*/
	private GlobalFunc m_GlobalFunc = null;
	
	//界面元素句柄
	private DisplayMetrics dm = null;
	private View mainview = null;
	/**
	 * Screen size in pixels, read once in onCreate; it sets the width of every panel and is passed
	 * to the page adapter for layout.
	 */
	private int Screenwidth = 0;          
	private int Screenheight = 0;
	
	/**
	 * System brightness on the 0–255 scale, read before initPopWin so the brightness seek bar can
	 * start at the matching percentage.
	 */
	private int mLightDegre = 0;       //屏幕亮度
	
	//底部菜单
	private View menusettextAttributeView = null;	
	/**
	 * Panel for text size, font, text colour, line spacing and background colour, opened from the
	 * bottom menu's text-set item.
	 */
	private PopupWindow popWinTextAttributeSet = null;
	private View menusettextBrightnessView = null;	
	/**
	 * Panel holding the eye-care and night-mode toggles and the brightness seek bar, opened from
	 * the bottom menu's night item.
	 */
	private PopupWindow popWinTextBrightnessSet = null;
	
	private View layoutmenutop = null;	
	/**
	 * The top and bottom menu bars are shown and dismissed together; onKeyDown and MenuControl
	 * treat the menu as open only when both are showing.
	 */
	private PopupWindow popupWindowTop = null;
	private View layoutmenubottom = null;
	private PopupWindow popupWindowBottom = null;
	
	/**
	 * Bottom-menu icon that shows the sun image while night mode is on and the night image
	 * otherwise.
	 */
	private ImageView menuat_night = null;
	
	/**
	 * setCsreenMode clears one of bNightMode and bEyescreen whenever it sets the other, and
	 * onCreate sets at most one of them from the stored mode.
	 */
	private boolean bNightMode = false;     //夜间模式标志
	private TextView tvnightmode = null;    //夜间模式
	private TextView tveyescreen = null;    //护眼模式
	private boolean bEyescreen = false;     //护眼模式
	
	//字体选择
	private View TextFontSetView = null;
	private PopupWindow popupTextFontSet = null;
	/**
	 * Grid rows for the font list, each a map with a single "FontName" key; CreateTextFontList
	 * fills it once from TextFontNameList.
	 */
	private List<Map<String, Object>> TextFontsetDataItemList = null;
	private TextFontSetAdp mTextFontSetAdp = null;
	private YcanGridView TextFontSetGridView = null;
	
	/**
	 * Font display names, matched by index with TextTypefaceList; the grid position picked by the
	 * user is an index into these arrays.
	 */
	private String[] TextFontNameList = { "默认" };
	private String[] TextTypefaceList = { " " };
	/**
	 * Grid index of the chosen font; CreateTextFontList passes it to each new grid adapter so the
	 * highlight survives reopening the list.
	 */
	private int mSelectFontId = 0;

	//字体颜色
	private int fontcolor[] = { 
	                            0xEE848484,
								0xAA8B4500,   
								0xFF454545,
								0xFF2661CD};
	/**
	 * fontcolor, fontcolorDraw and fontcolorDrawselect are parallel by index: entry i is the
	 * colour handed to the text cache, its plain swatch and its highlighted swatch. onCreate finds
	 * the stored colour's index by exact int equality, so a stored value that matches none of the
	 * four highlights nothing.
	 */
	private int fontcolorDraw[] = { 
	                             R.drawable.textcolorone,
	                             R.drawable.textcolortwo,
	                             R.drawable.textcolorthree,
	                             R.drawable.textcolorfour};
	private int fontcolorDrawselect[] = { 
	                             R.drawable.textcoloroneselect,
	                             R.drawable.textcolortwoselect,
	                             R.drawable.textcolorthreeselect,
	                             R.drawable.textcolorfourselect};
	
	//背景颜色
	private int backcolor[] = { 
							    0xFFFFDAB9,
								0xFFB4EEB4,
								0xFFB0E0E6,
								0xEEEEDEAD};   
	/**
	 * backcolor, backcolorDraw and backcolorDrawSelect are parallel by index in the same way as
	 * the text colour arrays, and onCreate matches the stored background against backcolor.
	 */
	int backcolorDraw[] = { 
         R.drawable.backcolorone,
         R.drawable.backcolortwo,
         R.drawable.backcolorthree,
         R.drawable.backcolorfour};
	int backcolorDrawSelect[] = { 
         R.drawable.backcoloroneselect,
         R.drawable.backcolortwoselect,
         R.drawable.backcolorthreeselect,
         R.drawable.backcolorfourselect};
	
	//间距
	int txtSpaceDistance[] = { 40,  50,  60,  10};
	
	/**
	 * Filled in initPopWin; onCreate's restore loops index these arrays, so initPopWin has to run
	 * before them.
	 */
	private ImageView ivfontcolor[] = new ImageView[4];
	private ImageView ivbackgroundcolor[] = new ImageView[4];
	
	//字体大小
    private TextView tvsizesmall = null;    //小字体
    private TextView tvsizebig = null;      //大字体
    
    private TextView tvfontchange = null;   //字体变化
	
	/**
	 * Button i applies txtSpaceDistance[i], that is 40, 50, 60 and 10 for the small, mid, big and
	 * none buttons; onCreate highlights the button whose value equals the stored style.
	 */
	ImageView ivcomposing[] = new ImageView[4];  //1-小，2-中，3-大 ,4-无
	 
    /**
     * Progress is a percentage from 0 to 100 that setLight turns into the window's own brightness.
     */
    private SeekBar skbrightnessseekBar = null;

	
	
	/**
	 * Page view that draws the adapter's pages; initPopWin also makes it the anchor for every
	 * panel through mainview.
	 */
	private ScanView scanview;
	/**
	 * Most methods here reach the book text, page positions and search through this adapter's
	 * mTextReadCache.
	 */
	private ScanViewAdapter adapter;

	/**文件路径*/
	private String filePath = null;
	/**文件密码*/
	private String password = null;
	/**记录文件当前页*/
	private String currentPage = null;
	/**阅读文件id*/
	private String bookId = null;
	/**文件名*/
	private String bookName = null;
	/**书籍作者*/
	private String fileAuthor = null;
	/**阅读记录类型*/
	private int type = 0;

	/**
	 * Bookmarks are looked up by bookId, and each record's pageNum holds the character position of
	 * the first word on the marked page.
	 */
	private BookMarkDao bookMarkDao;
	//书签存储结构
	private SimpleDateFormat BookMarkDateFormat = null;
	  
	/**
	 * Shows the cancel image when the current page already carries a bookmark and the add image
	 * otherwise; ShowMenu and MenuControl refresh it each time the menu opens.
	 */
	private ImageView menubookmark = null;   //书签
	
	private TxtSettingsDao mTxtSettingsDao = null;
	/**
	 * Settings row read once in onCreate; the keys read here are color, style, mode and
	 * background. setCsreenMode writes mode changes through mTxtSettingsDao and leaves this map
	 * unchanged.
	 */
	private Map<String, Object> textSetInfo = null;    //文本设置信息
	

	//大纲变量
	private long lOutLineState = 0;   //目录初始化 (0-正在获取大纲数据, 1-获取大纲数据成功，-1-文件没有大纲数据， -2-获取失败)
	/**
	 * Written by the outline thread and passed to the catalog screen; it can still be null if the
	 * catalog is opened on the strength of the note state alone.
	 */
	private List<Map<String, Object>> TextOutLineDataItem = null;
	
	//笔记变量
	private long lBookNoteState = 0;
	/**
	 * Null until the note thread finishes a full fetch; the catalog screen can hand back a
	 * replacement list in onActivityResult. lBookNoteState uses the same codes as lOutLineState,
	 * set only by handler.
	 */
	private List<Map<String, Object>> BookNoteDataItem = null;
	
	//查询使用的变量
	private PopupWindow SearchWordPop = null;
	/**
	 * Search text field inside SearchWordPop; its editor action starts a forward search.
	 */
	private EditText SearchWordView = null;
	private View SearchWordPopView = null;             //查询的菜单
	/**
	 * Small bar with previous, next and back-to-input buttons, shown after a successful search.
	 */
	private PopupWindow SearchWordPN = null;
	/**
	 * Keyword read by all three search runnables; it is set only when a search starts from the
	 * text field.
	 */
	private String strKeyWord = "";
	/**
	 * Progress dialog shown during a search; while it is showing, the previous and next buttons
	 * start no new thread.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Written by a search thread and read by searchhandler once the success message arrives, to
	 * move the page to the match.
	 */
	private int SearchBufBiginTmp = 0;
	private boolean isPageMove = false;
	/*****************************************界面初始化**************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which Android enforces by
		// throwing if the order is reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.bookreadviewshow);
		
		m_GlobalFunc = new GlobalFunc(this);
		
		//数据传输
		Intent intent = getIntent();
		// currentPage is a character position in the text carried as a string; it is parsed with
		// Integer.parseInt below, so it must be present and numeric.
		filePath = intent.getStringExtra("filePath");
		password = intent.getStringExtra("password");
		currentPage = intent.getStringExtra("currentPage");
		type = intent.getIntExtra("type", 0);
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		fileAuthor = intent.getStringExtra("fileAuthor");
		
		
		//文本设置
		mTxtSettingsDao = new TxtSettingsDao(this);   //获取文件设置信息
   	    // getSettings returns null when no settings row exists yet; a row of seven empty fields is
   	    // then added and read back, so the restore code below sees empty strings and leaves every
   	    // default in place.
   	    textSetInfo = mTxtSettingsDao.getSettings();
   	    
   	    if( textSetInfo == null )
   	    {
   	    	mTxtSettingsDao.add("","","","","","","");
   	    	textSetInfo = mTxtSettingsDao.getSettings();
   	    }
   	    
		//屏幕大小
		dm = new DisplayMetrics(); 
		// Pixel size of the default display, used for panel widths and handed to the page adapter
		// for pagination.
		getWindowManager().getDefaultDisplay().getMetrics(dm);// 获取分辨率 
		Screenwidth = dm.widthPixels; 
		Screenheight = dm.heightPixels;
		
		//书签获取
		bookMarkDao = new BookMarkDao(this);
		// The page view can be found only after setContentView has inflated the layout.
		scanview = (ScanView) findViewById(R.id.scanview);
		
		// The adapter opens the file with the password and builds the text cache that the rest of
		// this activity reads.
		adapter = new ScanViewAdapter(BookReadViewShow.this, filePath, password, bookId, bookName ,Screenwidth, Screenheight, bookMarkDao, mTxtSettingsDao, this );
		// A file that could not be read leaves no text. The reader closes before onPause could
		// save and send position 0 over the book's reading record.
		if( adapter.mTextReadCache.GetBufLen() == 0 )
		{
			Toast.makeText(getApplicationContext(), "文件打开失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
  	    //获取屏幕亮度
		mLightDegre = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);   
	    
	    // Built empty here and filled on the first opening of the font list.
	    TextFontsetDataItemList = new ArrayList<Map<String, Object>>();  	    
	    // The start position goes to the cache both as an int begin offset and as the string
	    // previous start, before the page view gets the adapter at the end of onCreate.
	    adapter.mTextReadCache.setBufBegin(Integer.parseInt(currentPage));
	    adapter.mTextReadCache.setPrevStartPoss(currentPage);
	    
	    // Must run after mLightDegre is read, because the seek bar's starting progress is derived
	    // from it, and before the restore code below, which uses the views initPopWin looks up.
	    initPopWin();
				
		//初始化界面控件
		initSearchWord();
		initSearchWordNP();
		
		String strtxtcolor = textSetInfo.get("color").toString();
		if( !strtxtcolor.equals(""))
		{
		   // Integer.parseInt reads a decimal string, so colours with a high alpha byte are stored
		   // as negative numbers; the first entry, for example, is -293305212 as a Java int.
		   int txtcolor = Integer.parseInt(strtxtcolor);
		   for(int i = 0; i < fontcolor.length; i++)
		   {
		   	  if( txtcolor == fontcolor[i])
		   	  {
		   	  	ivfontcolor[i].setBackgroundResource(fontcolorDrawselect[i]); 
		   	  	break;
		   	  }
		   }
		}
		
		String strtxtSpaceDistance = textSetInfo.get("style").toString();
		if( !strtxtSpaceDistance.equals("") )
		{
		   // The stored style is a spacing value such as 50, matched against txtSpaceDistance to
		   // find which spacing button to highlight.
		   int ntxtSpaceDistance = Integer.parseInt(strtxtSpaceDistance);
		   for(int i = 0; i < fontcolor.length; i++)
		   {
		   	  if( ntxtSpaceDistance == txtSpaceDistance[i])
		   	  {
		   	  	ivcomposing[i].setBackgroundResource(R.drawable.textsetstyletwoselect); 
		   	  	break;
		   	  }
		   }
		}
		
	    
		// Mode "1" restores eye-care and "2" restores night mode, matching the strings
		// setCsreenMode saves; any other value leaves both off.
		String strdayMode = textSetInfo.get("mode").toString();
		if( strdayMode.equals("1") )
		{
			bEyescreen = true;
			tveyescreen.setBackgroundResource(R.drawable.textsetstyleoneselect);
		}
	    else if(strdayMode.equals("2") )
	    {
	    	bNightMode = true;
	    	tvnightmode.setBackgroundResource(R.drawable.textsetstyleoneselect);
	    	menuat_night.setImageResource(R.drawable.at_sun);
	    }
		
		// Same lookup as the text colour, against backcolor; no match highlights nothing.
		String strbackground = textSetInfo.get("background").toString();
		if( !strbackground.equals("")  ) 
		{
		   int background = Integer.parseInt(strbackground);		   
		   for(int i = 0; i < backcolor.length; i++)
		   {
		   	  if( background == backcolor[i])
		   	  {
		   	  	ivbackgroundcolor[i].setBackgroundResource(backcolorDrawSelect[i]); 
		   	  	break;
		   	  }
		   }
		}
		
		
		// An empty string from the existence check means the user directory is missing, so it is
		// created and its path used for the temporary directory.
		String strUsePath = m_GlobalFunc.isUserDirExists();
		if( strUsePath.equals("") )
		{
			//用户文件夹是否存在，存在直接返回路径，不存在就创建
			strUsePath = m_GlobalFunc.CreateUserDir();  //用户目录
		}
		
		String strUseTmpPath = m_GlobalFunc.isUserTmpDirExists();
		if( strUseTmpPath.equals("") )
		{
			strUseTmpPath = m_GlobalFunc.CreateFilesTmpDir(strUsePath);      //创建临时文件夹
		}
		
		// Passes the temporary directory to the helper's temp-file deletion at each start of the
		// reader.
		m_GlobalFunc.delPDFTmpFile(strUseTmpPath);			
		
		// Both loaders start only once the adapter exists, since the outline thread reads its text
		// cache; their results reach handler and set the catalog state flags.
		new Thread(getBookOutLineItemData).start();	
		new Thread(getBookNoteDataRun).start();
		// Handing the adapter over last means the page view first draws with the restored start
		// position already set on the cache.
		scanview.setAdapter(adapter);	
	}

	private void initPopWin()
	{		
		// The popups are anchored to the page view, which is in the activity's window and so
		// gives them its window token.
		mainview = scanview;
		menusettextAttributeView = LayoutInflater.from(getBaseContext()).inflate( R.layout.textattributesetpop, null );
		// Panels span the full screen width and wrap their content height; they are shown from the
		// bottom of the page view.
		popWinTextAttributeSet = new PopupWindow(menusettextAttributeView, Screenwidth, LayoutParams.WRAP_CONTENT );
		tvsizesmall = (TextView)menusettextAttributeView.findViewById(R.id.tv_sizesmall);
		tvsizesmall.setOnClickListener(listener);
		tvsizebig = (TextView)menusettextAttributeView.findViewById(R.id.tv_sizebig);
		tvsizebig.setOnClickListener(listener);
		tvfontchange = (TextView)menusettextAttributeView.findViewById(R.id.tv_fontchange);
		tvfontchange.setOnClickListener(listener);		
		ivfontcolor[0] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_fontcolorone);      
		ivfontcolor[0].setOnClickListener(listener);
		ivfontcolor[1] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_fontcolortwo);      
		ivfontcolor[1].setOnClickListener(listener);
		ivfontcolor[2] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_fontcolorthree);      
		ivfontcolor[2].setOnClickListener(listener);
		ivfontcolor[3] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_fontcolorfour);      
		ivfontcolor[3].setOnClickListener(listener);		
		ivcomposing[0] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_composingsmall);      
		ivcomposing[0].setOnClickListener(listener);
		ivcomposing[1] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_composingmid);      
		ivcomposing[1].setOnClickListener(listener);
		ivcomposing[2] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_composingbig);      
		ivcomposing[2].setOnClickListener(listener);
		ivcomposing[3] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_composingno);      
		ivcomposing[3].setOnClickListener(listener);
		ivbackgroundcolor[0] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_backgroundone);      
		ivbackgroundcolor[0].setOnClickListener(listener);
		ivbackgroundcolor[1] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_backgroundtwo);      
		ivbackgroundcolor[1].setOnClickListener(listener);
		ivbackgroundcolor[2] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_backgroundthree);      
		ivbackgroundcolor[2].setOnClickListener(listener);
		ivbackgroundcolor[3] = (ImageView) menusettextAttributeView.findViewById(R.id.iv_backgroundfour);      
		ivbackgroundcolor[3].setOnClickListener(listener);
		
		menusettextBrightnessView = LayoutInflater.from(getBaseContext()).inflate( R.layout.textbrightnesssetpop, null );
		popWinTextBrightnessSet = new PopupWindow(menusettextBrightnessView, Screenwidth, LayoutParams.WRAP_CONTENT );
		tveyescreen = (TextView)menusettextBrightnessView.findViewById(R.id.tv_eyescreen);
		tveyescreen.setOnClickListener(listener);
		tvnightmode = (TextView)menusettextBrightnessView.findViewById(R.id.tv_nightmode);
		tvnightmode.setOnClickListener(listener);
		skbrightnessseekBar = (SeekBar) menusettextBrightnessView.findViewById(R.id.sk_brightnessseekBar);
		// Converts 0–255 into a percentage and truncates it: 255 gives 100 and 128 gives 50.19,
		// which becomes 50.
		skbrightnessseekBar.setProgress((int) ( Float.valueOf(mLightDegre).floatValue() * (1f / 255f) * 100 ));
		skbrightnessseekBar.setOnSeekBarChangeListener(seekbarListener);
		
		layoutmenutop = getLayoutInflater().inflate(R.layout.readtopmenu, null );
		popupWindowTop = new PopupWindow(layoutmenutop, Screenwidth, LayoutParams.WRAP_CONTENT );
		
		ImageView menuback = (ImageView) layoutmenutop.findViewById( R.id.iv_readviewbarback);
		menuback.setOnClickListener(listener);
		menubookmark = (ImageView) layoutmenutop.findViewById(R.id.iv_readviewbarbookmark );
		menubookmark.setOnClickListener(listener);
		
		// Default icon; the bookmark state of the current page is checked again each time the menu
		// opens.
		menubookmark.setBackgroundResource(R.drawable.book_mark_add);
		
		ImageView menubooksearch = (ImageView) layoutmenutop.findViewById(R.id.iv_readviewbarsearch);
		menubooksearch.setOnClickListener(listener);
		
		layoutmenubottom = getLayoutInflater().inflate(R.layout.readbottommenu, null);
		popupWindowBottom = new PopupWindow(layoutmenubottom, Screenwidth, LayoutParams.WRAP_CONTENT );
		View menucatalog = layoutmenubottom.findViewById( R.id.readviewmenucatalog );      //目录
		menucatalog.setOnClickListener(listener);
		
		LinearLayout llamplification = (LinearLayout) layoutmenubottom.findViewById( R.id.ll_readviewmenuamplification );
		// The zoom-in and zoom-out entries of the shared bottom-menu layout are hidden in this
		// reader.
		llamplification.setVisibility( View.GONE );
		LinearLayout llnarrow = (LinearLayout) layoutmenubottom.findViewById( R.id.ll_readviewmenunarrow );
		llnarrow.setVisibility( View.GONE );
		
		View menutextset = layoutmenubottom.findViewById( R.id.readviewmenuatextset );
		menutextset.setOnClickListener(listener);
		menuat_night = (ImageView) layoutmenubottom.findViewById( R.id.readviewmenuat_night );
		menuat_night.setOnClickListener(listener);
		
		TextFontSetView = getLayoutInflater().inflate(R.layout.textfontsetpop, null);
		// The font list panel covers the whole screen.
		popupTextFontSet = new PopupWindow(TextFontSetView, Screenwidth, Screenheight );
		ImageView textfontsetbarback = ( ImageView )TextFontSetView.findViewById(R.id.iv_textfontsetbarback);
		textfontsetbarback.setOnClickListener(listener);
		TextFontSetGridView = (YcanGridView) TextFontSetView.findViewById(R.id.gv_TextFontList);
		// Picking a grid item records the font index and highlights it; see ItemClickListener.
		TextFontSetGridView.setOnItemClickListener(new ItemClickListener());
	}
	
	/*****************************事件响应******************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Menu and back presses fall through with bret still false; every other key goes to the
		// default handling.
		boolean bret = false;
		switch (keyCode) 
		{ 
			case KeyEvent.KEYCODE_MENU: 
				// The menu key closes the brightness panel first, then the text panel, then the
				// menu bars if both are showing, and otherwise opens the menu.
				if( popWinTextBrightnessSet != null && popWinTextBrightnessSet.isShowing() )
				{
					popWinTextBrightnessSet.dismiss();
				}
				else if( popWinTextAttributeSet != null && popWinTextAttributeSet.isShowing() )
				{
					popWinTextAttributeSet.dismiss();
				}
				else if( popupWindowTop != null && popupWindowTop.isShowing() && popupWindowBottom != null && popupWindowBottom.isShowing() )
				{
	            	HideMenu();
				}
				else
				{	            	
					ShowMenu();
				}
				break; 
			case KeyEvent.KEYCODE_BACK:
				// The back key closes, in order, the menu bars, the brightness panel, the text
				// panel and the search popups; only when none is showing does it close the reader.
				if( popupWindowTop != null && popupWindowTop.isShowing() && popupWindowBottom != null && popupWindowBottom.isShowing() ) 
				{
					HideMenu();
				}
				else if( popWinTextBrightnessSet != null && popWinTextBrightnessSet.isShowing() )
				{
					popWinTextBrightnessSet.dismiss();
				}
				else if( popWinTextAttributeSet != null && popWinTextAttributeSet.isShowing() )
				{
					popWinTextAttributeSet.dismiss();
				}
				else if( ( SearchWordPop != null && SearchWordPop.isShowing() ) || ( SearchWordPN != null && SearchWordPN.isShowing() ) )
				{
					// Both search popups are dismissed together when either one is showing.
					SearchWordPop.dismiss();
					SearchWordPN.dismiss();
				}
				else
				{
					finish();
				}
				break;
			default:
			  bret = super.onKeyDown(keyCode, event); 	
			  break;
		}
		return bret;
	}
	
	/**
	 * SetTextColor, SetBackGroundColor, SetTextSize and setSpaceDistance change the text cache and
	 * then call refreshPage so the page is redrawn with the new setting.
	 */
	private void SetTextColor( int TextColor )
	{
		adapter.mTextReadCache.SetTextColor(TextColor);
		scanview.refreshPage();	
		return;
	}
	
	private void SetBackGroundColor( int BackGroundColor )
	{
		adapter.mTextReadCache.SetBackGroundColor(BackGroundColor);
		scanview.refreshPage();	
		return;
	}
	
	/**
	 * true grows the text and false shrinks it, as the big and small buttons pass.
	 */
	private void SetTextSize(boolean setMode)
	{		
		adapter.mTextReadCache.setTextSize(setMode);
		scanview.refreshPage();	
		return;
	}
	
	/**
	 * Mode 0 toggles eye-care and mode 1 toggles night; turning either one on turns the other off.
	 * Each change saves mode "1" for eye-care, "2" for night or "0" for neither, the values
	 * onCreate restores, and sets fixed cache colours regardless of the colour swatches chosen
	 * earlier.
	 */
	private void setCsreenMode(long lmode) {
		// nightMode: 0-护眼模式，1-夜间模式
		if (lmode == 0) {
			tvnightmode.setBackgroundResource(R.drawable.textsetstyleone);
			bNightMode = false;
			menuat_night.setImageResource(R.drawable.at_night);
			if (!bEyescreen) {
				tveyescreen
						.setBackgroundResource(R.drawable.textsetstyleoneselect);
				bEyescreen = true;
				adapter.mTextReadCache.SetBackGroundColor(0xEE66CD00);
				adapter.mTextReadCache.SetTextColor(0xFF454545);

				// 文本设置信息
				if (textSetInfo != null && textSetInfo.get("mode") != null) {
					Map<String, String> mode = new HashMap<String, String>();
					mode.put("mode", "1");
					mTxtSettingsDao.update(mode);
				}
			} else {
				tveyescreen.setBackgroundResource(R.drawable.textsetstyleone);
				bEyescreen = false;
				adapter.mTextReadCache.SetBackGroundColor(0xEEEEDEAD);
				adapter.mTextReadCache.SetTextColor(0xFF454545);

				// 文本设置信息
				if (textSetInfo != null && textSetInfo.get("mode") != null) {
					Map<String, String> mode = new HashMap<String, String>();
					mode.put("mode", "0");
					mTxtSettingsDao.update(mode);
				}
			}
		} else if (lmode == 1) {
			// Night mode always clears eye-care first, whether night is being turned on or off.
			tveyescreen.setBackgroundResource(R.drawable.textsetstyleone);
			bEyescreen = false;
			if (!bNightMode) {
				tvnightmode
						.setBackgroundResource(R.drawable.textsetstyleoneselect);
				bNightMode = true;
				adapter.mTextReadCache.SetBackGroundColor(0xFF0D0D0D);
				adapter.mTextReadCache.SetTextColor(0x775E79A2);
				menuat_night.setImageResource(R.drawable.at_sun);

				// 文本设置信息
				if (textSetInfo != null && textSetInfo.get("mode") != null) {
					Map<String, String> mode = new HashMap<String, String>();
					mode.put("mode", "2");
					mTxtSettingsDao.update(mode);
				}
			} else {
				tvnightmode.setBackgroundResource(R.drawable.textsetstyleone);
				bNightMode = false;
				adapter.mTextReadCache.SetBackGroundColor(0xEEEEDEAD);
				adapter.mTextReadCache.SetTextColor(0xFF454545);
				menuat_night.setImageResource(R.drawable.at_night);

				// 文本设置信息
				if (textSetInfo != null && textSetInfo.get("mode") != null) {
					Map<String, String> mode = new HashMap<String, String>();
					mode.put("mode", "0");
					mTxtSettingsDao.update(mode);
				}
			}
		}

		scanview.refreshPage();
	}
	
	private void setSpaceDistance(int SpaceDistance )
	{
		adapter.mTextReadCache.setSpaceDistance(SpaceDistance);
		scanview.refreshPage();		
		return;
	}
	
	private void setLight(int LightTmp)
	{
		// The window keeps its other attributes; only screenBrightness is changed before the
		// attributes are set back.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The seek bar's percentage is divided by 100 and changes only this window's brightness,
		// not the system setting. For example, 100 gives 1.0 and 20 gives 0.2.
		lp.screenBrightness = Float.valueOf(LightTmp) * (1f / 100f);
		getWindow().setAttributes(lp);		
		return;
	}
	
	 /**
	  * Handles taps in the font grid; it updates only the selection index, the grid highlight and
	  * the font-change button's look.
	  */
	 class ItemClickListener implements OnItemClickListener 
	 { 
  	     public void onItemClick(AdapterView<?>parent, View view, int position, long id) 
  	     { 
  	    	 /** Get the adapter associated with the Gridview*/ 
  	    	Adapter adapter = parent.getAdapter();  
  	        if(adapter != null && adapter instanceof TextFontSetAdp )
  	        {  
  	    	   mSelectFontId = position;
  	    	   ( (TextFontSetAdp)adapter ).setSelectId(mSelectFontId);
  	    	   // notifyDataSetChanged makes the grid redraw so the newly selected item shows its
  	    	   // highlight.
  	    	   mTextFontSetAdp.notifyDataSetChanged();
  	    	   
  	    	   tvfontchange.setBackgroundResource(R.drawable.textsetstyleoneselect);
  	        }
  	     }		
	 }

	
	/**
	 * Builds the font grid's data once and a fresh adapter on every opening, carrying
	 * mSelectFontId so the last pick stays highlighted.
	 */
	private void CreateTextFontList()
  	{
  		//初始化数据列表
  		if( TextFontsetDataItemList.size()==0 )
  		{
  			for(int i=0; i< TextFontNameList.length; i++ )
  			{
  				Map<String, Object> TextFontsetDataItem = new HashMap<String, Object>();
  			    TextFontsetDataItem.put("FontName", TextFontNameList[i]);
  			    TextFontsetDataItemList.add( TextFontsetDataItem );
  			}
  		}
  		
  		// SimpleAdapter-style arguments: each row's "FontName" value is bound to the tv_textfont
  		// view of the item layout.
  		mTextFontSetAdp = new TextFontSetAdp(
  			mainview.getContext(), TextFontsetDataItemList, 
  			R.layout.textfontsetlistitem,
  			  new String []{"FontName"},
  			  new int[]{R.id.tv_textfont},
  			  mSelectFontId );
  		TextFontSetGridView.setAdapter( mTextFontSetAdp );
  		
  		TextFontSetGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
  		
  		//界面监听
  		TextFontSetGridView.setOnKeyListener( new OnKeyListener()
  		{
  			public boolean onKey(View v, int keyCode, KeyEvent event) 
  			{
  				boolean handled = false;

  			    // The back key on the grid closes the font panel and is consumed; other keys go to
  			    // the grid's normal handling.
  			    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
  			      popupTextFontSet != null && popupTextFontSet.isShowing() ) 
  				{
  			    	popupTextFontSet.dismiss();
  					handled = true;
  			    }
  						
  		        return handled;	
  			}	
  		});
  	}

	/*****************************************光标变化的监听*****************************************************/
	private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// Only changes the user drags apply brightness; programmatic setProgress calls, such
			// as the one in initPopWin, are ignored.
			if( fromUser )
			{
				int nProgress = skbrightnessseekBar.getProgress();
				setLight( nProgress );
			}				
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			
		}
	};
	/**************************************页面事件监听*******************************************************/
	private OnClickListener listener  = new OnClickListener()  
	{ 
		@Override
		public void onClick(View v) 
		{ 
			Log.d("PDFActivity", "onClick");
			switch(v.getId())
			{
			// Closes the menu bars before finishing the reader.
			case R.id.iv_readviewbarback:
			    HideMenu();
			    finish();
				break;
			case R.id.iv_textfontsetbarback:
				popupTextFontSet.dismiss();
				break;	
			case R.id.iv_readviewbarbookmark:   //书签
			    // A non-empty result is the pageNum of a bookmark lying on the current page, which
			    // makes this button a toggle: remove that bookmark, or add one when the page has
			    // none.
			    String bookmarkpos =  ShowBookMark(0);                                                //   (0:当前页书签， -1前一页书签,  1后一页书签)
				// The lookup runs in both cases, but its record is used only when removing, where
				// its id selects the row to delete.
				Map<String, Object> bookMarkDataTmp =  bookMarkDao.findOne(bookId, bookmarkpos );	
				if( bookmarkpos.length() > 0)
				{
					String bookMarkDataIdTmp = bookMarkDataTmp.get("id").toString();			    
					bookMarkDao.delete(bookMarkDataIdTmp);
				}
				else
				{
					String strBookMarkContent;
					String strCurPageText = adapter.mTextReadCache.GetCurPageText();
					// Takes at most 49 characters as the bookmark preview: a 120-character page
					// yields its first 49 characters, and a 30-character page is kept whole.
					if( strCurPageText.length() >= 50 )
					{
						strBookMarkContent = strCurPageText.substring(0, 49);
					}
					else
					{
						strBookMarkContent = strCurPageText;
					}
					
					// The bookmark's pageNum is the first word position of the current page, which
					// ShowBookMark later tests against a page's range.
					String nCurPageFirstPos = String.valueOf(adapter.mTextReadCache.GetCurPageFirstWordPos());	
					Map<String, Object> BookMarkInfo = new HashMap<String, Object>();
				    BookMarkInfo.put("bookId", bookId);
				    
				    if( BookMarkDateFormat == null )
				    { 
				    	// The date formatter is created on the first bookmark added and reused
				    	// afterwards.
				    	BookMarkDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    } 
				    String Curdate = BookMarkDateFormat.format(new Date());
				    
				    BookMarkInfo.put("createTime", Curdate);
				    BookMarkInfo.put("pageNum", nCurPageFirstPos );
				    BookMarkInfo.put("content", strBookMarkContent);
				    bookMarkDao.add(BookMarkInfo);
				}
				
				// Redraws the page after the change and closes the menu.
				scanview.refreshPage();					
				HideMenu();   //隐藏菜单
				break;
			case R.id.iv_readviewbarsearch:  //查询功能
				HideMenu();   //隐藏菜单
				SearchWordshow();
				break;
			case R.id.readviewmenucatalog:
				HideMenu(); 
				// The catalog opens when either the outline or the notes loaded; otherwise a
				// pending load shows the loading message, and an empty outline or empty notes
				// shows the no-catalog message. When both loads failed, no message is shown.
				if( lOutLineState == 1 || lBookNoteState == 1 )
				{
					//目录 跳转
					Intent intentOutLine = new Intent();
					intentOutLine.setClass( BookReadViewShow.this, BookReadinfoShow.class );
					
					Bundle bundle = new Bundle();
				    // The lists go to the catalog screen as Serializable extras; one of them may
				    // be null if only the other has loaded.
				    bundle.putSerializable( "outlineItems", (Serializable) TextOutLineDataItem );
				    bundle.putSerializable( "booknoteItems", (Serializable) BookNoteDataItem );
				    intentOutLine.putExtras(bundle);

				    intentOutLine.putExtra("bookName", bookName );
				    intentOutLine.putExtra("fileAuthor", fileAuthor );
				    intentOutLine.putExtra("currentPage", currentPage );
				    intentOutLine.putExtra("bookId", bookId );
											
					// Request code 1; the chosen jump position and the remaining notes come back
					// in onActivityResult.
					startActivityForResult( intentOutLine, 1 );
				}
				else if ( lOutLineState == 0 || lBookNoteState == 0 )
				{
        			Toast.makeText(getApplicationContext(), "目录正在加载，请稍后打开...", Toast.LENGTH_SHORT).show();
				}
				else if( lOutLineState == -1 || lBookNoteState == -1 )
				{					
        			Toast.makeText(getApplicationContext(), "文档无目录", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.readviewmenuatextset://字体设置
				HideMenu();   //隐藏菜单
				// The text panel opens at the bottom of the page view after the menu bars are
				// closed.
				popWinTextAttributeSet.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.readviewmenuat_night://亮度调节
				HideMenu();   //隐藏菜单
				popWinTextBrightnessSet.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.tv_sizesmall:               //设置字体大小
				SetTextSize(false);	
				// The pressed size button is highlighted and the other reset, so the highlight
				// shows the last direction used.
				tvsizesmall.setBackgroundResource(R.drawable.textsetstyleoneselect);
				tvsizebig.setBackgroundResource(R.drawable.textsetstyleone);
				break;
			case R.id.tv_sizebig:
				SetTextSize(true);	
				tvsizebig.setBackgroundResource(R.drawable.textsetstyleoneselect);
				tvsizesmall.setBackgroundResource(R.drawable.textsetstyleone);
				break;
			case R.id.tv_fontchange:  //字体列表
				
				CreateTextFontList();
				
				// The panel is made focusable so key events, including the back key handled by the
				// grid's listener, reach the font list.
				popupTextFontSet.setFocusable(true);
				popupTextFontSet.showAtLocation( mainview, Gravity.BOTTOM, 0, 0);
				
				// The text attribute panel closes once the full-screen font list is on top.
				popWinTextAttributeSet.dismiss();
				break;	
			case R.id.iv_fontcolorone:   //设置字体颜色
				// Each colour button sends its colour to the cache and then sets all four
				// swatches, highlighting only the pressed one.
				SetTextColor(fontcolor[0]);
				ivfontcolor[0].setBackgroundResource(fontcolorDrawselect[0]);
				ivfontcolor[1].setBackgroundResource(fontcolorDraw[1]);
				ivfontcolor[2].setBackgroundResource(fontcolorDraw[2]);	
				ivfontcolor[3].setBackgroundResource(fontcolorDraw[3]);
				break;
			case R.id.iv_fontcolortwo:
				SetTextColor(fontcolor[1]);	
				ivfontcolor[0].setBackgroundResource(fontcolorDraw[0]);
				ivfontcolor[1].setBackgroundResource(fontcolorDrawselect[1]);
				ivfontcolor[2].setBackgroundResource(fontcolorDraw[2]);	
				ivfontcolor[3].setBackgroundResource(fontcolorDraw[3]);
				break;
			case R.id.iv_fontcolorthree:
				SetTextColor(fontcolor[2]);
				ivfontcolor[0].setBackgroundResource(fontcolorDraw[0]);
				ivfontcolor[1].setBackgroundResource(fontcolorDraw[1]);
				ivfontcolor[2].setBackgroundResource(fontcolorDrawselect[2]);
				ivfontcolor[3].setBackgroundResource(fontcolorDraw[3]);
				break;
			case R.id.iv_fontcolorfour:
				SetTextColor(fontcolor[3]);
				ivfontcolor[0].setBackgroundResource(fontcolorDraw[0]);
				ivfontcolor[1].setBackgroundResource(fontcolorDraw[1]);
				ivfontcolor[2].setBackgroundResource(fontcolorDraw[2]);
				ivfontcolor[3].setBackgroundResource(fontcolorDrawselect[3]);	
				break;
			case R.id.iv_composingsmall:    //设置行间距
				// Each spacing button applies its value from txtSpaceDistance and highlights only
				// itself among the four.
				setSpaceDistance( txtSpaceDistance[0] );
				ivcomposing[0].setBackgroundResource(R.drawable.textsetstyletwoselect);
				ivcomposing[1].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[2].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[3].setBackgroundResource(R.drawable.textsetstyletwo);
				break;
			case R.id.iv_composingmid:
				setSpaceDistance( txtSpaceDistance[1]  );
				ivcomposing[0].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[1].setBackgroundResource(R.drawable.textsetstyletwoselect);
				ivcomposing[2].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[3].setBackgroundResource(R.drawable.textsetstyletwo);
				break;
			case R.id.iv_composingbig:
				setSpaceDistance( txtSpaceDistance[2]  );
				ivcomposing[0].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[1].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[2].setBackgroundResource(R.drawable.textsetstyletwoselect);
				ivcomposing[3].setBackgroundResource(R.drawable.textsetstyletwo);
				break;
			case R.id.iv_composingno:
				setSpaceDistance( txtSpaceDistance[3] );
				ivcomposing[0].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[1].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[2].setBackgroundResource(R.drawable.textsetstyletwo);
				ivcomposing[3].setBackgroundResource(R.drawable.textsetstyletwoselect);
				break;
			case R.id.iv_backgroundone:  //设置背景颜色
				// Background buttons follow the same pattern as the text colour buttons, using
				// backcolor and its swatch arrays.
				SetBackGroundColor( backcolor[0] );
				ivbackgroundcolor[0].setBackgroundResource(backcolorDrawSelect[0]);
				ivbackgroundcolor[1].setBackgroundResource(backcolorDraw[1]);
				ivbackgroundcolor[2].setBackgroundResource(backcolorDraw[2]);
				ivbackgroundcolor[3].setBackgroundResource(backcolorDraw[3]);
				break;
			case R.id.iv_backgroundtwo:
				SetBackGroundColor( backcolor[1] );	
				ivbackgroundcolor[0].setBackgroundResource(backcolorDraw[0]);
				ivbackgroundcolor[1].setBackgroundResource(backcolorDrawSelect[1]);
				ivbackgroundcolor[2].setBackgroundResource(backcolorDraw[2]);
				ivbackgroundcolor[3].setBackgroundResource(backcolorDraw[3]);
				break;
			case R.id.iv_backgroundthree:
				SetBackGroundColor( backcolor[2] );
				ivbackgroundcolor[0].setBackgroundResource(backcolorDraw[0]);
				ivbackgroundcolor[1].setBackgroundResource(backcolorDraw[1]);
				ivbackgroundcolor[2].setBackgroundResource(backcolorDrawSelect[2]);
				ivbackgroundcolor[3].setBackgroundResource(backcolorDraw[3]);
				break;
			case R.id.iv_backgroundfour:	
				SetBackGroundColor( backcolor[3] );
				ivbackgroundcolor[0].setBackgroundResource(backcolorDraw[0]);
				ivbackgroundcolor[1].setBackgroundResource(backcolorDraw[1]);
				ivbackgroundcolor[2].setBackgroundResource(backcolorDraw[2]);				
				ivbackgroundcolor[3].setBackgroundResource(backcolorDrawSelect[3]);		
				break;
			case R.id.tv_eyescreen:
				// Both toggle buttons go through setCsreenMode, which handles the mutual exclusion
				// and the saved mode.
				setCsreenMode(0);
				break;
			case R.id.tv_nightmode:
				setCsreenMode(1);
				break;
			// Reopens the search input from the previous/next bar.
			case R.id.iv_pdfviewsearback:
				HideMenu();    //隐藏菜单
				SearchWordshow();
				break;
			case R.id.iv_pdfviewsearprev:  //前一个
				// A search thread starts only when no search dialog is showing, so at most one of
				// the search runnables started here runs at a time.
				if( mDialog == null || !mDialog.isShowing() )
				{
					mDialog = ProgressDialog.show( BookReadViewShow.this, "", "正在查询上一个...", true );
	            	new Thread( LoadSearchWordPrev ).start();
				}								
				break;
			case R.id.iv_pdfviewsearnext:  //后一个
				if( mDialog == null || !mDialog.isShowing() )
				{
					mDialog = ProgressDialog.show( BookReadViewShow.this, "", "正在查询下一个...", true );
	            	new Thread( LoadSearchWordNext ).start();
				}					
				break;
			case R.id.BtnPdfviewSearCancel:     //查询取消
				// Hides the keyboard, closes both search popups and clears the cache's search
				// state.
				InputMethodManager imm = (InputMethodManager) BookReadViewShow.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow( SearchWordView.getWindowToken(), 0);                    //隐藏窗口
				SearchWordPop.dismiss();
				SearchWordPN.dismiss();     //取消查询后请清空查询结果
				adapter.mTextReadCache.SetSearchCancel();
				break;
			case R.id.editPdfviewSearWord:     //查询单词
				// Tapping the search field closes the previous/next bar and makes the search popup
				// focusable again for typing.
				SearchWordPN.dismiss();		
				SearchWordPop.setFocusable(true);
				SearchWordPop.update();
				break;
			default:
				break;
			}
		}
	};
	
	/**************************************服务器通讯**********************************************************/
	/**将耗时操作封装成本地方法*/
	private Runnable synchronize = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// pageNum is the first word position of the current page, matching what onPause
				// stores locally; type is sent as the fixed string "2".
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("bookId", bookId);
				params.put("pageNum", adapter.mTextReadCache.GetCurPageFirstWordPos());
				params.put("type", "2");
				// Any failure of the upload is only printed, so pausing never fails because of it.
				HttpUtil.getMapData(BookReadViewShow.this, "readBookSynchronize.action", params);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Returns the pageNum of the first stored bookmark whose position falls in the chosen page's
	 * range, first word inclusive and last word exclusive, or an empty string if there is none. A
	 * PagePos other than -1, 0 or 1 leaves both bounds at 0, so nothing matches.
	 */
	public String ShowBookMark(long PagePos)   //   (0:当前页书签， -1前一页书签,  1后一页书签)
	{
		int BookMarkPagenum = 0;
		int FirstWorPos = 0;
		int LastWorPos = 0;
		if( PagePos == -1 )
		{
			FirstWorPos = adapter.mTextReadCache.GetPrevPageFirstWordPos();  
		    LastWorPos = adapter.mTextReadCache.GetPrevPageLastWordPos();    
		}
	    else if( PagePos == 0 )
	    {
	    	FirstWorPos = adapter.mTextReadCache.GetCurPageFirstWordPos();  
		    LastWorPos = adapter.mTextReadCache.GetCurPageLastWordPos();  
	    }
	    else if( PagePos == 1 )
	    {
	    	FirstWorPos = adapter.mTextReadCache.GetNextPageFirstWordPos();  
		    LastWorPos = adapter.mTextReadCache.GetNextPageLastWordPos();  
	    }
		
		// Bookmarks are scanned in the order the DAO returns them, and the first one in range
		// wins.
		List<Map<String, Object>> bookMarkDataList = bookMarkDao.find(bookId);           /* Query all resulting   */ 
		if ( bookMarkDataList != null && bookMarkDataList.size() > 0 )
		{
			for 	(int i = 0; i < bookMarkDataList.size(); i++)
			{
				String strPageNum = bookMarkDataList.get(i).get("pageNum").toString();	
				BookMarkPagenum = Integer.parseInt(strPageNum);
				// With a page spanning positions 1000 to 1800, a bookmark at 1000 or 1799 matches
				// and one at 1800 belongs to the next page.
				if( BookMarkPagenum >= FirstWorPos && BookMarkPagenum < LastWorPos )
				{
					return strPageNum;
				}
			}
		}
		return "";
	}
	
	
	
	@Override
	public void onPause() 
	{
		// 存储阅读记录
		BookInfoDao bookInfoDao = new BookInfoDao(this);
		// Stores the current time in milliseconds, the current page's first word position, the
		// buffer length and the reading-record type for this book, then starts the upload thread
		// with the same position.
		bookInfoDao.updateReadRecord( bookId, new Date().getTime(), adapter.mTextReadCache.GetCurPageFirstWordPos(), adapter.mTextReadCache.GetBufLen(), type );
		// 同步阅读记录
		new Thread( synchronize ).start();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}
	
	/**********************************************文件目录**********************************************************************/
	private Runnable getBookOutLineItemData = new Runnable() 
	{         
		@Override         
		public void run(){        	    
			// Runs on its own thread from onCreate; its result reaches handler.
			getBookOutLineData();
		}     
	};
	
	private Runnable getBookNoteDataRun = new Runnable() 
	{         
		@Override         
		public void run(){        	    
			getBookNoteData();
		}     
	};
	
	public void getBookOutLineData()
	{		
		// An empty list is prepared so a failed extraction still leaves a non-null list for the
		// size check below.
		if (TextOutLineDataItem == null)
		{
			TextOutLineDataItem = new ArrayList<Map<String, Object>>();
		}
		
		try 
		{
			// Outline extraction runs on this background thread; any exception is printed and the
			// list keeps its previous contents.
			adapter.mTextReadCache.getTxtOutLine();
			TextOutLineDataItem = adapter.mTextReadCache.GetOutLineData();
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}

		// A non-empty outline reports success, which makes handler set lOutLineState to 1; an
		// empty one sets it to -1.
		if (TextOutLineDataItem.size() > 0) 
		{
			//目录改为已经拿到数据 可以显示
			MessageUtil.sendMsg( handler, "result", "获取成功");
		} 
		else if( TextOutLineDataItem.size() == 0 )
		{
			MessageUtil.sendMsg( handler, "result", "文件无目录" );
		}
		else
		{
			MessageUtil.sendMsg( handler, "result", "文件目录获取失败" );
		}
	}
	
	/**
	 * Fetches the user's notes on this book page by page from 1 until a page has none. An
	 * exception reports the fetch as failed.
	 */
	public void getBookNoteData()
	{
		// Notes are collected in a local list so the field changes only after every page has been
		// fetched.
		List<Map<String, Object>> notes = new ArrayList<Map<String, Object>>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("bookId", bookId);
		try
		{
			// The request map is reused and only its page number changes; fetching stops at the
			// first page whose "uBNotes" list is missing or empty.
			for (int page = 1; ; page++)
			{
				params.put("page", page);
				List<Map<String, Object>> pageNotes = (List<Map<String, Object>>) HttpUtil.getMapData(this, "getUserBookNoteDetails.action", params).get("uBNotes");
				if (pageNotes == null || pageNotes.size() == 0)
					break;
				notes.addAll(pageNotes);
			}
			// Assigned on the worker thread before the message is posted, so by the time handler
			// sets lBookNoteState the list is already in place.
			BookNoteDataItem = notes;
			MessageUtil.sendMsg( handler, "result", notes.size() > 0 ? "笔记数据获取成功" : "此文件无笔记信息" );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MessageUtil.sendMsg( handler, "result", "笔记数据获取失败" );
		}
	}
	
	// 接收目录获取结果
	private Handler handler = new Handler() 
	{
		// Both loader threads post here under the same "result" key and are told apart by the
		// message text; outline messages set lOutLineState, note messages set lBookNoteState, and
		// only a failed note fetch shows a toast.
		public void handleMessage(Message msg)
		{
			String result = (String) msg.getData().get("result");
			if (result.equals("获取成功"))
			{
				//目录改为已经拿到数据 可以显示
				lOutLineState = 1;
			}			
			else if (result.equals("文件无目录"))
			{
				lOutLineState = -1;
			}
			else if (result.equals("文件目录获取失败"))
			{
				lOutLineState = -2;
			}
			else if (result.equals("笔记数据获取成功"))
			{
				lBookNoteState = 1;
			}
			else if (result.equals("笔记数据获取失败"))
			{
				lBookNoteState = -2;
				Toast.makeText(getApplicationContext(), "笔记获取失败", Toast.LENGTH_SHORT).show();
			}
			else if (result.equals("此文件无笔记信息"))
			{
				lBookNoteState = -1;
			}
			
		}
	};
	
	//跳转到目录中选择的位置
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// GoPageNum "-1" means no position was chosen in the catalog, so the current page is kept.
		String goPageNum = data.getExtras().getString("GoPageNum");
		if( !goPageNum.equals("-1") )
		{
			// The chosen position is a character position string handed to the cache as the new
			// page start.
			adapter.mTextReadCache.setCurStartPos(goPageNum);
		}
		// The notes left after deletions in the catalog
		List<Map<String, Object>> BookNoteDataItemTmp = (List) data.getSerializableExtra("delBookNote");
		if( BookNoteDataItemTmp != null )
		{
			BookNoteDataItem = BookNoteDataItemTmp;
		}
		// Redraws the page so a jump, or a change in the notes, shows at once.
		scanview.refreshPage();	
	}

	/*******************************************查询相关函数*********************************************************************/
    private void initSearchWord() 
	{
    	// The search popup's layout holds the keyword field and a cancel button, both handled by
    	// the shared click listener.
    	SearchWordPopView = getLayoutInflater().inflate(R.layout.pdfviewsearchmenutop, null, false );	
    	SearchWordView = (EditText)SearchWordPopView.findViewById(R.id.editPdfviewSearWord);
    	SearchWordView.setOnClickListener( listener );
    	Button SearchCancel = (Button) SearchWordPopView.findViewById(R.id.BtnPdfviewSearCancel);
    	SearchCancel.setOnClickListener( listener );
    	
    	SearchWordView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
			{
				SearchWordAction(actionId);
				// Returning true consumes every editor action, including those SearchWordAction
				// ignores.
				return true;
			}
		});
    	
    	// The search popup spans the full width and is shown at the top of the page view by
    	// SearchWordshow.
    	SearchWordPop = new PopupWindow(SearchWordPopView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	return;
	}
    
    private void initSearchWordNP() 
	{
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

    	View layout = inflater.inflate(R.layout.pdfviewsearcwordpn, null);  
        // 设置按钮的点击事件  
    	ImageView btnPrev = (ImageView) layout.findViewById(R.id.iv_pdfviewsearprev);  
    	ImageView btnSearchBack = (ImageView) layout.findViewById(R.id.iv_pdfviewsearback);  
    	ImageView btnNext = (ImageView) layout.findViewById(R.id.iv_pdfviewsearnext);  
        
        btnPrev.setOnClickListener( listener );  
        btnSearchBack.setOnClickListener( listener );  
        btnNext.setOnClickListener( listener );  
          
        SearchWordPN = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
        // A background drawable is set on the previous/next bar so the popup can receive touches
        // outside its bounds and close on them.
        SearchWordPN.setBackgroundDrawable(new BitmapDrawable());  
        SearchWordPN.setOutsideTouchable(true);  
          
        SearchWordPN.setTouchInterceptor(new OnTouchListener() {  
            public boolean onTouch(View v, MotionEvent event) 
            {  
                // Any touch outside the bar closes it and is consumed; touches inside go to its
                // buttons.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) 
                {
                	SearchWordPN.dismiss();                 
                    return true;  
                }  
                  
                return false;  
            }  
        });	    	
    	return;
	}
	
    private void SearchWordAction( int actionId )
	{
		switch (actionId) 
		{
			// Both the unspecified and the search actions start a search; any other editor action
			// is ignored.
			case EditorInfo.IME_ACTION_UNSPECIFIED:
			case EditorInfo.IME_ACTION_SEARCH:    //查询
				strKeyWord = SearchWordView.getText().toString();
				// An empty keyword shows a prompt and starts no search, leaving the popup open.
				if( strKeyWord.length() == 0 )
				{
					Toast.makeText( this.getApplicationContext(), "请输入所要查询关键字", Toast.LENGTH_LONG ).show();
					break;
				}			
				InputMethodManager imm = (InputMethodManager) BookReadViewShow.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow( SearchWordView.getWindowToken(), 0);                    //隐藏窗口
				// The dialog is shown before the thread starts, so searchhandler always finds
				// mDialog set when it dismisses it.
				mDialog = ProgressDialog.show( BookReadViewShow.this, "", "正在查询...", true );
            	new Thread( LoadSearchWord ).start();
	    	    // The search popup gives up focus and closes so the dialog and the result page are
	    	    // visible.
	    	    SearchWordPop.setFocusable(false);
            	SearchWordPop.update();
            	SearchWordPop.dismiss();
            			
				break;
			default:
				break;
			}
	}
    
	/**
	 * Searches forward from the current page's first word. Each SearchWord call returns the next
	 * position to try, and the loop stops when IsSearchOk reports a match or the position reaches
	 * the buffer length. The outcome is posted to searchhandler.
	 */
	private Runnable LoadSearchWord = new Runnable() 
	{
        @Override
        public void run() 
        {
        	boolean bSearchRel = false;
        	try 
        	{
            	SearchBufBiginTmp = adapter.mTextReadCache.GetCurPageFirstWordPos();
            	SearchBufBiginTmp = adapter.mTextReadCache.SearchWord( strKeyWord, SearchBufBiginTmp );
            	bSearchRel = adapter.mTextReadCache.IsSearchOk();
            	// If SearchWord returns a position that does not grow, this loop keeps calling it
            	// until IsSearchOk turns true.
            	while( bSearchRel == false &&  SearchBufBiginTmp < adapter.mTextReadCache.GetBufLen() )
            	{            		
            		SearchBufBiginTmp = adapter.mTextReadCache.SearchWord( strKeyWord, SearchBufBiginTmp );
            		bSearchRel = adapter.mTextReadCache.IsSearchOk();
            	}
			} 
        	catch (Exception e) 
        	{
        		e.printStackTrace();
			}

        	// A match leaves SearchBufBiginTmp at the position searchhandler jumps to.
        	if( bSearchRel )
        	{
        		MessageUtil.sendMsg( searchhandler, "result", "查询成功");
        	}
			else
			{
				MessageUtil.sendMsg( searchhandler, "result", "查询结束");
			}
        }
	};
	
	/**
	 * Searches backwards from the current page: it steps back with SearchPrevPos, searches forward
	 * from there, and on a miss steps back again, repeating until a match is found or the position
	 * reaches 0.
	 */
	private Runnable LoadSearchWordPrev = new Runnable() 
	{
        @Override
        public void run() 
        {
        	boolean bSearchRelPrev = false;
        	try 
        	{
            	SearchBufBiginTmp = adapter.mTextReadCache.GetCurPageFirstWordPos();
            	
            	// At position 0 there is nothing before the page, so the end message is posted at
            	// once.
            	if( SearchBufBiginTmp != 0 )
            	{
            		SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos( SearchBufBiginTmp );
                	SearchBufBiginTmp = adapter.mTextReadCache.SearchWord( strKeyWord, SearchBufBiginTmp );
                	bSearchRelPrev = adapter.mTextReadCache.IsSearchOk();
                	if( bSearchRelPrev == false )
                	{ 
                		// On a miss the position steps back once more before the loop test, so the
                		// next round starts further towards the beginning.
                		SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos( SearchBufBiginTmp );  //未找到匹配的,放在后面
                	}

                	while( bSearchRelPrev == false &&  SearchBufBiginTmp != 0 )
                	{
                		SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos( SearchBufBiginTmp );
                		SearchBufBiginTmp = adapter.mTextReadCache.SearchWord( strKeyWord, SearchBufBiginTmp );
                		bSearchRelPrev = adapter.mTextReadCache.IsSearchOk();
                		if( bSearchRelPrev == false )
                    	{ 
                    		SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos( SearchBufBiginTmp );
                    	}
                	}      		
            	}       	
			} 
        	catch (Exception e) 
        	{
        		e.printStackTrace();
			}

        	if( bSearchRelPrev )
        	{
        		MessageUtil.sendMsg( searchhandler, "result", "查询成功");
        	}
			else
			{
				MessageUtil.sendMsg( searchhandler, "result", "查询结束");
			}
        }
	};
	
	/**
	 * Same forward scan as LoadSearchWord but starting at the current page's last word position,
	 * so a match on the page already shown is skipped.
	 */
	private Runnable LoadSearchWordNext = new Runnable() 
	{
        @Override
        public void run() 
        {
        	boolean bSearchRelNext = false;
        	try 
        	{
            	// Starting at the last word position makes the next match one found after the text
            	// currently displayed.
            	SearchBufBiginTmp = adapter.mTextReadCache.GetCurPageLastWordPos();
            	SearchBufBiginTmp = adapter.mTextReadCache.SearchWord( strKeyWord, SearchBufBiginTmp );
            	bSearchRelNext = adapter.mTextReadCache.IsSearchOk();
            	while( bSearchRelNext == false &&  SearchBufBiginTmp < adapter.mTextReadCache.GetBufLen() )
            	{            		
            		SearchBufBiginTmp = adapter.mTextReadCache.SearchWord( strKeyWord, SearchBufBiginTmp );
            		bSearchRelNext = adapter.mTextReadCache.IsSearchOk();
            	}
			} 
        	catch (Exception e) 
        	{
        		e.printStackTrace();
			}

        	if( bSearchRelNext )
        	{
        		MessageUtil.sendMsg( searchhandler, "result", "查询成功");
        	}
			else
			{
				MessageUtil.sendMsg( searchhandler, "result", "查询结束");
			}
        }
	};
    
	private void SearchWordPNshow()
	{
		// Showing a popup that is already showing is skipped, since repeated successful searches
		// all end here.
		if( !SearchWordPN.isShowing() )
		{
			SearchWordPN.showAtLocation( mainview, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
		}		
	}
	
	/**
	 * Opens the keyword popup at the top of the page view and asks for the soft keyboard, both
	 * directly and again from a timer 100 ms later.
	 */
	private void SearchWordshow()
	{
		SearchWordPop.setBackgroundDrawable(new BitmapDrawable());
	    SearchWordPop.setFocusable( true );
	    SearchWordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	    // The timer thread requests the keyboard for the search field once and then cancels its
	    // timer.
	    Timer timer = new Timer();   
        timer.schedule(new TimerTask() 
        {   
            @Override  
            public void run() 
            {   
                 InputMethodManager inputManager =   
                        (InputMethodManager)SearchWordView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
                 inputManager.showSoftInput( SearchWordView, 0);   
                 timer.cancel();
            }                 
         }, 100);  
        
	    // The popup is shown with a background drawable and focus set above, so it can take typed
	    // input.
	    SearchWordPop.showAtLocation( mainview, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	    
	    // 显示软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput( findViewById(R.id.editSearWord), InputMethodManager.SHOW_FORCED);	        
        SearchWordPop.showAtLocation( mainview, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	    return;
	}
	
	// 用于接收异步操作返回的结果
    private Handler searchhandler = new Handler() 
    {
        // Runs on the main thread after a search thread finishes; both outcomes dismiss the dialog
        // shown when the search started.
        public void handleMessage(Message msg) 
        {
        	String result = (String) msg.getData().get("result");
        	if (result.equals("查询成功"))
        	{
        		// Moves the page to the match position left by the search thread, redraws it and
        		// shows the previous/next bar.
        		adapter.mTextReadCache.setCurStartPos( String.valueOf(SearchBufBiginTmp) );
        		scanview.refreshPage();
        		
        		SearchWordPNshow();
	            mDialog.dismiss();				
			} 
        	else if (result.equals("查询结束"))
			{
	            // No match leaves the page where it was and only reports that the search ended.
	            mDialog.dismiss();
	            Toast.makeText(getApplicationContext(), "查询结束,未查询到匹配关键字", 300).show();		
			}
        }
    }; 
  
    /**
     * Opens both menu bars after setting the bookmark icon for the current page.
     */
    public void ShowMenu()
    {
		String bookmarkpos =  ShowBookMark(0);                                              	// (0:当前页书签， -1前一页书签,  1后一页书签)
		if( bookmarkpos.length() > 0 )
		{
			menubookmark.setBackgroundResource(R.drawable.book_mark_cancel);	
		}
		else
		{
			menubookmark.setBackgroundResource(R.drawable.book_mark_add);
		}	
		
		popupWindowTop.showAtLocation( mainview, Gravity.TOP, 0, 0 );
		popupWindowBottom.showAtLocation( mainview, Gravity.BOTTOM, 0, 0 );
    }
    
    /**
     * Dismisses both menu bars; dismissing a popup that is not showing has no effect, so callers
     * do not check first.
     */
    public void HideMenu()
    {    	
    	popupWindowTop.dismiss();
		popupWindowBottom.dismiss();
    }
    
    /**
     * Toggles the menu: if both bars are showing they close; otherwise the bookmark icon is
     * refreshed, any open text or brightness panel closes, and both bars open.
     */
    public void MenuControl()
    {
    	if ( popupWindowTop != null && popupWindowTop.isShowing() &&
    		       popupWindowBottom != null && popupWindowBottom.isShowing() ) 
    	{
    		popupWindowTop.dismiss();
    		popupWindowBottom.dismiss();
    	}
    	else 
    	{
    		String bookmarkpos =  ShowBookMark(0);                                              	// (0:当前页书签， -1前一页书签,  1后一页书签)
    		if( bookmarkpos.length() > 0 )
    		{
    			menubookmark.setBackgroundResource(R.drawable.book_mark_cancel);	
    		}
    		else
    		{
    			menubookmark.setBackgroundResource(R.drawable.book_mark_add);
    		}	
    		
    		// Open settings panels are closed before the menu opens, so a panel never stays on top
    		// of the bars.
    		if( popWinTextAttributeSet != null && popWinTextAttributeSet.isShowing() )
			{
				popWinTextAttributeSet.dismiss();
			}
			if( popWinTextBrightnessSet != null && popWinTextBrightnessSet.isShowing() )
			{
				popWinTextBrightnessSet.dismiss();
			}
			
    		popupWindowTop.showAtLocation( mainview, Gravity.TOP, 0, 0 );
    		popupWindowBottom.showAtLocation( mainview, Gravity.BOTTOM, 0, 0 );
    	}
    	return;
    }

}
