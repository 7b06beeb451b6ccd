/*
 * Shows one shelf of the reader's local library (books, media or self-built resources, chosen by
 * type) as a row of up to four recent items above a grid or list of all items, plus a trailing
 * tile that jumps to the book city tab. onResume rebuilds everything from BookInfoDao and is also
 * called directly by click handlers and download receivers to refresh the screen. isRunning keeps
 * the download receiver registered only once per resume and stops receivers from refreshing after
 * onPause. Clicks check the file on storage, then either resume a download, open a reader or
 * details screen, or drop a stale record.
 */
package com.zalratec.bookshelf.bookshelfbook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qrcode.main.QrCodeCapture;
import com.zalratec.bookread.bookreadpdf.pdfviewshow.PDFViewShowActivity;
import com.zalratec.bookread.bookreadtxt.txtviewshow.BookReadViewShow;
import com.zalratec.bookshelf.bookshelfmedia.BookShelfMediaAdapter;
import com.zalratec.bookshelf.bookshelfmedia.BookShelfMediaDetails;
import com.zalratec.bookshelf.bookshelfsearch.BookShlefSearch;
import com.zalratec.bookshelf.bookshelfselfres.BookShelfSelfResAdapter;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderMainPage;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.globalfunc.OpenFileWithOther;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadSelfResService;
import com.pellato.data.service.DownloadService;
import com.pellato.data.util.AESEncryptUtil;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Fragment whose behaviour is chosen by the type field, which must be set through setType before
 * the view is created; grid state, sort mode and the recent-read list are rebuilt on every
 * onResume.
 */
public class BookShelfBookFragment extends Fragment {

	private static final String TAG = "BookShelfBookFragment";
	protected int type = 0;//类型，0-图书，1-多媒体，2-自建资源
	/**
	 * Shelf rows from the DAO plus one trailing placeholder row with bookId "-1"; indexes match
	 * adapter positions, which every item click handler uses to look rows up.
	 */
	private List<Map<String,Object>> data = null; 
	private ReceiveBroadCast receiveBroadCast;//下载广播类
	private ReceiveMediaBroadCast receiveMediaBroadCast;//下载广播类(多媒体)
	private ReceiveSelfResBroadCast receiveSelfResBroadCast;//下载广播类(自建资源)
	private YcanGridView gridview = null;
	private TextView downloadRateView = null;
	/**
	 * Rows behind the four recent-read slots, in slot order; openBook maps a clicked slot back to
	 * its row by index.
	 */
	private List<Map<String,Object>> lastReadList = null;
	private BookInfoDao bookInfoDao = null;
	private BookShelfBookFragment fragment = this;	
	/**
	 * Parallel arrays: slot i shows its cover in lastReadViewId[i] and its expiry badge in
	 * lastReadExpiredViewId[i], so the DAO's recent list must hold at most four rows.
	 */
	private int[] lastReadViewId = {R.id.lastest_read_01,R.id.lastest_read_02,R.id.lastest_read_03,R.id.lastest_read_04};
	private int[] lastReadExpiredViewId = {R.id.lastest_read_expired01,R.id.lastest_read_expired02,R.id.lastest_read_expired03,R.id.lastest_read_expired04};	
	/**
	 * Size of the default PDF cover, measured once in onCreateView and used as the target size
	 * when scaling any cover bitmap.
	 */
	private int bmpW,bmpH;
	View MainView = null;
	//pdfshelfcategorselmenu弹出菜单
	private View llypdfshelfcategorselmenu = null;// pdf书架视图的子菜单排序布局
	private ImageButton select = null;// 子菜单排序按钮
	// 子菜单myPop
	PopupWindow popupWindowselmenu = null;
	protected int gridviewMode = 1;//1-表格形式，2-列表形式，先按书名排序，3-列表形式，先按作者排序
	/**
	 * True between onResume and onPause; guards receiver registration and tells receivers whether
	 * a refresh may run.
	 */
	private boolean isRunning = false;
	TextView category_select_menu_cover = null;
	TextView category_select_menu_bookname = null;
	TextView category_select_menu_author = null;	
	/**
	 * Outer instance kept for anonymous listeners, where this would mean the listener; handed to
	 * the main page when the delete menu is shown or hidden.
	 */
	private BookShelfBookFragment bookShelfBookFragment = this;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The DAO is built before any inflation because onResume and every click path read it.
		bookInfoDao = new BookInfoDao(getActivity());	
		// Self-built resources use their own layout; types 0 and 1 share the book layout and
		// differ only in which grid is made visible later.
		if(type == 2)
			MainView = inflater.inflate(R.layout.bookshelfselfres, null);			
		else
			MainView = inflater.inflate(R.layout.bookshelfbook, null);	
		
		// The scan and search icons live in the parent fragment's view, so this needs the parent
		// view to be created first; both are routed to the shared listener.
		ImageView QrScancode = (ImageView) getParentFragment().getView().findViewById(R.id.bookshelf_scancode);
		QrScancode.setOnClickListener(listener);
		ImageView SearchImage = (ImageView) getParentFragment().getView().findViewById(R.id.bookshelf_search);
		SearchImage.setOnClickListener(listener);	
		
