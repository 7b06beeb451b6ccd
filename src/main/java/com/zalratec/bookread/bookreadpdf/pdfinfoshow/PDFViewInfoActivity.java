/*
 * Shows a book's outline, bookmarks and notes on three swipeable pages and sends the reader back
 * with a page to open. onCreate reads all data from the launching intent, builds one grid per
 * page, and wires shared click listeners. Tapping an entry, or choosing go-to-page from the
 * long-press popup, ends the activity with result code 1 and that page under GoPageNum; Back and
 * the floating button send -1. Bookmarks are deleted locally through BookMarkDao, while notes are
 * deleted on the server on a worker thread and then pruned from the list by the handler, and once
 * any note delete has succeeded every exit also returns the remaining notes under delBookNote.
 */
package com.zalratec.bookread.bookreadpdf.pdfinfoshow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.pelviro.OutlineItem;
import com.pellato.data.dao.BookMarkDao;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFViewInfoActivity extends Activity {

    private ViewPager vPDFViewPager;
    private PDFViewPagerAdapter mainAdapter;
    
    private DisplayMetrics dm = null;
    
    private TextView TvOutLineItem=null;
    private List<OutlineItem> OutLineItems = null;//目录
	private TextView TvBookMarksItem=null;
	private TextView TvNotesItem=null;
	private LayoutInflater mInflater;
	/**
	 * A second, separately inflated copy of the main layout, used only as the parent view passed
	 * to both popups' showAtLocation calls.
	 */
	private View mInflaterView=null;
	
	private OutLineAdapter mOutLineAdapter=null;
    
    /**
     * Page order here fixes the pager indices (0 outline, 1 bookmarks, 2 notes), which the tab
     * clicks and onPageSelected both rely on.
     */
    private List<View> listViews  = new ArrayList<View>();  
    
    /**
     * Floating button that leaves without a page jump; shown when the window attaches and
     * dismissed in onDestroy.
     */
    private PopupWindow BtnGoPDFViewPop=null;
    
    private String bookName=null;
    private String fileAuthor=null;
    private int currentPage=0;
    
    private View ViewPDFoutline=null;
    private View ViewPDFbookmark=null;
    private View ViewPDFbooknote=null;
    
    private PopupWindow popupWindowBottom=null;
    private TextView TvDelData=null;
    private LinearLayout llyDelData=null;
    
    /**
     * Bookmark rows in reverse of the order they arrived in; each map needs id and pageNum, plus
     * the keys bound in CreateBookMarkView.
     */
    private List<Map<String, Object>> MapBookMarklist=null;
    /**
     * Note rows in the order received; the handler removes deleted notes from this same list, so
     * it is what delBookNote returns.
     */
    private List<Map<String, Object>> MapBookNotelist=null;
    /**
     * GotoCurrpage, strLongClickId and LongClickIndex describe the last long-pressed row and are
     * read by the popup's go-to-page and delete actions.
     */
    private int GotoCurrpage=0;
    private BookMarkDao bookMarkDao=null;
    private String strLongClickId=null;
    private int LongClickIndex=0;
     
    private BookMarkAdapter mBookMarkAdapter=null;
    private BookNoteAdapter mBookNoteAdapter=null;
    private int CurOutLineIndex=0;
    
    private String strbookId=null;

    /**
     * Ids of notes the server confirmed deleted in this session, appended by the worker thread and
     * read by the handler when pruning.
     */
    private List<String> delBookIdList = null;
    
	private View.OnClickListener listener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			// Reuses the launching intent as the result, so its original extras go back along with
			// GoPageNum; -1 means there is no page to jump to.
			case R.id.btngopdfview:
				Intent backIntent=getIntent();
                backIntent.putExtra("GoPageNum", -1);
                if (delBookIdList.size() > 0) {
                    backIntent.putExtra("delBookNote", (Serializable) MapBookNotelist);
                }
				setResult(1, backIntent);
				finish();
				break;
			// The three tab labels switch the pager to their page index.
			case R.id.TextOutLineItem:
				vPDFViewPager.setCurrentItem(0);
				break;
			case R.id.TextBookMarksItem:
				vPDFViewPager.setCurrentItem(1);
				break;
			case R.id.TextNotesItem:
				vPDFViewPager.setCurrentItem(2);
				break;
			// Goes to the page of the row last long-pressed, as stored in GotoCurrpage.
			case R.id.pdfviewinfoclicklongmenugotopage:
				popupWindowBottom.dismiss();
				Intent intent=getIntent();
				intent.putExtra("GoPageNum", GotoCurrpage);
                if (delBookIdList.size() > 0) {
                    intent.putExtra("delBookNote", (Serializable) MapBookNotelist);
                }
				setResult(1, intent);
				finish();
				break;
			case R.id.pdfviewinfoclicklongmenudelete:
				popupWindowBottom.dismiss();
				// The popup's label, set by the long-press listener, tells which list the pressed
				// row belongs to.
				if(TvDelData.getText().equals("删除该书签"))
				{
					// Bookmark delete is local and synchronous: the database row by id, then the
					// list row by its index, then a redraw.
					bookMarkDao.delete(strLongClickId);
					MapBookMarklist.remove(LongClickIndex);
					mBookMarkAdapter.notifyDataSetChanged();
				}
				else if(TvDelData.getText().equals("删除该笔记"))
				{
				    // Note delete needs a network call, so it runs off the main thread; the list
				    // changes only later, in the handler.
				    new Thread(DeleteNoteBookDetails).start();
				}
				break;
			default:
				break;
			}
		}
	};
	
	   /**
	    * Task body for the note-delete thread, keeping the network request off the UI thread.
	    */
	   private Runnable DeleteNoteBookDetails=new Runnable() 
	   {
		    @Override
		    public void run() 
		    {
		    	DeleteNoteBookDetailsData();
		    }
	   };
	   
	    /**
	     * Created with the no-argument constructor while the activity is built, so messages are
	     * handled on the main thread, where the list and adapter may be touched.
	     */
	    private Handler handler = new Handler()
	    {
	        public void handleMessage(Message msg) 
	        {   
	            Bundle data= msg.getData();
	            // Any text other than the success text, including both failure texts the worker
	            // sends, shows the failure toast.
	            String result=data.getString("result");
	            // Success prunes rows back to front, so each removal leaves the indices still to
	            // visit unchanged.
	            if(result.equals("删除成功"))
	            {
	            	// Removes the notes deleted on the server by their ids, as another long press
	            	// may have moved LongClickIndex since the request.
	            	for (int i = MapBookNotelist.size() - 1; i >= 0; i--)
	            		if (delBookIdList.contains(MapBookNotelist.get(i).get("id").toString()))
	            			MapBookNotelist.remove(i);
	            	mBookNoteAdapter.notifyDataSetChanged();
	            }
	            else
	            {
	            	Toast.makeText(getApplicationContext(), "删除失败", 500).show();
	            }
	        } 
	   }; 
		
	
	 private OnItemClickListener OutLineItemListener = new OnItemClickListener()
	 {  
         public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) 
         {   
        	// Outline rows map one to one onto OutLineItems, so position indexes it directly.
        	int nPage=OutLineItems.get(position).getPageNum();
			Intent intent=getIntent();
			intent.putExtra("GoPageNum", nPage);
            if (delBookIdList.size() > 0) {
                intent.putExtra("delBookNote", (Serializable) MapBookNotelist);
            }
			setResult(1, intent);
			finish();
         }
	 };

	 
	 /**
	  * Serves both the bookmark and the note grid, told apart by view id; it records the row and
	  * opens the bottom menu.
	  */
	 private OnItemLongClickListener onItemLongListener=new OnItemLongClickListener()
	 {
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		
			if(adapterView.getId()==R.id.gv_PDFBookMarkList)
			{
				TvDelData.setText("删除该书签");
				// pageNum and id may be any object; the pageNum text must parse as an int, or
				// parseInt throws.
				GotoCurrpage=Integer.parseInt(MapBookMarklist.get(position).get("pageNum").toString());
				strLongClickId=MapBookMarklist.get(position).get("id").toString();
				LongClickIndex=position;
			}
			else if(adapterView.getId()==R.id.gv_PDFBookNoteList)
			{
				TvDelData.setText("删除该笔记");
				GotoCurrpage=Integer.parseInt(MapBookNotelist.get(position).get("pageNum").toString());
				strLongClickId=MapBookNotelist.get(position).get("id").toString();
				LongClickIndex=position;
			}
			
			popupWindowBottom.showAtLocation(mInflaterView,Gravity.BOTTOM, 0, 0);
			// Returning false leaves the press unconsumed, so the item click can still fire on
			// release; the click listener ignores it while this popup shows.
			return false;
		}  
	 };
	 
	 private OnItemClickListener BookMarkWithNoteBookItemListener=new OnItemClickListener()
	 {
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) 
		{
			// Ignores the click that can follow a long press, since the menu is already up.
			if(popupWindowBottom.isShowing())return;
			
			if(adapterView.getId()==R.id.gv_PDFBookMarkList)
			{
				popupWindowBottom.dismiss();
				Intent intent=getIntent();
				// Records the page as well, then leaves straight back to the caller.
				GotoCurrpage=Integer.parseInt(MapBookMarklist.get(position).get("pageNum").toString());
				intent.putExtra("GoPageNum", GotoCurrpage);
                if (delBookIdList.size() > 0) {
                    intent.putExtra("delBookNote", (Serializable) MapBookNotelist);
                }
				setResult(1, intent);
				finish();
			}
			else if(adapterView.getId()==R.id.gv_PDFBookNoteList)
			{
				popupWindowBottom.dismiss();
				Intent intent=getIntent();
				GotoCurrpage=Integer.parseInt(MapBookNotelist.get(position).get("pageNum").toString());
				intent.putExtra("GoPageNum", GotoCurrpage);
                if (delBookIdList.size() > 0) {
                    intent.putExtra("delBookNote", (Serializable) MapBookNotelist);
                }

				setResult(1, intent);
				finish();
			}
		}
	 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // Full screen, with layout allowed past the screen decorations.
        WindowManager.LayoutParams lp = getWindow().getAttributes();   
        lp.flags |=WindowManager.LayoutParams.FLAG_FULLSCREEN;   
		getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		setContentView(R.layout.pdfviewactivity); 
		dm = new DisplayMetrics(); 
		// Synchronized because the delete thread appends ids while the main thread reads them.
		if(delBookIdList==null)
			delBookIdList = Collections.synchronizedList(new ArrayList<String>());
		// dm must be filled before initTextViewLayout reads its width.
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
	
		mInflater = LayoutInflater.from(this); 
		mInflaterView = mInflater.inflate(R.layout.pdfviewactivity, null); 
		
		bookMarkDao=new BookMarkDao(this);
		  
		View layout = getLayoutInflater().inflate(R.layout.gopdfview, null);
		Button BtnGoPDFView = (Button)layout.findViewById(R.id.btngopdfview);
		BtnGoPDFViewPop =new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 
		// Must run before the next calls: the header text, the grids and the adapters all read
		// what it loads from the intent.
		GetPDFInfoData();
		
	    initTextViewLayout();
	    
	    // Each builder inflates its page even when its list is null or empty; that page then has
	    // no adapter and no listeners.
	    CreateOutLineView();
	    CreateBookMarkView();
	    CreateBookNoteView();
	    
	    listViews.add(ViewPDFoutline);  
    	listViews.add(ViewPDFbookmark);  
    	listViews.add(ViewPDFbooknote);  
    		
    	mainAdapter = new PDFViewPagerAdapter(listViews);  
		
		vPDFViewPager =(ViewPager)findViewById(R.id.vPDFViewInfoPager);  
    	vPDFViewPager.setAdapter(mainAdapter); 
    	vPDFViewPager.setCurrentItem(0);
    	
    	// The first tab is highlighted by hand, since the page listener is attached after the
    	// initial setCurrentItem and never sees it.
    	TvOutLineItem.setTextColor(Color.rgb(255, 0, 0));
    	TvOutLineItem.setTextSize(25);
    	
    	vPDFViewPager.setOnPageChangeListener(new OnPageItemChangeListener());
    	
    	BtnGoPDFView.setOnClickListener(listener);
    	
    	TvOutLineItem.setOnClickListener(listener);    
    	TvBookMarksItem.setOnClickListener(listener); 
    	TvNotesItem.setOnClickListener(listener);  
    	
    	// The long-press popup exists only from here on; the grid listeners that use it can fire
    	// only after onCreate returns.
    	CreatePopClickLong();
	}
	
	@Override
    protected void onDestroy() 
    {
        if (BtnGoPDFViewPop != null)
        {
            BtnGoPDFViewPop.dismiss();
        }
        super.onDestroy();
   }
	
	private void CreateOutLineView()
	{
		ViewPDFoutline=(View)mInflater.inflate(R.layout.pdfviewoutline, null); 
		if(OutLineItems!=null)
		{
			if(OutLineItems.size()>0)
			{
				YcanGridView BookItemInfogridview=(YcanGridView)ViewPDFoutline.findViewById(R.id.gv_PDFBookNoteList);
				
				// One map per outline item with its title and pagenum, bound to the two text views
				// by the arrays below.
				List<Map<String, Object>> MapOutLinelist=new ArrayList<Map<String,Object>>();
				for(int i=0;i<OutLineItems.size();i++)
				{
					Map<String, Object> MapOutLineItem=new HashMap<String, Object>();
					OutlineItem TmpOutLineitem=OutLineItems.get(i);
					MapOutLineItem.put("title",TmpOutLineitem.getTitle());
					MapOutLineItem.put("pagenum",TmpOutLineitem.getPageNum());
					MapOutLinelist.add(MapOutLineItem);
				}
				 
				mOutLineAdapter=new OutLineAdapter(ViewPDFoutline.getContext(),OutLineItems,
						MapOutLinelist, 
						R.layout.showoutline, 
						new String[] { "title", "pagenum"}, 
						new int[] {R.id.outlinetitle,R.id.outlinepagenum},CurOutLineIndex);
				BookItemInfogridview.setAdapter(mOutLineAdapter);  
				BookItemInfogridview.setVerticalScrollBarEnabled(false);
				// Only a click listener is set: outline rows have no long-press menu.
				BookItemInfogridview.setOnItemClickListener(OutLineItemListener);
			}
		}
	}
	
	private void CreateBookMarkView()
	{
		ViewPDFbookmark=(View)mInflater.inflate(R.layout.pdfviewbookmark, null); 
		if(MapBookMarklist!=null)
		{
			if(MapBookMarklist.size()>0)
			{
				YcanGridView BookItemInfogridview=(YcanGridView)ViewPDFbookmark.findViewById(R.id.gv_PDFBookMarkList);
				// The three keys name map entries that each bookmark row must carry for display.
				mBookMarkAdapter=new BookMarkAdapter(ViewPDFbookmark.getContext(),MapBookMarklist, R.layout.showbookmark, 
						new String[] { "createTime", "pageNum", "content"}, 
						new int[] {R.id.Tv_bookmarktime,R.id.Tv_bookmarkpage,R.id.Tv_bookmarkcontent});
				BookItemInfogridview.setAdapter(mBookMarkAdapter);
				
				BookItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
				BookItemInfogridview.setOnItemLongClickListener(onItemLongListener);
				BookItemInfogridview.setOnItemClickListener(BookMarkWithNoteBookItemListener);
			}
		}
	}
	
	private void CreateBookNoteView()
	{
		ViewPDFbooknote=(View)mInflater.inflate(R.layout.pdfviewnotebook, null); 

		if(MapBookNotelist!=null)
		{
			if(MapBookNotelist.size()>0)
			{
				YcanGridView BookItemInfogridview=(YcanGridView)ViewPDFbooknote.findViewById(R.id.gv_PDFBookNoteList);
				mBookNoteAdapter=new BookNoteAdapter(ViewPDFbooknote.getContext(),MapBookNotelist, R.layout.showbooknote, 
						new String[] { "addTime", "pageNum", "context","context","context"}, 
						new int[] {R.id.Tv_booknotetime,R.id.Tv_booknotepage,R.id.Tv_booknotetype
						          ,R.id.Tv_booknotecontent,R.id.Tv_booknotenote});
				BookItemInfogridview.setAdapter(mBookNoteAdapter);  
				BookItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
				BookItemInfogridview.setOnItemLongClickListener(onItemLongListener);
				BookItemInfogridview.setOnItemClickListener(BookMarkWithNoteBookItemListener);
			}
		}
	}
    
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The floating button is shown from here, once the activity's window is attached, rather
		// than from onCreate.
		PDFCurPageshow();
	}
    
    public void PDFCurPageshow()
    {
        if (BtnGoPDFViewPop != null)
        {
        	// Anchored at the right edge, offset 100 px on the y axis.
        	BtnGoPDFViewPop.showAtLocation(mInflaterView, Gravity.RIGHT, 0, 100);
        }
    }
    
    
    /**
     * Runs on a worker thread. The note id is recorded only when the server result is "0". An
     * exception reports the delete as failed, and the list is left unchanged.
     */
    public void DeleteNoteBookDetailsData()
    {
    	Map<String, Object>DeleteBookDetailsResult=null;
    	Map<String, Object> params = new HashMap<String, Object>();
    	// Read once: a long press while the answer is on its way changes strLongClickId.
    	String noteId = strLongClickId;
        try 
        {
            // Sends the note id and the book id; the code treats a result entry of "0" as success.
            params.put("noteId", noteId);
            params.put("bookId", strbookId);
            DeleteBookDetailsResult = HttpUtil.getMapData(getApplicationContext(),"deleteUserBookNote.action",params);
            if(DeleteBookDetailsResult!=null)
            {
            	// A response without a result entry throws here, and the catch then reports
            	// failure.
            	if(DeleteBookDetailsResult.get("result").equals("0"))
            	{
            		// The id is recorded before the message is sent, so the handler finds it when
            		// pruning.
            		delBookIdList.add(noteId);
            		MessageUtil.sendMsg(handler, "result", "删除成功");
            	}
            	else
            	{
            		MessageUtil.sendMsg(handler, "result", "删除失败失败！");
            	}
            }
            else
            {
        		MessageUtil.sendMsg(handler, "result", "删除失败！");
            }
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        	MessageUtil.sendMsg(handler, "result", "删除失败！");
        }
    }
    
    public void GetPDFInfoData()
    {
    	// All data comes from the launching intent; missing extras leave the fields null, or 0 for
    	// currentPage.
    	OutLineItems=(List<OutlineItem>) getIntent().getSerializableExtra("outlineItems");
    	MapBookMarklist=(ArrayList<Map<String,Object>>)getIntent().getSerializableExtra("bookmarkItems");
    	
    	if(MapBookMarklist!=null)
		{
			// Copies the bookmarks in reverse: for [a, b, c] the copy is [c, b, a]. The received
			// list is then emptied and replaced by the copy.
			List<Map<String, Object>> MapBookMarklistTmp=new ArrayList<Map<String,Object>>();
			int MapBookMarklistSize=MapBookMarklist.size();
			for(int i=0;i<MapBookMarklistSize;i++)
			{
				MapBookMarklistTmp.add(MapBookMarklist.get((MapBookMarklistSize-1)-i));
			}
			MapBookMarklist.clear();
			MapBookMarklist=MapBookMarklistTmp;
		}
    	
    	// Notes keep the order they arrived in.
    	MapBookNotelist=(ArrayList<Map<String,Object>>)getIntent().getSerializableExtra("booknoteItems");
    	
    	bookName=getIntent().getStringExtra("bookName");
    	fileAuthor=getIntent().getStringExtra("fileAuthor");
    	currentPage=getIntent().getIntExtra("currentPage", 0);
    	strbookId=getIntent().getStringExtra("bookId");
    }
    
    public void initTextViewLayout()
    {
    	TextView PDFViewFileName=(TextView) findViewById(R.id.PDFViewFileName);
    	PDFViewFileName.setText(bookName);
    	TextView PDFViewAuthor=(TextView) findViewById(R.id.PDFViewAuthor);
    	PDFViewAuthor.setText("作者: "+fileAuthor);
    	
    	TvOutLineItem=(TextView) findViewById(R.id.TextOutLineItem);
    	TextPaint OutLineItempaint=TvOutLineItem.getPaint();
        int OutLineItemlen=(int) OutLineItempaint.measureText(TvOutLineItem.getText().toString());
        
        TvBookMarksItem=(TextView) findViewById(R.id.TextBookMarksItem);
        TextPaint BookMarksItempaint=TvBookMarksItem.getPaint();
        int BookMarksItemlen=(int) BookMarksItempaint.measureText(TvBookMarksItem.getText().toString());
        
        TvNotesItem=(TextView) findViewById(R.id.TextNotesItem);
        TextPaint NotesItempaint=TvNotesItem.getPaint();
        int NotesItemlen=(int) NotesItempaint.measureText(TvNotesItem.getText().toString());
        
        int TextLen=OutLineItemlen+BookMarksItemlen+NotesItemlen;
        // Splits the width left after the three labels into four equal gaps: a 1080 px screen with
        // three 120 px labels gives (1080 - 360) / 4 = 180, set as each label's left padding,
        // which leaves the fourth gap after the last label.
        int cursorWidth = (dm.widthPixels-TextLen)/4;
        
        TvOutLineItem.setPadding(cursorWidth, 10, 0, 10);
        TvBookMarksItem.setPadding(cursorWidth, 10, 0, 10);
        TvNotesItem.setPadding(cursorWidth, 10, 0, 10);
    }
    
	private void CreatePopClickLong()
	{
		View layoutmenubottom = mInflater.inflate(R.layout.pdfviewinfoclicklongmenu, null);
		LinearLayout llyGoToPage=(LinearLayout)layoutmenubottom.findViewById(R.id.pdfviewinfoclicklongmenugotopage);
		llyGoToPage.setOnClickListener(listener);
		
		TvDelData=(TextView)layoutmenubottom.findViewById(R.id.Tv_DelData);
		llyDelData=(LinearLayout)layoutmenubottom.findViewById(R.id.pdfviewinfoclicklongmenudelete);
		llyDelData.setOnClickListener(listener);
		 
		popupWindowBottom = new PopupWindow(layoutmenubottom, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
		// A background, together with focusable and outside-touchable, lets touches outside the
		// popup reach the interceptor below.
		popupWindowBottom.setBackgroundDrawable(new BitmapDrawable());
		popupWindowBottom.setFocusable(true);  
		popupWindowBottom.setOutsideTouchable(true);  
		
		popupWindowBottom.setTouchInterceptor(new OnTouchListener() {  
		      public boolean onTouch(View v, MotionEvent event) {  
		        // An outside touch closes the popup and is consumed; all other touches go on to
		        // the popup's content.
		        if(event.getAction() == MotionEvent.ACTION_OUTSIDE)  
		        {  
		        	 if(popupWindowBottom !=null && popupWindowBottom.isShowing())
	                    {
		        		 popupWindowBottom.dismiss();
		        	 }
		          return true;     
		        }  
		        return false;  
		      }  
		    }); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) 
		{

		// Back leaves with GoPageNum -1, like the floating button; every key, Back included, then
		// also reaches the default handling.
		case KeyEvent.KEYCODE_BACK:  
			Intent intent=getIntent();
			intent.putExtra("GoPageNum", -1);
            if (delBookIdList.size() > 0) {
                intent.putExtra("delBookNote", (Serializable) MapBookNotelist);
            }
			setResult(1, intent);
			finish();
            break;  
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
    /**
     * Keeps the tab labels in step with the visible page: the selected one red at size 23, the
     * others black at size 20.
     */
    public  class  OnPageItemChangeListener implements OnPageChangeListener 
    {
		@Override
		public void onPageScrollStateChanged(int arg0){}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2){}

		@Override
		public void onPageSelected(int position) 
		{
			if(position==0)
			{
				TvOutLineItem.setTextColor(Color.rgb(255, 0, 0));
	    		TvOutLineItem.setTextSize(23);
	    		TvBookMarksItem.setTextColor(Color.BLACK);
	    		TvBookMarksItem.setTextSize(20);
	    		TvNotesItem.setTextColor(Color.BLACK);
	    		TvNotesItem.setTextSize(20);
			}
			else if(position==1)
			{
				TvOutLineItem.setTextColor(Color.BLACK);
	    		TvOutLineItem.setTextSize(20);
	    		TvBookMarksItem.setTextColor(Color.rgb(255, 0, 0));
	    		TvBookMarksItem.setTextSize(23);
	    		TvNotesItem.setTextColor(Color.BLACK);
	    		TvNotesItem.setTextSize(20);
			}
			else if(position==2)
			{
				TvOutLineItem.setTextColor(Color.BLACK);
	    		TvOutLineItem.setTextSize(20);
	    		TvBookMarksItem.setTextColor(Color.BLACK);
	    		TvBookMarksItem.setTextSize(20);
	    		TvNotesItem.setTextColor(Color.rgb(255, 0, 0));
	    		TvNotesItem.setTextSize(23);
			}
			// The long-press menu refers to a row on the page just left, so it is closed on every
			// page change.
			if(popupWindowBottom !=null && popupWindowBottom.isShowing())
            {
        		 popupWindowBottom.dismiss();
        	 }
		}
    	
    }

}
