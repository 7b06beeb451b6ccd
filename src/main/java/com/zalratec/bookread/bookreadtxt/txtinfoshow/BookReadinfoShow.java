/*
 * Shows a book's table of contents, bookmarks and notes as three swipeable pages, and hands the
 * page the reader picks back to the calling activity. The outline and notes come from the
 * launching intent, and the bookmarks come from a local store; onCreate loads all three before it
 * builds the pages. Tapping an entry, or choosing go-to-page from the long-press menu, sets result
 * code 1 with "GoPageNum" and finishes, while the back button or back key sends "-1". A long press
 * records the entry's id, page and position in fields that the bottom menu then reads. Bookmarks
 * are deleted locally; notes are deleted on the server from a worker thread, and a Handler applies
 * the outcome on the UI thread. Once any note has been deleted, every exit also returns the
 * remaining note list under "delBookNote".
 */
package com.zalratec.bookread.bookreadtxt.txtinfoshow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookread.viewinfopublic.BookMarkAdapter;
import com.zalratec.bookread.viewinfopublic.BookNoteAdapter;
import com.zalratec.bookread.viewinfopublic.PDFViewPagerAdapter;
import com.zalratec.documentreader.R;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.BookMarkDao;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookReadinfoShow extends Activity {
	private LayoutInflater mInflater;
	private DisplayMetrics dm = null; 
 
	private TextView TvOutLineItem = null;
	private TextView TvBookMarksItem = null;
	private TextView TvNotesItem = null;
	
	private View mInflaterView = null;
	
	private BookReadOutLineAdapter mBookReadOutLineAdapter = null;
	/**
	 * Pager pages in order: outline, bookmarks, notes; the tab listeners and onPageSelected rely
	 * on indexes 0, 1 and 2 matching this order.
	 */
	private List<View> listViews = new ArrayList<View>();
	
	private ViewPager vPDFViewPager; 
	private PDFViewPagerAdapter mainAdapter;
	
	private PopupWindow BtnGoPDFViewPop = null;
	private String bookName = null;
	private String fileAuthor = null;
	private int currentPage = 0;
	
	private View ViewPDFoutline = null;
	private View ViewPDFbookmark = null;
	private View ViewPDFbooknote = null;
	
	private PopupWindow popupWindowBottom = null; 
	private TextView TvDelData = null;
	private LinearLayout llyDelData = null;
	
	private List <Map<String,Object>> MapOutLinelist = null;
	private List <Map<String,Object>> MapBookMarklist = null;
	private List <Map<String,Object>> MapBookNotelist = null;
	
	/**
	 * Page of the entry last long-pressed or tapped, kept as a string; the go-to-page menu item
	 * returns it as GoPageNum.
	 */
	private String GotoCurrpage = "";
	
	private BookMarkDao bookMarkDao = null;
	/**
	 * Id and list position of the long-pressed bookmark or note. The menu's delete action uses the
	 * id for the DAO or server call and the index to remove a bookmark from its list.
	 */
	private String strLongClickId = null;
	private int LongClickIndex =  0;
	
	private BookMarkAdapter mBookMarkAdapter = null;
	private BookNoteAdapter mBookNoteAdapter = null;
	
	/**
	 * Handed to the outline adapter; nothing in this class changes it from 0.
	 */
	private int CurOutLineIndex = 0;
	private String strbookId = null;
	
	/**
	 * Ids of notes the server confirmed as deleted. The delete worker thread writes it and the UI
	 * thread reads it, which is why it is a synchronized list; a non-empty list makes every exit
	 * return the note list.
	 */
	private List<String> delBookIdList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.flags |=  WindowManager.LayoutParams.FLAG_FULLSCREEN;
		this.getWindow().setAttributes(lp);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		setContentView(R.layout.pdfviewactivity); 
		
		dm = new DisplayMetrics();
		if(delBookIdList == null) {
			delBookIdList = Collections.synchronizedList(new ArrayList<String>());
		}
		// dm must be filled before initTextViewLayout, which spreads the tab labels using
		// widthPixels.
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		mInflater = LayoutInflater.from(this);
		// A second, detached inflation of the same layout, used only as the parent view passed to
		// both popups' showAtLocation.
		mInflaterView = mInflater.inflate(R.layout.pdfviewactivity, null);
		
		// Placeholder list; GetPDFInfoData replaces it with the stored bookmarks.
		if(MapBookMarklist == null) {
			MapBookMarklist = new ArrayList<Map<String,Object>>();
		}
		// Must exist before GetPDFInfoData, which reads bookmarks through it.
		bookMarkDao = new BookMarkDao(this);
		
		if(MapOutLinelist == null) {
			MapOutLinelist = new ArrayList<Map<String,Object>>();
		}
		
		View layout = getLayoutInflater().inflate(R.layout.gopdfview, null);
		Button BtnGoPDFView = (Button)layout.findViewById(R.id.btngopdfview);
		
		// Created here but only shown from onAttachedToWindow, once the activity window exists.
		BtnGoPDFViewPop = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,	
				                LayoutParams.WRAP_CONTENT);
		
		// Loads all three lists before the pages are built, because each Create*View call wires
		// its grid only when its list is non-empty.
		GetPDFInfoData();
		
		initTextViewLayout();
		
		CreateOutLineView();
		CreateBookMarkView();
		CreateBookNoteView();
		
		listViews.add(ViewPDFoutline);
		listViews.add(ViewPDFbookmark);
		listViews.add(ViewPDFbooknote);
		
		mainAdapter = new PDFViewPagerAdapter(listViews);
		
		vPDFViewPager = (ViewPager) findViewById(R.id.vPDFViewInfoPager);
		vPDFViewPager.setAdapter(mainAdapter);
		vPDFViewPager.setCurrentItem(0);
		
		// Highlights the outline tab to match page 0; later switches restyle through
		// OnPageItemChangeListener, which uses size 23 instead of 25.
		TvOutLineItem.setTextColor(Color.rgb(255, 0, 0));
		TvOutLineItem.setTextSize(25);
        vPDFViewPager.setOnPageChangeListener(new OnPageItemChangeListener());  
        
        BtnGoPDFView.setOnClickListener(listener);
        TvOutLineItem.setOnClickListener(listener);
        TvBookMarksItem.setOnClickListener(listener);
        TvNotesItem.setOnClickListener(listener);
        
        // Builds the long-press menu; popupWindowBottom and TvDelData must exist before any grid
        // tap or long press, since both listeners use them.
        CreatePopClickLong();
	}
	@Override
	protected void onDestroy() {
		// Dismisses the page popup when the activity is destroyed.
		if(BtnGoPDFViewPop != null) {
			BtnGoPDFViewPop.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Always inflates the page so the pager has three views; with a null or empty outline the page
	 * has no adapter. This grid only gets a tap listener, so outline entries have no long-press
	 * menu.
	 */
	private void CreateOutLineView() {
		ViewPDFoutline = mInflater.inflate(R.layout.pdfviewoutline, null);
		if(MapOutLinelist != null && MapOutLinelist.size() > 0) {
			   YcanGridView BookItemInfogridview = (YcanGridView)ViewPDFoutline.findViewById(R.id.gv_PDFBookNoteList); 
			   mBookReadOutLineAdapter  =  new BookReadOutLineAdapter(ViewPDFoutline.getContext(), 
					   MapOutLinelist, R.layout.showoutline,   
	        			new String[] {"title", "pagenum"},   
	        			new int[] {R.id.outlinetitle, R.id.outlinepagenum},CurOutLineIndex);  
			   BookItemInfogridview.setAdapter(mBookReadOutLineAdapter); 
			   BookItemInfogridview.setVerticalScrollBarEnabled(false);
			   BookItemInfogridview.setOnItemClickListener(OutLineItemListener);
		}
	}
	/**
	 * The grid id gv_PDFBookMarkList is what the shared tap and long-press listeners test to find
	 * the source list. With no bookmarks, mBookMarkAdapter stays null.
	 */
	private void CreateBookMarkView() {
		ViewPDFbookmark = mInflater.inflate(R.layout.pdfviewbookmark, null);
		if(MapBookMarklist != null && MapBookMarklist.size() > 0) {
		   YcanGridView BookItemInfogridview = (YcanGridView)ViewPDFbookmark.findViewById(R.id.gv_PDFBookMarkList); 
		   mBookMarkAdapter  =  new BookMarkAdapter(ViewPDFbookmark.getContext(), 
				   MapBookMarklist, R.layout.showbookmark,   
        			new String[] {"createTime", "pageNum", "content"},   
        			new int[] {R.id.Tv_bookmarktime, R.id.Tv_bookmarkpage, R.id.Tv_bookmarkcontent}); 
		   BookItemInfogridview.setAdapter(mBookMarkAdapter); 
		   BookItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		   BookItemInfogridview.setOnItemLongClickListener(onItemLongListener);
		   BookItemInfogridview.setOnItemClickListener(BookMarkWithNoteBookItemListener);
		}
	}
	private void CreateBookNoteView() {
		ViewPDFbooknote = mInflater.inflate(R.layout.pdfviewnotebook, null);
		if(MapBookNotelist != null && MapBookNotelist.size() > 0) {
		   YcanGridView BookItemInfogridview = (YcanGridView)ViewPDFbooknote.findViewById(R.id.gv_PDFBookNoteList); 
		   // The "context" key fills three views: type, content and note text.
		   mBookNoteAdapter = new BookNoteAdapter(ViewPDFbooknote.getContext(), 
				   MapBookNotelist, R.layout.showbooknote,
				   new String[] {"addTime", "pageNum", "context", "context", "context"}, 
				   new int[] {R.id.Tv_booknotetime, R.id.Tv_booknotepage, 
						      R.id.Tv_booknotetype, 
						      R.id.Tv_booknotecontent, R.id.Tv_booknotenote});
		   BookItemInfogridview.setAdapter(mBookNoteAdapter); 
		   BookItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		   BookItemInfogridview.setOnItemLongClickListener(onItemLongListener);
		   BookItemInfogridview.setOnItemClickListener(BookMarkWithNoteBookItemListener);
		}
	}
	@Override
    public void onAttachedToWindow() {
       super.onAttachedToWindow();
       PDFCurPageshow();
    }
	public void PDFCurPageshow() {
	    if(BtnGoPDFViewPop != null) {
	    	// Places the back-to-reader button at the right edge, offset 100 pixels vertically.
	    	BtnGoPDFViewPop.showAtLocation(mInflaterView, Gravity.RIGHT, 0, 100);  
	    }
   }
	/**
	 * Runs on a background thread. It asks the server to delete the long-clicked note and reports
	 * the outcome to handler. A "result" of "0" means success. If "result" is absent, the
	 * exception is caught and reported as a failure.
	 */
	public void DeleteNoteBookDetailsData() {
		Map<String, Object> params = new HashMap<String, Object>();   
        try {   
			params.put("noteId", strLongClickId);
			params.put("bookId", strbookId);
		    Map<String, Object> DeleteBookDetailsResult  = HttpUtil.getMapData(getApplicationContext(),
		   		         "deleteUserBookNote.action", params);
		   
		    if(DeleteBookDetailsResult != null) { 
		    	 // Only a "result" of "0" counts as success; the id is queued before the message
		    	 // is sent, so the handler already sees it when it filters the notes.
		    	 if(DeleteBookDetailsResult.get("result").equals("0")) { 
				      delBookIdList.add(strLongClickId); 
					  // The handler compares this text exactly; any other text is treated as a
					  // failure.
					  MessageUtil.sendMsg(handler, "result", "删除成功");
		    	 }
				 else {
					  MessageUtil.sendMsg(handler, "result", "删除失败失败！"); 
				 }
		    }
		    else {
		    	  MessageUtil.sendMsg(handler, "result", "删除失败！"); 
		    }
        }
		catch (Exception e) {   
             e.printStackTrace();   
             MessageUtil.sendMsg(handler, "result", "删除失败！");
        }   
	}
	public void GetPDFInfoData() {
		bookName = getIntent().getStringExtra("bookName");
		fileAuthor = getIntent().getStringExtra("fileAuthor");
		currentPage = getIntent().getIntExtra("currentPage", 0);
		strbookId = getIntent().getStringExtra("bookId");
		// Without "outlineItems" this is null, and CreateOutLineView then leaves the outline page
		// empty.
		MapOutLinelist = (ArrayList<Map<String,Object>>) getIntent().getSerializableExtra("outlineItems");
		
		MapBookMarklist = bookMarkDao.find(strbookId);
		if(MapBookMarklist != null) {
			List <Map<String,Object>> MapBookMarklistTmp = new ArrayList <Map<String,Object>>();
			int MapBookMarklistSize = MapBookMarklist.size();
			// Reverses the stored order, e.g. find returning [A, B, C] gives [C, B, A].
			for(int   i = 0;  i < MapBookMarklistSize;   i++) {
				MapBookMarklistTmp.add(MapBookMarklist.get(MapBookMarklistSize - 1 - i));
			}
			// Clears the list object the DAO returned; the copy holds the same maps, so the
			// entries survive.
			MapBookMarklist.clear();
			MapBookMarklist = MapBookMarklistTmp;
		}
		// May be null if the intent carries no notes; the note page then has no adapter.
		MapBookNotelist = (ArrayList<Map<String,Object>>) getIntent().getSerializableExtra("booknoteItems");
	}
	public  void initTextViewLayout() {
		TextView PDFViewFileName = (TextView)findViewById(R.id.PDFViewFileName);
		PDFViewFileName.setText(bookName);
		TextView PDFViewAuthor = (TextView)findViewById(R.id.PDFViewAuthor);
		PDFViewAuthor.setText("作者: " + fileAuthor);
		
		TvOutLineItem = (TextView) findViewById(R.id.TextOutLineItem);
		TextPaint OutLineItempaint = TvOutLineItem.getPaint();
		int OutLineItemlen = (int) OutLineItempaint.measureText(TvOutLineItem.getText().toString());  
		
		TvBookMarksItem = (TextView) findViewById(R.id.TextBookMarksItem);
		TextPaint BookMarksItempaint = TvBookMarksItem.getPaint();
		int  BookMarksItemlen = (int) BookMarksItempaint.measureText(TvBookMarksItem.getText().toString());  
		
		TvNotesItem = (TextView) findViewById(R.id.TextNotesItem);
		TextPaint NotesItempaint = TvNotesItem.getPaint();
		int NotesItemlen = (int) NotesItempaint.measureText(TvNotesItem.getText().toString());  
		
		int TextLen = OutLineItemlen + BookMarksItemlen + NotesItemlen;
		// Three labels leave four gaps, so the space left over is split in four and used as each
		// label's left padding, e.g. width 1080 and label widths 100 + 120 + 80 give (1080 − 300)
		// / 4 = 195.
		int cursorWidth = (dm.widthPixels - TextLen) / 4;
		
		TvOutLineItem.setPadding(cursorWidth, 10, 0, 10);
		TvBookMarksItem.setPadding(cursorWidth, 10, 0, 10);
		TvNotesItem.setPadding(cursorWidth, 10, 0, 10);
	}
	/*
	 * 截获点中GotoPDFViewPage事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			switch (v.getId()) { 
				/*
				 *	点击“返回”按钮事件
				 * */
				case R.id.btngopdfview:
					// The result reuses the launching intent, so its original extras travel back
					// along with GoPageNum.
					Intent backIntent = getIntent();
					// "-1" tells the caller to stay on its current page.
					backIntent.putExtra("GoPageNum", "-1");
					// The note list is only sent once a server delete has succeeded, so the caller
					// can tell that notes changed.
					if(delBookIdList.size() > 0) {
						backIntent.putExtra("delBookNote", (Serializable)MapBookNotelist);
					}
					setResult(1, backIntent);
					finish(); 
					break;
				/*
				 *	点击“目录”按钮事件
				 * */
				case R.id.TextOutLineItem:
					vPDFViewPager.setCurrentItem(0);
					break;
					
				/*
				 *	点击“书签”按钮事件
				 * */
				case R.id.TextBookMarksItem:
					vPDFViewPager.setCurrentItem(1);
					break;
					
				/*
				 *	点击“笔记”按钮事件
				 * */
				case R.id.TextNotesItem:
					vPDFViewPager.setCurrentItem(2);

					break;
				/*
				 *	点击“”弹出菜单（跳转到页按钮）事件
				 * */
				case R.id.pdfviewinfoclicklongmenugotopage:
					// GotoCurrpage holds the page of the entry whose long press opened this menu.
					popupWindowBottom.dismiss(); 
					Intent intent = getIntent();
					intent.putExtra("GoPageNum", GotoCurrpage);
					if(delBookIdList.size() > 0) {
						intent.putExtra("delBookNote", (Serializable)MapBookNotelist);
					}
					setResult(1, intent);
					finish();
					break;
				case R.id.pdfviewinfoclicklongmenudelete:
					popupWindowBottom.dismiss();
					// Which list the delete applies to is decided by the label text set in
					// onItemLongClick, not by the page currently shown.
					if(TvDelData.getText().equals("删除该书签")) {
						bookMarkDao.delete(strLongClickId);
						// Bookmarks are removed by the stored position right after the DAO delete,
						// so the adapter refresh shows the change at once.
						MapBookMarklist.remove(LongClickIndex);
						mBookMarkAdapter.notifyDataSetChanged();
					}
					else if(TvDelData.getText().equals("删除该笔记")) {
						// The network call runs off the UI thread; its outcome reaches the handler
						// below as a message.
						new Thread(DeleteNoteBookDetails).start();
					}
					break;
				default:
					break;
			}
		}
		
	};
	private Runnable DeleteNoteBookDetails = new Runnable(){
		@Override
		public void run() {
			DeleteNoteBookDetailsData();
		}
	};
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may change the
	 * adapter and the note list.
	 */
	private  Handler handler = new Handler() {  
        @Override   
        public void handleMessage(Message msg) {   
            String result = (String) msg.getData().get("result");
            if(result.equals("删除成功")) {
            	// The notes deleted on the server go by their ids: LongClickIndex is read when the
            	// message arrives, and another long press may have moved it since the delete started.
            	for(int i = MapBookNotelist.size() - 1; i >= 0; i--) {
            		if(delBookIdList.contains(MapBookNotelist.get(i).get("id").toString()))
            			MapBookNotelist.remove(i);
            	}
            	mBookNoteAdapter.notifyDataSetChanged();
            }
            else {
            	// Each failure text leads to this same toast.
            	Toast.makeText(getApplicationContext(), "删除失败", 500).show();
            }
        }   
	}; 
	private AdapterView.OnItemClickListener OutLineItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// toString accepts the page number whether the intent stored it as a number or as
			// text.
			String strPage = MapOutLinelist.get(position).get("pagenum").toString();
			Intent intent = getIntent();
			intent.putExtra("GoPageNum", strPage);
			if(delBookIdList.size() > 0) {
				intent.putExtra("delBookNote", (Serializable)MapBookNotelist);
			}
			setResult(1, intent);
			finish();
		}
	};
	
	
	private AdapterView.OnItemLongClickListener onItemLongListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			// The grid id selects the list, and the same three fields are recorded for either kind
			// so that the menu actions stay generic.
			if(parent.getId() == R.id.gv_PDFBookMarkList) {
				TvDelData.setText("删除该书签");
				GotoCurrpage = MapBookMarklist.get(position).get("pageNum").toString();
				strLongClickId = MapBookMarklist.get(position).get("id").toString();
				LongClickIndex = position;
			}
			else if(parent.getId() == R.id.gv_PDFBookNoteList) {
				TvDelData.setText("删除该笔记");
				GotoCurrpage = MapBookNotelist.get(position).get("pageNum").toString();
				strLongClickId = MapBookNotelist.get(position).get("id").toString();
				LongClickIndex = position;
			}
			
			popupWindowBottom.showAtLocation(mInflaterView, 
	                   Gravity.BOTTOM, 0, 0); 
			
			// Returning false leaves the event unconsumed; the tap listener below does nothing
			// while this menu is showing.
			return false;
		}
	};
	
	
	private void CreatePopClickLong() {
		View layoutmenubottom = mInflater.inflate(R.layout.pdfviewinfoclicklongmenu, null);  

	    LinearLayout llyGoToPage = (LinearLayout) layoutmenubottom.findViewById(R.id.pdfviewinfoclicklongmenugotopage);
        llyGoToPage.setOnClickListener(listener);

        TvDelData = (TextView) layoutmenubottom.findViewById(R.id.Tv_DelData);
        llyDelData = (LinearLayout) layoutmenubottom.findViewById(R.id.pdfviewinfoclicklongmenudelete);
        llyDelData.setOnClickListener(listener);

        popupWindowBottom = new PopupWindow(layoutmenubottom, LayoutParams.WRAP_CONTENT,	
                	LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that the focusable, outside-touchable popup can be
        // dismissed by touches outside it.
        popupWindowBottom.setBackgroundDrawable(new BitmapDrawable());
        popupWindowBottom.setFocusable(true); 
		popupWindowBottom.setOutsideTouchable(true); 
		popupWindowBottom.setTouchInterceptor(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outside touches close the menu and are consumed; all other touches go on to the
				// menu items.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) { 
					if (popupWindowBottom != null && popupWindowBottom.isShowing()) { 
						popupWindowBottom.dismiss(); 
					} return true;  
				}
				return false;
			}
		});
	}
	private AdapterView.OnItemClickListener BookMarkWithNoteBookItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Taps are ignored while the long-press menu is open, so choosing from it does not
			// also jump to the tapped entry.
			if(popupWindowBottom.isShowing() == false) {
				if(parent.getId() == R.id.gv_PDFBookMarkList) {
					popupWindowBottom.dismiss(); 
					Intent intent = getIntent();
					// The tapped entry's page is returned directly; GotoCurrpage is overwritten as
					// a side effect.
					GotoCurrpage = MapBookMarklist.get(position).get("pageNum").toString();
					intent.putExtra("GoPageNum", GotoCurrpage);
					if(delBookIdList.size() > 0) {
						intent.putExtra("delBookNote", (Serializable)MapBookNotelist);
					}
					setResult(1, intent);
					finish();
				}
				else if(parent.getId() == R.id.gv_PDFBookNoteList) {
					popupWindowBottom.dismiss(); 
					Intent intent = getIntent();
					GotoCurrpage = MapBookNotelist.get(position).get("pageNum").toString();
					intent.putExtra("GoPageNum", GotoCurrpage);
					if(delBookIdList.size() > 0) {
						intent.putExtra("delBookNote", (Serializable)MapBookNotelist);
					}
					setResult(1, intent);
					finish();
				}
			}
		}
	};
	public class OnPageItemChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, 
				float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The selected tab turns red at size 23 and the other two turn black at size 20; any
			// position other than 0, 1 or 2 leaves the styles unchanged.
			if(position == 0) {
				TvOutLineItem.setTextColor(Color.rgb(255, 0, 0));
				TvOutLineItem.setTextSize(23);
				
				TvBookMarksItem.setTextColor(Color.BLACK);
				TvBookMarksItem.setTextSize(20);
				
				TvNotesItem.setTextColor(Color.BLACK);
				TvNotesItem.setTextSize(20);
			}
			else if(position == 1) {
				TvOutLineItem.setTextColor(Color.BLACK);
				TvOutLineItem.setTextSize(20);
				
				TvBookMarksItem.setTextColor(Color.rgb(255, 0, 0));
				TvBookMarksItem.setTextSize(23);
				
				TvNotesItem.setTextColor(Color.BLACK);
				TvNotesItem.setTextSize(20);
			}
			else if(position == 2) {
				TvOutLineItem.setTextColor(Color.BLACK);
				TvOutLineItem.setTextSize(20);
				
				TvBookMarksItem.setTextColor(Color.BLACK);
				TvBookMarksItem.setTextSize(20);
				
				TvNotesItem.setTextColor(Color.rgb(255, 0, 0));
				TvNotesItem.setTextSize(23);
			}
			// Closes the menu on a page switch, so a selection recorded on one page is not acted
			// on from another.
			if(popupWindowBottom != null && popupWindowBottom.isShowing()) { 
				popupWindowBottom.dismiss();  
			}
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The back key returns the same result as the on-screen back button, "-1" plus the
			// note list if notes were deleted.
			case KeyEvent.KEYCODE_BACK:
				Intent intent = getIntent();
				intent.putExtra("GoPageNum", "-1");
				if(delBookIdList.size() > 0) {
					intent.putExtra("delBookNote", (Serializable)MapBookNotelist);
				}
				setResult(1, intent);
				finish();
				break;
		}
		// super still runs after finish, so the default back handling follows the result already
		// set.
		return super.onKeyDown(keyCode,event);
	}
}