		//图书类型时，显示分类按钮
		if (type == 0) {
			llypdfshelfcategorselmenu = inflater.inflate(R.layout.pdfshelfcategorselmenu, null);
			LinearLayout lly_category_select_menu_cover = (LinearLayout) llypdfshelfcategorselmenu.findViewById(R.id.lly_category_select_menu_cover);
			category_select_menu_cover = (TextView) llypdfshelfcategorselmenu.findViewById(R.id.category_select_menu_cover);
			lly_category_select_menu_cover.setOnClickListener(listener);
			LinearLayout lly_category_select_menu_bookname = (LinearLayout) llypdfshelfcategorselmenu.findViewById(R.id.lly_category_select_menu_bookname);
			category_select_menu_bookname = (TextView) llypdfshelfcategorselmenu.findViewById(R.id.category_select_menu_bookname);
			lly_category_select_menu_bookname.setOnClickListener(listener);
			LinearLayout lly_category_select_menu_author = (LinearLayout) llypdfshelfcategorselmenu.findViewById(R.id.lly_category_select_menu_author);
			category_select_menu_author = (TextView) llypdfshelfcategorselmenu.findViewById(R.id.category_select_menu_author);
			lly_category_select_menu_author.setOnClickListener(listener);
		}
		else 
			MainView.findViewById(R.id.category_select_layout).setVisibility(View.GONE);

