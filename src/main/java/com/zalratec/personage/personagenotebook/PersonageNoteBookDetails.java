/*
 * Shows one book's notes in a fragment. Creating the view starts a background fetch of the first
 * page of notes for the "BookId" argument, and each worker thread reports back to the handler with
 * a result string. On success the handler rebuilds the grid adapter over the accumulated note
 * list, fills in title, author, publisher and note count, and starts a second thread that loads
 * the cover bitmap. Lifting a finger with the scroll view at its bottom fetches the next page
 * while more notes remain. A bottom popup confirms deleting every note of the book, after which
 * the list and count reset to zero.
 */
package com.zalratec.personage.personagenotebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonageNoteBookDetails extends Fragment
{
	private View mainView = null; 
	/**
	 * Whole response of the latest notes fetch; written on the worker thread.
	 */
	private Map<String,Object> PersonageNoteBookDetailsData = null;
	/**
	 * The "book" map of the latest successful response; SetNoteBookText and getNoteBookBmpInfo
	 * read it, so they may run only after a fetch succeeded.
	 */
	private Map<String,Object> PersonageNoteBookDetailsDataItem = null;
	/**
	 * Notes from every fetched page, appended in order; the adapter receives this same list, and
	 * delete-all clears it.
	 */
	private List<Map<String,Object>> PersonageNoteBookDetailsNoteDataItem = new ArrayList<Map<String,Object>>();
	
	private ImageView mpersonageNoteBookDetailsback = null;
	private ImageView mbookNoteThumbnailDetails = null;
	private ImageView mbookNoteDetailsDeleteAll = null;
	private TextView mbookNoteNameDetails = null;
	private TextView mbookNoteAuthorDetails = null;
	private TextView mbookNotePublisherDetails = null;
	private TextView mbookNoteDetailsCount = null;
	
	/**
	 * Default cover; its width and height set the decode size of the downloaded cover, and it is
	 * shown when the book has no cover path.
	 */
	private Bitmap PersonageDefaultPicBmp = null;
	private int PersonageDefaultPicBmpW = 0;
	private int PersonageDefaultPicBmpH = 0;
	private Bitmap NoteBookDetailsPicbmp = null;
	
	/**
	 * Book id, re-read from the arguments on each fetch; the delete request reuses it, so deletion
	 * relies on a fetch having already stored it.
	 */
	private String strId = "";
	private String stritemCount= ""; //列表数据总数
	/**
	 * 1-based page of the next fetch; advanced only when more notes remain on the server.
	 */
	private int page = 1;//读当前列表的第几页
	protected int pageSize = 15;
	
	private int ScreenW = 0;//手机屏宽度
	private int SCreenH = 0;//手机屏高度
	private View llypersonagenotebookdelallmenu = null;
	private PopupWindow popupWindowdelallmenu = null;
	
	private PersonageNoteBookDetailsAdp mPersonageNoteBookDetailsAdp = null;
	private ScrollView mpersonageNoteBookDetailsScroll = null;
    private LinearLayout mprogressbarmore = null;
    /**
     * Set by each successful fetch; the scroll touch handler checks it to choose between fetching
     * and hiding the spinner.
     */
    private boolean bLoadMore = false;//是否还能加载更多
	private Runnable getPersonageNoteBookDetails = new Runnable() { // 获取书本笔记数据
		@Override
		public void run() {
			getPersonageNoteBookDetailsData();
		}
	};
	private Runnable getNoteBookBmpItem = new Runnable() { // 获取书本封面图片数据
			@Override
			public void run() {
				getNoteBookBmpInfo();
			}
	};
	/**
	 * One listener serves the back button, the delete icon and both popup entries, told apart by
	 * view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){  

		@Override  
		public void onClick(View v) {
			switch (v.getId()) { 
			case R.id.iv_personageNoteBookDetailsback:
				getFragmentManager().popBackStack();
				break;
			case R.id.bookNoteDetailsDeleteAll:
				popupWindowdelallmenu.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.Tv_personagenotebookdelallclear:
				// The network delete runs off the UI thread, and the popup closes at once without
				// waiting for the result.
				new Thread(DeleteAllNoteBookDetails).start();
				popupWindowdelallmenu.dismiss();
				break;
			case R.id.Tv_personagenotebookdelallcancel:
				popupWindowdelallmenu.dismiss();
				break;
			default:
				break;
			}
		}  
	}; 
	private Runnable DeleteAllNoteBookDetails = new Runnable(){//删除本书全部笔记
		@Override  
		public void run() { 
			DeleteAllNoteBookDetailsData();
		} 
	}; 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mainView = inflater.inflate(R.layout.personagenotebookdetails, null);
		initLayout();
		new Thread(getPersonageNoteBookDetails).start();
		// Must follow initLayout, which sets ScreenW and SCreenH that size the popup.
		CreateNoteDelAllMenu();
		return mainView;
	}
	
	private void initLayout()
	{
		//获取手机屏幕宽高
		ScreenW = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		SCreenH = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		//实例化重要控件
		mprogressbarmore = (LinearLayout) mainView.findViewById(R.id.progress_bar_more);
		mpersonageNoteBookDetailsScroll = (ScrollView)mainView.findViewById(R.id.personageNoteBookDetailsScroll);
		mpersonageNoteBookDetailsScroll.setOnTouchListener(new View.OnTouchListener() 
		{		
				public boolean onTouch(View v, MotionEvent event) 
				{
					switch(event.getAction()) 
					{
					case MotionEvent.ACTION_DOWN: 
						break;	
					case MotionEvent.ACTION_UP://检测到手指滑到最下面
					{
						// The content bottom leaves out the loading bar. For example, content 2000
						// px tall with a 100 px bar gives 1900; an 800 px view scrolled by 1100
						// reaches 1900 and counts as the bottom.
						int iContentBottom = mpersonageNoteBookDetailsScroll.getChildAt(0).getMeasuredHeight()-mprogressbarmore.getHeight();
						int iHeight = v.getHeight()+v.getScrollY();
						if (iContentBottom <= iHeight) 
						{						    
							if(bLoadMore)
							{
								mprogressbarmore.setVisibility(View.VISIBLE);
								new Thread(getPersonageNoteBookDetails).start();
							}
							else
								mprogressbarmore.setVisibility(View.GONE);
						}
					}
						break; 
					}
					// Returning false lets the ScrollView still handle the touch and scroll as
					// usual.
					return false;
				}
		});
		mpersonageNoteBookDetailsback = (ImageView)mainView.findViewById(R.id.iv_personageNoteBookDetailsback);
		mpersonageNoteBookDetailsback.setOnClickListener(listener);
		
		mbookNoteDetailsDeleteAll = (ImageView)mainView.findViewById(R.id.bookNoteDetailsDeleteAll);
		mbookNoteDetailsDeleteAll.setOnClickListener(listener);
		
		mbookNoteThumbnailDetails = (ImageView)mainView.findViewById(R.id.bookNoteThumbnailDetails);
		mbookNoteNameDetails = (TextView)mainView.findViewById(R.id.bookNoteNameDetails);
		mbookNoteAuthorDetails = (TextView)mainView.findViewById(R.id.bookNoteAuthorDetails);
		mbookNotePublisherDetails = (TextView)mainView.findViewById(R.id.bookNotePublisherDetails);
		mbookNoteDetailsCount = (TextView)mainView.findViewById(R.id.bookNoteDetailsCount);
		
		PersonageDefaultPicBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pdfdefualtsmall);
		PersonageDefaultPicBmpW = PersonageDefaultPicBmp.getWidth();
		PersonageDefaultPicBmpH = PersonageDefaultPicBmp.getHeight();
	}
	private void CreateNoteDelAllMenu()
	{
		llypersonagenotebookdelallmenu = getActivity().getLayoutInflater().inflate(R.layout.personagenotebookdelallmenu, null);
		TextView TvDelOk = (TextView)llypersonagenotebookdelallmenu.findViewById(R.id.Tv_personagenotebookdelallclear);
		TvDelOk.setOnClickListener(listener);
		TextView TvDelCancel = (TextView)llypersonagenotebookdelallmenu.findViewById(R.id.Tv_personagenotebookdelallcancel);
		TvDelCancel.setOnClickListener(listener);
		//创建一个PopupWindow
		popupWindowdelallmenu = new PopupWindow(llypersonagenotebookdelallmenu, ScreenW, SCreenH/5);
		//设置PopupWindow的背景
		popupWindowdelallmenu.setBackgroundDrawable(new BitmapDrawable());
		//设置PopupWindow可获得焦点
		popupWindowdelallmenu.setFocusable(true);
		//设置PopupWindow是否能响应外部点击事件
		popupWindowdelallmenu.setOutsideTouchable(true);
		//点击PopupWindow外部时关闭
		popupWindowdelallmenu.setTouchInterceptor(new View.OnTouchListener() 
		{		
				public boolean onTouch(View v, MotionEvent event) 
				{
					switch(event.getAction()) 
					{
							case MotionEvent.ACTION_OUTSIDE:
							{
								// A touch outside the popup closes it and consumes the event.
								popupWindowdelallmenu.dismiss();
								return true;
							}
					}
					return false;
				}
		});
	}
	//获取书本笔记数据
	// One fetch at a time: lifts made before a page arrives each take the page after it.
	public synchronized void getPersonageNoteBookDetailsData()
	{
		Map<String,Object> params = new HashMap<String,Object>(); 
		try 
		{
			// Any exception in this block, such as missing arguments or a non-numeric itemCount,
			// is only printed, and no handler message is sent.
			strId = (String) getArguments().get("BookId");
			params.put("bookId",strId); 
			params.put("page", page);
			params.put("pageSize", pageSize);
			//获取书本笔记数据地址
			PersonageNoteBookDetailsData = HttpUtil.getMapData(getActivity().getBaseContext(), "getUserBookNoteDetails.action", params);
			if(PersonageNoteBookDetailsData != null)
			{
				// A "result" of "0" means success; any other value or a null response posts a
				// failure string, which the handler has no branch for.
				if (PersonageNoteBookDetailsData.get("result").equals("0"))//执行成功
				{
					stritemCount = PersonageNoteBookDetailsData.get("itemCount").toString();
					//获取笔记信息
					PersonageNoteBookDetailsDataItem = (Map<String, Object>) PersonageNoteBookDetailsData.get("book");
					
					List<Map<String, Object>> resultList = (List<Map<String, Object>>) PersonageNoteBookDetailsData.get("uBNotes");
					//判断共计
					int  iCount = resultList.size() + PersonageNoteBookDetailsNoteDataItem.size();
					if(iCount < Integer.parseInt(stritemCount))
					{
						page = page + 1;
						bLoadMore = true;
					}
					else
						bLoadMore = false;
					// The page is skipped only when every returned note is already held, such as a
					// repeat of a loaded page; a page that overlaps only partly is added in full.
					if(!PersonageNoteBookDetailsNoteDataItem.containsAll(resultList))//已包含本页全部元素时不再重复添加
						PersonageNoteBookDetailsNoteDataItem.addAll(resultList);
					// The handler then rebuilds the grid, fills the header and starts the cover
					// download.
					MessageUtil.sendMsg(handler, "result", "文件笔记数据获取成功");
				}
				else
					MessageUtil.sendMsg(handler, "result", "数据获取失败");
			} 
			else
				MessageUtil.sendMsg(handler, "result", "数据获取失败");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	private void SetNoteBookText()
	{
		// Runs on the UI thread after a successful fetch; a missing field makes toString throw
		// there.
		String strbookName = PersonageNoteBookDetailsDataItem.get("bookName").toString();
		mbookNoteNameDetails.setText(strbookName);
		String strauthor = PersonageNoteBookDetailsDataItem.get("author").toString();
		mbookNoteAuthorDetails.setText(strauthor);
		String strpublisher = PersonageNoteBookDetailsDataItem.get("publisher").toString();
		mbookNotePublisherDetails.setText(strpublisher);
		mbookNoteDetailsCount.setText("共"+ stritemCount +"条笔记");
	}
	//获取网络图片数据
	private void getNoteBookBmpInfo()
	{
		try 
		{
			String strCoverPath = (String) PersonageNoteBookDetailsDataItem.get("bookCover");//获取图片
			
			// The relative cover path is appended to the base URL and decoded at the default
			// cover's size.
			String strCoverUrl = HttpUtil.getBaseUrl(getActivity()) + strCoverPath;
			NoteBookDetailsPicbmp = GlobalFunc.getHttpBitmap(strCoverUrl,PersonageDefaultPicBmpW,PersonageDefaultPicBmpH);
			// If the download returns null while a path exists, no message is sent and the
			// thumbnail keeps what it showed before.
			if(NoteBookDetailsPicbmp != null)
				MessageUtil.sendMsg(handler, "result", "图片数据获取成功");
			else if(strCoverPath == null || strCoverPath.equals(""))
				MessageUtil.sendMsg(handler, "result", "没有图片数据");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void DeleteAllNoteBookDetailsData()
	{
		Map<String,Object> params = new HashMap<String,Object>(); 
		try 
		{
				// A noteId of -1 together with the book id is the request this code sends to
				// delete every note of the book.
				params.put("noteId", -1);
				params.put("bookId",strId); 
				//删除全部笔记信息数据地址
				Map<String, Object> DeleteBookDetailsResult = HttpUtil.getMapData(getActivity(), "deleteUserBookNote.action", params);
				if(DeleteBookDetailsResult != null)
				{
					if (DeleteBookDetailsResult.get("result").equals("0"))//执行成功
					{
						MessageUtil.sendMsg(handler, "result", "删除全部成功");
					}
					else//执行失败
						MessageUtil.sendMsg(handler, "result", "数据加载失败！");
				}
				else//执行失败
					MessageUtil.sendMsg(handler, "result", "数据加载失败！");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
//---------------------------GridView================================================
	public void CreateNoteBookDetailsItemData()
	{
		//获取控件id
		YcanGridView BookItemInfogridview = (YcanGridView)mainView.findViewById(R.id.gv_PersonageNoteBookDetailsList);
		//生成适配器，加入数据  
		mPersonageNoteBookDetailsAdp = new PersonageNoteBookDetailsAdp(mainView.getContext(),PersonageNoteBookDetailsNoteDataItem,//数据源  
	        R.layout.personagenotebookdetailslistitem,//XML实现
	
	        //动态数组与列表项对应的子项           
	        new String[] {"addTime","pageNum","context","context","context"},   
	          
	        //列表项XML文件里面对应的控件ID
	        new int[] {R.id.bookNoteDetailTime,R.id.bookNoteDetailPage,
	        		R.id.bookNoteDetailType,R.id.bookNoteDetailContent,R.id.editNoteBookDetailsInfo},
	        		mbookNoteDetailsCount,stritemCount, ScreenW,SCreenH,strId); 
		//添加并且显示  
		BookItemInfogridview.setAdapter(mPersonageNoteBookDetailsAdp);
		// A transparent selector removes the default highlight on grid items.
		BookItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT));  
	}
	/**
	 * Runs on the looper of the thread that built the fragment and branches on the "result" string
	 * the workers send; strings with no branch, such as the failure texts, do nothing.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			String result = (String) msg.getData().get("result");
			if(result.equals("文件笔记数据获取成功"))
			{
				CreateNoteBookDetailsItemData();
				SetNoteBookText();
				mprogressbarmore.setVisibility(View.GONE);
				// A cover download starts after every successful page fetch, so paging reloads the
				// cover too.
				new Thread(getNoteBookBmpItem).start();
			}
			else if(result.equals("图片数据获取成功"))//获取图片数据
			{
				mbookNoteThumbnailDetails.setImageBitmap(NoteBookDetailsPicbmp);
			}
			else if(result.equals("没有图片数据"))// 没有数据
			{
				mbookNoteThumbnailDetails.setImageBitmap(PersonageDefaultPicBmp);
			}
			else if(result.equals("删除全部成功"))// 全部笔记已删除
			{
				Toast.makeText(getActivity(), "删除全部成功",Toast.LENGTH_SHORT).show();
				mbookNoteDetailsCount.setText("共0条笔记");
				// Clearing the shared list and rebuilding the adapter leaves the grid empty,
				// matching the zero count set above.
				PersonageNoteBookDetailsNoteDataItem.clear();
				stritemCount = "0";
				CreateNoteBookDetailsItemData();
			}
		}
	};
}