		//获取图片默认的大小（宽和高）
		Bitmap pdfdefaultbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdfdefault);   
		// These dimensions are reused for every cover so grid and recent covers scale to the same
		// box as the default image.
		bmpW = pdfdefaultbitmap.getWidth();   
		bmpH = pdfdefaultbitmap.getHeight();
		
		return MainView;	
	}
	
	@Override
	public void onResume() {		
		// Order matters: the popup needs the inflated sort menu, the recent row is skipped for
		// self-built resources whose layout has no such slots, and the grid is rebuilt last so
		// data is fresh for receivers.
		if (type == 0)
			initPopMenu(getView());
		if(type != 2)
			initLastRead(getView());
		initGridView(getView());
		
		// When listeners call onResume directly, isRunning is already true, so the receiver for
		// this type is not registered a second time; onPause unregisters it and clears the flag.
		if(!isRunning){
			if (type == 0) {
				receiveBroadCast = new ReceiveBroadCast();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.pelviro.reader.download.message");
				getActivity().registerReceiver(receiveBroadCast, filter);
			}else if(type == 1) {
				receiveMediaBroadCast = new ReceiveMediaBroadCast();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.pelviro.reader.downloadmedia.message");
				getActivity().registerReceiver(receiveMediaBroadCast, filter);				
			}else if(type == 2) {
				receiveSelfResBroadCast = new ReceiveSelfResBroadCast();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.pelviro.reader.downloadselfres.message");
				getActivity().registerReceiver(receiveSelfResBroadCast, filter);	
			}
		}
		isRunning = true;
		super.onResume();
	}
	
	private void initLastRead(View view){
		// Fills the recent-read slots for this type; slots beyond the list's size are cleared by
		// the second loop, with i carried over from the first.
		lastReadList = bookInfoDao.findLastRead(type);
		int i = 0;	
		Date now = new Date();  		    
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		if(lastReadList != null) {			
			// i is declared outside the loop so the clearing loop below starts at the first unused
			// slot, e.g. two recent rows leave slots 2 and 3 cleared.
			for(; i < lastReadList.size(); i++){
				Map<String,Object> itemData = lastReadList.get(i);
				
				// Slot i is fixed by position in the list, which is why openBook can find the row
				// again from the view id alone.
				ImageView lastReadView = (ImageView)view.findViewById(lastReadViewId[i]);
				
				//设置封面图片				
				String imageUrl = itemData.get("coverType").toString();								
    			// With a cover path and usable storage the cover comes from the local cache or the
    			// network; otherwise a default image is picked by file type.
    			if(StringUtils.isNoneBlank(imageUrl.toString()) && FileUtil.checkSDCanUse()) {
    				//获取默认的pdf封面图片
    				if((Object) imageUrl instanceof Integer) 
    				{      					
						lastReadView.setImageResource(Integer.parseInt(imageUrl.toString()));
    				}
    				else 
    				{    					
    					String bookCover = imageUrl.toString();   					
    					
    					//缓存到本地的封面图片名称    					
    					String imageExt=FileUtil.getCoverExtension(bookCover);
    					String bookId = itemData.get("bookId").toString();
    					// Same cache path initGridView writes to: image dir, per-type subdir,
    					// bookId plus the cover's extension.
    					String path = FileUtil.IMAGE_PATH + FileUtil.getDirByType(this.type) + bookId + imageExt;
    					Bitmap bmp;
    					// A cached file is decoded and scaled to the default cover size so large
    					// covers do not fill memory.
    					if(new File(path).exists()) {
    						//大图片的压缩
    						Bitmap Bmp = BitmapFactory.decodeFile(path);
    						bmp = GlobalFunc.getLocalBitmap(Bmp, bmpW, bmpH);
    					}else {   
    						String strBookCover=HttpUtil.getBaseUrl(getActivity()) + bookCover;   						
    						// Captured so the posted update can compare identity with the current
    						// list; a later initLastRead assigns a new list and the stale result
    						// is dropped.
    						final List<Map<String,Object>> shownList = lastReadList;
    						bmp = null;
    						// The cover is fetched on a separate thread to keep the network off the UI
    						// thread. It is shown unless the row has been rebuilt meanwhile.
    						new Thread(new Runnable() {
    							@Override
    							public void run() {
    								final Bitmap cover = GlobalFunc.getHttpBitmap(strBookCover, bmpW, bmpH);
    								lastReadView.post(new Runnable() {
    									@Override
    									public void run() {
    										if (shownList == lastReadList)
    											lastReadView.setImageBitmap(cover);
    									}
    								});
    							}
    						}).start();
    					}	
    					// On the network path bmp is null here, so the slot is blank until the
    					// background thread posts the fetched cover.
    					lastReadView.setImageBitmap(bmp);
    				}    				
    			}else{
    				//读取文件类型
    				String strfiletype=itemData.get("fileType").toString();   					
    				//默认封面图片
					if (strfiletype.equalsIgnoreCase("TXT"))
						lastReadView.setImageResource(R.drawable.txtdefault);
					else if (strfiletype.equalsIgnoreCase("PDF"))
						lastReadView.setImageResource(R.drawable.pdfdefault);   
    			}  
				
				// The stored expiry value is encrypted; isExpired decrypts and compares it, and
				// the badge is hidden rather than gone so the slot layout stays the same.
				String expiredDate = itemData.get("expiredDate").toString();
				ImageView expiredView = (ImageView) view.findViewById(lastReadExpiredViewId[i]);
				if(isExpired(expiredDate, now, df)){
					expiredView.setVisibility(View.VISIBLE);										
				}else{
					expiredView.setVisibility(View.INVISIBLE);
				}
				
				lastReadView.setOnClickListener(openBook);//设置相应事件
			} 
		} 						
		// Clears the slots not filled above, both the bitmap and the resource, and hides their
		// badges so old covers from a previous, longer list do not remain.
		for (;i < 4;i++) {
			ImageView lastReadView = (ImageView)view.findViewById(lastReadViewId[i]);
			lastReadView.setImageBitmap(null);
			lastReadView.setImageResource(0);//清除图片
			ImageView expiredView = (ImageView) view.findViewById(lastReadExpiredViewId[i]);
			expiredView.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * Decrypts the stored expiry, parses it with df, and reports expired only when now is after
	 * it; an empty decrypted value or any decrypt or parse failure yields false, so such items
	 * stay readable.
	 */
	private boolean isExpired(String expiredDate, Date now, DateFormat df){
		boolean ret = false;
		try {
			expiredDate = AESEncryptUtil.decrypt(expiredDate, "YOUR_AES_KEY_PLACEHOLDER");
			if(!expiredDate.equals("") && now.after(df.parse(expiredDate))){
				ret = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}		
		return ret;
	}
	
	/**
	 * Reloads all rows for this type in the chosen sort order, starts background caching of covers
	 * not yet on storage, appends the placeholder tile, then binds the view and adapter that match
	 * type and gridviewMode.
	 */
	private void initGridView(View view) {		
		String order = "";
		// Mode 1 passes an empty order string, leaving ordering to the DAO's default; modes 2 and
		// 3 sort by name and by author.
		if(gridviewMode == 2) {
			order = "bookName";
		} else if(gridviewMode == 3) {
			order = "author";
		}
		data = bookInfoDao.findListWithOrder(order,type);
		// A null result becomes an empty list so the placeholder can still be appended and the
		// grid shows only the book city tile.
		if(data == null) 
			data =new ArrayList<Map<String,Object>>();
		 		
		for(Map<String,Object> book:data) {
			Object imageUrl = book.get("coverType");
			if(StringUtils.isNoneBlank(imageUrl.toString())) {
				// 缓存图片			   
				final String url = imageUrl.toString();			   
				// This file name must match the one initLastRead builds, bookId plus the cover's
				// extension (".png" when it has none), so covers fetched here are found there later.
				final String name= book.get("bookId").toString() + FileUtil.getCoverExtension(url);  
				String path = FileUtil.IMAGE_PATH + FileUtil.getDirByType(this.type) + name;				
				final File file = new File(path);				
		    	// Only missing covers are fetched; the thread writes the HTTP body to storage and
		    	// logs any failure, and the row is not refreshed when it finishes, so the image
		    	// appears on a later rebuild.
		    	if(!file.exists()){
		    		new Thread(new Runnable() {
		    			@Override
		    			public void run() {
		    				try {
		    					HttpEntity entity = HttpUtil.getHttpEntity(getActivity(), url, new HashMap<String,Object>());  			    					 			    						
		    					// The content length is cast to int and passed with the stream to
		    					// the writer.
		    					FileUtil.writeToSD("images/"+FileUtil.getDirByType(type), name, entity.getContent(),(int) entity.getContentLength());
		    				} catch (IllegalStateException e) {
		    					e.printStackTrace();
		    				} catch (IOException e) {
		    					e.printStackTrace();
		    				} catch (Exception e) {
								e.printStackTrace();
							}
		    			}
		    		}).start();    					
		    	}
			}    				
		 }
		// Placeholder row that shows the book city tile; bookId "-1" is the marker that each click
		// handler and the delete long-press rely on, and it is always last so its position equals
		// data.size() minus one.
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("coverType", R.drawable.gobookcity);
		map.put("bookName", "");
		map.put("pageNum", "0");
		map.put("downloadSize", "0");
		map.put("bookSize", "0");
		map.put("bookId", "-1");
		map.put("author", "");
		map.put("reciter", "");
		data.add(map);
	
		BaseAdapter adapter = null;
		// Books use either the cover grid (mode 1) or the list (modes 2 and 3) and hide the other
		// two grids; media always use the media list; self-built resources use their own list from
		// their layout.
		if(type == 0) {
			((YcanGridView)view.findViewById(R.id.bookshelf_media)).setVisibility(View.GONE);
			if(gridviewMode == 1) {
				((YcanGridView)view.findViewById(R.id.bookshelf_list)).setVisibility(View.GONE);
				gridview = (YcanGridView) view.findViewById(R.id.bookshelf_grid);	
				gridview.setVisibility(View.VISIBLE);
				adapter = new BookShelfAdapter(view.getContext(), data,
						R.layout.bookshelfbookitem,gridviewMode,
						new String[] { "coverType", "bookName", "pageNum","bookId"},
						new int[] { R.id.item_image, R.id.item_bookname,R.id.item_read,R.id.item_checkbox });
			} else {
				((YcanGridView)view.findViewById(R.id.bookshelf_grid)).setVisibility(View.GONE);
				gridview =(YcanGridView) view.findViewById(R.id.bookshelf_list);
				gridview.setVisibility(View.VISIBLE);
				adapter = new BookShelfAdapter(view.getContext(), data,
						R.layout.bookshelfbooklist,gridviewMode,
						new String[] { "coverType", "bookName", "pageNum","bookId","author"},
						new int[] { R.id.item_image, R.id.item_bookname,R.id.item_read,R.id.item_checkbox,R.id.item_author });
			}
			gridview.setOnItemClickListener(new ItemClickListener());
		}else if(type == 1) {
			((YcanGridView)view.findViewById(R.id.bookshelf_grid)).setVisibility(View.GONE);
			((YcanGridView)view.findViewById(R.id.bookshelf_list)).setVisibility(View.GONE);
			gridview = (YcanGridView) view.findViewById(R.id.bookshelf_media);
			adapter = new BookShelfMediaAdapter(view.getContext(), data,
					R.layout.bookshelfmedialist,
					new String[] { "coverType", "bookName", "pageNum","bookId","reciter"},
					new int[] { R.id.item_image, R.id.item_bookname, R.id.item_read,R.id.item_checkbox,R.id.item_author});
			gridview.setOnItemClickListener(openMediaDetail);
		}else if(type == 2) {
			gridview = (YcanGridView) view.findViewById(R.id.bookshelf_selfres);
			adapter = new BookShelfSelfResAdapter(view.getContext(), data,
					R.layout.bookshelfselfreslist,
					new String[] { "coverType", "bookName", "bookId", "author"},
					new int[] { R.id.item_image, R.id.item_bookname,R.id.item_checkbox, R.id.item_author});
			gridview.setOnItemClickListener(openSelfRes);
		}				
		// The long-press delete handler is shared by all types; the transparent selector removes
		// the default highlight on touch.
		gridview.setOnItemLongClickListener(deleteBook);
		gridview.setAdapter(adapter);
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}
	
	/**
	 * Builds the sort popup around the inflated menu; it is recreated on every onResume for books.
	 */
	private void initPopMenu(View view){
		select = (ImageButton) getView().findViewById(R.id.category_select);// 排序按钮
		select.setOnClickListener(listener);// 设置监听
				
		int[] location = new int[2];
		select.getLocationInWindow(location);// 获取控件的位置
		int[] location2 = new int[2];
		select.getLocationOnScreen(location2);
		// 获取屏幕的宽度和高度
		int ScreenW = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int SCreenH = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		// The popup is a third of the screen wide and a fifth high, e.g. 1080 by 1920 pixels gives
		// 360 by 384.
		popupWindowselmenu = new PopupWindow(llypdfshelfcategorselmenu,ScreenW / 3, SCreenH / 5);
		// A background drawable together with focusable and outside-touchable lets taps outside
		// close the popup; the interceptor also dismisses on ACTION_OUTSIDE and consumes that
		// event.
		popupWindowselmenu.setBackgroundDrawable(new BitmapDrawable());
		popupWindowselmenu.setFocusable(true);
		popupWindowselmenu.setOutsideTouchable(true);
		// 设置菜单外点击事件
		popupWindowselmenu.setTouchInterceptor(new View.OnTouchListener() {
				/* 点击外部消失 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {							
					popupWindowselmenu.dismiss();
					return true;
				}
				return false;
			}	
				
		});
	}
	
			
	/** 事件监听 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Search pushes the search fragment onto the back stack, scan starts the QR capture
			// activity, and any other id is the sort button or one of its three menu rows.
			if (v.getId() == R.id.bookshelf_search) {
				android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Fragment  fragment = new BookShlefSearch();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.content, fragment);
				transaction.addToBackStack("BookSearch");
				transaction.commit();
			} else if (v.getId() == R.id.bookshelf_scancode) {
				startActivity(new Intent(getActivity(),QrCodeCapture.class));
			} else {
				ImageButton categoryBtn = (ImageButton) getView()
						.findViewById(R.id.category_select);
				switch (v.getId()) {
				// Opening the sort menu first leaves delete mode; the button toggles the popup,
				// and on open the current mode's row is tinted orange (255, 130, 71) and the
				// others white.
				case R.id.category_select:
					hiddenDelMenu();
					if (popupWindowselmenu != null
							&& popupWindowselmenu.isShowing()) {
						popupWindowselmenu.dismiss();
					} else {

						if (gridviewMode == 1) {
							//红蓝绿RGB色值的修改
							category_select_menu_cover.setTextColor(Color.rgb(255, 130, 71));
							category_select_menu_bookname.setTextColor(Color.WHITE);
							category_select_menu_author.setTextColor(Color.WHITE);
						} else if (gridviewMode == 2) {
							category_select_menu_cover.setTextColor(Color.WHITE);
							category_select_menu_bookname.setTextColor(Color.rgb(255, 130, 71));
							category_select_menu_author.setTextColor(Color.WHITE);
						} else if (gridviewMode == 3) {
							category_select_menu_cover.setTextColor(Color.WHITE);
							category_select_menu_bookname.setTextColor(Color.WHITE);
							category_select_menu_author.setTextColor(Color.rgb(255, 130, 71));
						}

						popupWindowselmenu.showAsDropDown(categoryBtn);
					}
					break;
				case R.id.lly_category_select_menu_cover:
					popupWindowselmenu.dismiss();
					categoryBtn.setImageResource(R.drawable.category_select_grid);
					// Each menu choice stores the new mode, updates the button icon (grid for mode
					// 1, list for modes 2 and 3) and calls onResume to reload and rebind in that
					// order.
					gridviewMode = 1;
					onResume();
					break;
				case R.id.lly_category_select_menu_bookname:
					popupWindowselmenu.dismiss();
					gridviewMode = 2;
					categoryBtn.setImageResource(R.drawable.category_select_list);
					onResume();
					break;
				case R.id.lly_category_select_menu_author:
					popupWindowselmenu.dismiss();
					gridviewMode = 3;
					categoryBtn.setImageResource(R.drawable.category_select_list);
					onResume();
					break;
				default:
					break;
				}
			}
		}
	};	
	
	/** 查看多媒体资源详情 */
	private AdapterView.OnItemClickListener openMediaDetail = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Media item click: the placeholder switches the bottom tab to the book city at media
			// index 1; any other row updates its last-read time, refreshes the shelf so the recent
			// row reflects it, and pushes the media details fragment with the bookId.
			Map<String, Object> info = data.get(position);
			if (info.get("bookId").equals("-1")) {
				((ReaderMainPage)getActivity()).setBookCityItem(1);//切换到图书城与多媒体中心
				((RadioButton)((RadioGroup)getActivity().findViewById(R.id.radioBottomTabGroup)).findViewById(R.id.radioBookCity)).setChecked(true);
			} else {
				bookInfoDao.updateReadTime(info.get("bookId").toString(),
						new Date().getTime(),type);//更新最近阅读时间
				onResume();
				Fragment fragment = new BookShelfMediaDetails();
				Bundle bundle = new Bundle();
				bundle.putString("bookId", info.get("bookId").toString());
				fragment.setArguments(bundle);
				android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(R.id.content, fragment);
				transaction.addToBackStack("BookShelfMediaDetails");
				transaction.commit();
			}
			
		}
	};
	
	/** 删除(书籍和多媒体) **/
	private AdapterView.OnItemLongClickListener deleteBook = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions below childCount minus one exclude the last child, the placeholder tile;
			// every other visible row shows its checkbox with the selection listener, the pressed
			// row is checked, and the main page shows the shelf menu. Always consumes the long
			// press.
			if(position < gridview.getChildCount()-1){
				for (int i = 0; i < gridview.getChildCount()-1; i++) {
					// The adapters bind bookId to item_checkbox, so the checkbox's text is the
					// row's bookId.
					CheckBox checkBox = (CheckBox) gridview.getChildAt(i).findViewById(R.id.item_checkbox);
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setOnCheckedChangeListener(checkBoxLinstener);
					if(i == position) {
						String bookId = checkBox.getText().toString();
						ReaderMainPage mainPage = (ReaderMainPage)getActivity();
						mainPage.addCheckedBookId(bookId);
						checkBox.setChecked(true);
					}
				}
				
				ReaderMainPage mainPage = (ReaderMainPage)getActivity();
				mainPage.setShowBookShelfMenu(true,bookShelfBookFragment);
			}
			return true;
		}		
	  // Keeps the main page's set of checked bookIds in step with each checkbox, read from its
	  // text.
	  private CompoundButton.OnCheckedChangeListener checkBoxLinstener = new CompoundButton.OnCheckedChangeListener(){   
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String bookId = buttonView.getText().toString();
			ReaderMainPage mainPage = (ReaderMainPage)getActivity();
			if(isChecked)
				mainPage.addCheckedBookId(bookId);
			else
				mainPage.removeCheckedBookId(bookId);
		}
		 
	   };
	};
	
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Book item click: the placeholder switches to the book city at index 0;
				// otherwise, with storage usable, the full record is reloaded by bookId since
				// adapter rows may lack fields such as key and fileType.
				Map<String,Object> info =  data.get(position);
				if(info.get("bookId").equals("-1")){
					((ReaderMainPage)getActivity()).setBookCityItem(0);//切换到图书城与多媒体中心
					((RadioButton)((RadioGroup)getActivity().findViewById(R.id.radioBottomTabGroup)).findViewById(R.id.radioBookCity)).setChecked(true);
				}else if(FileUtil.checkSDCanUse(getActivity())){
					String bookId = info.get("bookId").toString();
					// findOne's result replaces the adapter row for the rest of this method.
					info = bookInfoDao.findOne(bookId,type);
					String fileType = info.get("fileType").toString();
					String password = info.get("key").toString();
					String pageNum = info.get("pageNum").toString();
					String bookName = info.get("bookName").toString();	
					final String fileAuthor = info.get("author").toString();//书名、作者	
					long downloadSize = Long.valueOf(info.get("downloadSize").toString()) ;
	    			long bookSize = Long.valueOf(info.get("bookSize").toString());
	    			String filePath = FileUtil.BOOK_PATH + bookId + "." + fileType;
	    			File file = new File(filePath);
	    			// A missing file removes the record, shows a toast and reloads the shelf so
	    			// the row disappears.
	    			if(!file.exists()){
	    				bookInfoDao.delete(bookId,type);
	    				Toast.makeText(getActivity(), "文件已删除!", Toast.LENGTH_SHORT).show();
						onResume();
	    			}
	    			else if(downloadSize < bookSize){
	    				// Fewer bytes on storage than the book's size means an unfinished
	    				// download, which is resumed instead of opened.
	    				downloadBook(bookId, "继续下载");
	    			}else {
	    					// Expiry is read from the clicked row's badge visibility as set by the
	    					// adapter, not recomputed here.
	    					ImageView expiredView = (ImageView)view.findViewById(R.id.item_overdue_image);
							if(expiredView.getVisibility() == View.VISIBLE) {
								Toast.makeText(MainView.getContext(), "借阅书籍到期，无法继续阅读", Toast.LENGTH_SHORT).show();
							}
							else {							
								File CurFile = new File(filePath);
								if (!CurFile.exists() || CurFile.length() == 0)
									Toast.makeText(getActivity(), "文件不存在", Toast.LENGTH_SHORT).show();
								else if (fileType.equalsIgnoreCase("pdf")) {							
									// PDF and TXT go to their readers with path, key field as
									// stored, bookId, saved page, name, type and author; other
									// file types do nothing here.
									startActivity(new Intent(getActivity(),
											PDFViewShowActivity.class).putExtra("filePath", filePath)
											.putExtra("password", password).putExtra("bookId", bookId)
											.putExtra("currentPage", pageNum).putExtra("bookName", bookName)
											.putExtra("type", type)
											.putExtra("fileAuthor", fileAuthor));
								}else if (fileType.equalsIgnoreCase("txt")) {
									startActivity(new Intent(getActivity(),
											BookReadViewShow.class).putExtra("filePath", filePath)
											.putExtra("password", password).putExtra("bookId", bookId)
											.putExtra("currentPage", pageNum).putExtra("bookName", bookName)
											.putExtra("type", type)
											.putExtra("fileAuthor", fileAuthor));
								}									
							}
					}										
				}				
		}
		
	}
	
	/**快速阅读的打开*/
	private View.OnClickListener openBook = new View.OnClickListener() {		
		@Override
		public void onClick(View Btn) {
			try{
				if(!FileUtil.checkSDCanUse(getActivity()))
					return;
				// Finds which of the four recent slots was clicked by matching its view id, then
				// uses the row at that index; the whole body is wrapped so any failure only prints
				// a stack trace.
				int id = Btn.getId();
				int i = 0;
				while(i < lastReadViewId.length){
					if(lastReadViewId[i] == id){
						break;
					}
					i++;
				}
				// If no id matched, i equals 4 and get throws, which the outer catch handles.
				Map<String,Object> info = lastReadList.get(i);
				if(type == 0){
					ImageView expiredView = (ImageView)getView().findViewById(lastReadExpiredViewId[i]);
					if(expiredView.getVisibility() == View.VISIBLE) {
						Toast.makeText(MainView.getContext(), "借阅书籍到期，无法继续阅读", Toast.LENGTH_SHORT).show();
					}else{
						String bookId = info.get("bookId").toString();
						String fileType = info.get("fileType").toString();	
						String filePath = FileUtil.BOOK_PATH + bookId + "." + fileType;						
						String bookName = info.get("bookName").toString();	
						String fileAuthor = info.get("author").toString();//书名、作者
						File file = new File(filePath);
		    			if(file.exists()){
		    				// Unlike the grid click, this path decrypts the key before passing it
		    				// to the reader.
		    				String password = AESEncryptUtil.decrypt(info.get("key").toString(), "YOUR_AES_KEY_PLACEHOLDER");
							String pageNum = info.get("pageNum").toString();
							File CurFile = new File(filePath);
							if (!CurFile.exists() || CurFile.length() == 0)
								Toast.makeText(getActivity(), "文件不存在", Toast.LENGTH_SHORT).show();
							else if (fileType.equalsIgnoreCase("pdf")) {							
								startActivity(new Intent(getActivity(),
										PDFViewShowActivity.class).putExtra("filePath", filePath)
										.putExtra("password", password).putExtra("bookId", bookId)
										.putExtra("currentPage", pageNum).putExtra("bookName", bookName)
										.putExtra("type", type)
										.putExtra("fileAuthor", fileAuthor));
							}else if (fileType.equalsIgnoreCase("txt")) {
								startActivity(new Intent(getActivity(),
										BookReadViewShow.class).putExtra("filePath", filePath)
										.putExtra("password", password).putExtra("bookId", bookId)
										.putExtra("currentPage", pageNum).putExtra("bookName", bookName)
										.putExtra("type", type)
										.putExtra("fileAuthor", fileAuthor));
							}									
		    			}
						else{
							bookInfoDao.delete(bookId, type);
							Toast.makeText(getActivity(), "文件已删除!", Toast.LENGTH_SHORT).show();
							onResume();
						}					
					}
				}
				else if(type == 1){
					// Media in the recent row behave like a media grid click: update read time,
					// refresh, push details.
					bookInfoDao.updateReadTime(info.get("bookId").toString(),new Date().getTime(),type);
					onResume();
					Fragment fragment = new BookShelfMediaDetails();
					Bundle bundle = new Bundle();
					bundle.putString("bookId", info.get("bookId").toString());
					fragment.setArguments(bundle);
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(R.id.content, fragment);
					transaction.addToBackStack("BookShelfMediaDetails");
					transaction.commit();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	
	/**自建资源点击阅读处理类**/
	private AdapterView.OnItemClickListener openSelfRes = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Self-built resource click: the placeholder switches to the book city at index 2;
			// otherwise the record is reloaded and its file type is taken from the extension of
			// the reciter field.
			Map<String, Object> info = data.get(position);
			if (info.get("bookId").equals("-1")) {
				((ReaderMainPage) getActivity()).setBookCityItem(2);// 切换到图书城与多媒体中心
				((RadioButton) ((RadioGroup) getActivity().findViewById(R.id.radioBottomTabGroup)).findViewById(R.id.radioBookCity)).setChecked(true);
			} else {
				if (!FileUtil.checkSDCanUse(getActivity()))
					return;	
				String bookId = info.get("bookId").toString();
				info = bookInfoDao.findOne(bookId, type);
				
				String reciter = info.get("reciter").toString();
				// Text after the last dot, e.g. "notes.docx" gives "docx"; a name without a dot
				// gives the whole name since lastIndexOf returns -1.
				String fileType = reciter.substring(reciter.lastIndexOf(".") + 1);//根据文件名后缀判断类型
				String bookName = info.get("bookName").toString();
				String fileAuthor = info.get("author").toString();// 书名、作者	
				long downloadSize = Long.valueOf(info.get("downloadSize").toString());
				long bookSize = Long.valueOf(info.get("bookSize").toString());
				String pageNum = info.get("pageNum").toString();
				// Self-built files live under SCHOOL_PATH, not BOOK_PATH, named bookId plus that
				// extension.
				String filePath = FileUtil.SCHOOL_PATH + bookId + "." + fileType;					
				File file = new File(filePath);
				if (!file.exists()) {
					bookInfoDao.delete(bookId, type);
					Toast.makeText(getActivity(), "文件已删除!", Toast.LENGTH_SHORT).show();
					onResume();
				} else if (downloadSize < bookSize){
					downloadBook(bookId, "继续下载");
				}else{
					File CurFile = new File(filePath);
					if (CurFile.exists() && CurFile.length() != 0){
						if (fileType.equalsIgnoreCase("pdf")) {
							startActivity(new Intent(getActivity(),PDFViewShowActivity.class)
								.putExtra("filePath", filePath)
								.putExtra("password", "")
								.putExtra("bookId", bookId)
								.putExtra("currentPage", pageNum)
								.putExtra("bookName", bookName)
								.putExtra("type", type)
								.putExtra("fileAuthor", fileAuthor));
						} else if (fileType.equalsIgnoreCase("txt")) {
							startActivity(new Intent(getActivity(),BookReadViewShow.class)
								.putExtra("filePath", filePath)
								.putExtra("password","")
								.putExtra("bookId", bookId)
								.putExtra("currentPage", pageNum)
								.putExtra("bookName", bookName)
								.putExtra("type", type)
								.putExtra("fileAuthor", fileAuthor));
						} else {
							// Types other than PDF and TXT are handed to OpenFileWithOther instead
							// of an in-app reader; they open with an empty password.
							new OpenFileWithOther(getActivity()).openFile(file);
						}
					}
					else {
						Toast.makeText(getActivity(), "文件不存在", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	/**
	 * 下载处理
	 */
	class ReceiveBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Book download progress: the extras carry the rate as a string and the bookId it
			// belongs to.
			String downloadRate = intent.getExtras().getString("downloadRate");
			String bookId = intent.getExtras().getString("bookId");
			// This must run before the checks below, so that downloadRateView points at the row of
			// this bookId. If no row matches, it is null.
			findDownloadRateView(bookId);
			Log.d(TAG, "下载进度：---》" + downloadRate);
			String textValue = "已下载" + downloadRate + "%";
			// A full reload runs while resumed when the row is not visible, or the rate is "1" or
			// "-1"; other rates just update the row's text, e.g. "45" shows the row's progress
			// label with 45.
			if(isRunning && (downloadRateView == null || downloadRate.equals("1")||downloadRate.equals("-1"))){
				fragment.onResume();
			}
			// "-1" never reaches the label; the reload above redraws the row instead.
			if(downloadRateView != null && !downloadRate.equals("-1")){
				downloadRateView.setText(textValue);
			}
		}		
	}
	
	class ReceiveMediaBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Media progress only triggers reloads, on a missing row or rate "1"; the label is
			// left to the adapter.
			String downloadRate = intent.getExtras().getString("downloadRate");
			String bookId = intent.getExtras().getString("bookId");
			findDownloadRateView(bookId);
			Log.d(TAG, "下载进度：---》" + downloadRate);
			if(isRunning && (downloadRateView == null || downloadRate.equals("1")))
				fragment.onResume();
		}		
	}
	
	class ReceiveSelfResBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String downloadRate = intent.getExtras().getString("downloadRate");
			String bookId = intent.getExtras().getString("bookId");
			// bookId "-1" carries no row; the rate field then holds a message shown as a toast.
			if (bookId.equals("-1")) {
				Toast.makeText(context, downloadRate, Toast.LENGTH_SHORT).show();
			} else {
				findDownloadRateView(bookId);
				Log.d(TAG, "下载进度：---》" + downloadRate);
				String textValue = "已下载" + downloadRate + "%";
				if (isRunning) {
					// While resumed, a missing row or rate "1" or "-1" reloads; "100" hides the
					// label instead of reloading.
					if (downloadRateView == null || downloadRate.equals("1")|| downloadRate.equals("-1")) {
						fragment.onResume();
					} else if (downloadRate.equals("100")) {
						downloadRateView.setVisibility(View.GONE);
					}
				}
				// Intermediate rates make the label visible again and set its text; "100" and "-1"
				// leave it unchanged here.
				if (downloadRateView != null && !downloadRate.equals("-1") && !downloadRate.equals("100")) {
					downloadRateView.setVisibility(View.VISIBLE);
					downloadRateView.setText(textValue);
				}
			}
		}		
	}	
	
	/**
	 * Sets downloadRateView to the progress label of the row whose bookId matches, or null when
	 * none does; the field is shared by all three receivers, which read it right after this call.
	 */
	private void findDownloadRateView(String bookId) {
		View gridItem = null;
		for(int i=0;i<data.size();i++) {
			Map<String,Object> itemData = data.get(i);
			if(itemData.containsKey("bookId") && itemData.get("bookId").equals(bookId)) {
				// The row index in data is used directly as a child index of the grid.
				gridItem = gridview.getChildAt(i);
				break;
			}
		}
		// Reset before the lookup result is applied so a miss never leaves the previous book's
		// label in place.
		downloadRateView = null;
		if (gridItem != null) {
			downloadRateView = (TextView) gridItem.findViewById(R.id.item_read);
		}
	}
	
	/**
	 * 对图书或自建资源的下载
	 *   @param bookId
	 */
	private void downloadBook(String bookId, String msg) {
		// Starts the download service for this shelf type with bookId and type as extras, after
		// showing msg; nothing happens if storage cannot take a download.
		Activity activity = getActivity();
		if(FileUtil.checkSDCanDownload(activity)){			
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				Intent intent = null;
				// Callers reach this only from the book grid (type 0) and the self-built list
				// (type 2), which have their own services.
				if(type == 0)
					intent = new Intent(activity,DownloadService.class);
				else if(type == 2)
					intent = new Intent(activity,DownloadSelfResService.class);
				intent.putExtra("bookId", bookId);
				intent.putExtra("resType", type);
				activity.startService(intent);
		}
	}
	
	@Override
	public void onPause() {	
		// Clearing isRunning first stops receivers from reloading, then delete mode is left and
		// the receiver registered in onResume for this type is removed.
		isRunning = false;
		hiddenDelMenu();
		if(type == 0)
			 getActivity().unregisterReceiver(receiveBroadCast);	
		 else if(type == 1)
			 getActivity().unregisterReceiver(receiveMediaBroadCast);
		 else if(type == 2)
			 getActivity().unregisterReceiver(receiveSelfResBroadCast);
		super.onPause();
	 }
	
	private void hiddenDelMenu(){
		// Hides the checkboxes of all visible rows except the last child (the placeholder), then
		// tells the main page to hide the shelf menu and forget every checked bookId.
		for (int i = 0; i < gridview.getChildCount()-1; i++) {
			CheckBox checkBox = (CheckBox) gridview.getChildAt(i).findViewById(R.id.item_checkbox);
			checkBox.setVisibility(View.INVISIBLE);
		}
		ReaderMainPage mainPage = (ReaderMainPage)getActivity();
		mainPage.setShowBookShelfMenu(false,bookShelfBookFragment);
		mainPage.removeAllCheckedBookId();
	}

	public int getType() {
		return type;
	}

	/**
	 * Must be called before onCreateView, since the layout, receiver and handlers are all chosen
	 * by this value.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * 打开书架上的一项（书架搜索用），与在网格中点击该项相同。A bookId not in the shelf's data
	 * does nothing.
	 */
	public void openShelfItem(String bookId) {
		// Matches bookId against data, so it works only after initGridView has run; the first
		// match is clicked through the grid's current listener.
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).get("bookId").equals(bookId)) {
				// The data index doubles as the child index and the item id.
				gridview.performItemClick(gridview.getChildAt(i), i, i);
				break;
			}
		}
	}
	
}
