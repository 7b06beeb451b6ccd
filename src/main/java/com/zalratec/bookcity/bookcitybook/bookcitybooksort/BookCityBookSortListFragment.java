/*
 * Shows one book category as a two-page pager of book lists (hot and recent), with a row of
 * sibling-category labels above it and a popup that lists every label. onCreateView reads the
 * arguments, then calls InitTextView and InitViewPager. A global-layout callback then builds the
 * label row through CreateTextViewInit, once the "more" text has a top position.
 * CreateTextViewInit fills BookCityBookSortSubListAll, and both the popup built by
 * CreateSubListAll and the shared click listener read that list. Each label's view id is its level
 * code parsed as an int. A tap on any label opens a new instance of this fragment for that code,
 * passing on the same sub-list, first-level code, sort type and title.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybooksort;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderFragmentPagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookCityBookSortListFragment extends Fragment{
	private View mainView = null;
	private TextView tvbookcitybooksortlisthottab = null;
	private TextView tvbookcitybooksortlistnewtab = null;
	private ViewPager mBookCityBookSortListPager;
	private BookCityBookSortSublistItemFragment mBookCityBookHotFragment = null;
	private BookCityBookSortSublistItemFragment mBookCityBookRecentFragment = null;
	private ArrayList<Fragment> fragmentsList;
	private String StrlevelCode = "";//levelcode 排序表号
	private String StrSotrType = "";//排序类型
	private String StrName = "";//子分类排序名字
	private String StrSubTitle = "";//子分类标题名字
	/**
	 * Sub-categories from the "subListItem" argument; every map must hold "name" and "levelCode".
	 * It is passed on unchanged to each new instance opened from a label.
	 */
	private List<Map<String,Object>> BookSortSubListData = null;
	/**
	 * A "全部" entry followed by copies of every sub-category, built once in CreateTextViewInit; the
	 * label row, the popup and the click listener all index into it.
	 */
	private List<Map<String,Object>> BookCityBookSortSubListAll = null;
	private TextView bookcityBookSortListtip = null;
	private ImageView 	IvBookCityBookSortSubListMore = null;
	private ImageView ivBack = null;
	private PopupWindow popupWindowTop = null;
	private int ScreenW = 0;
    private int ScreenH = 0;
    /**
     * Holds the popup's content. It is inflated in InitTextView, filled once by CreateSubListAll,
     * and reused as the content of every popup window created later.
     */
    private ViewGroup container = null;
    /**
     * Guards CreateTextViewInit so the label row is built only on the first layout pass.
     */
    private boolean isInitFirstTime = true;
    /**
     * Guards CreateSubListAll so the popup rows are built only on the first tap of the "more"
     * icon.
     */
    private boolean isInitAllTime = true;
    /**
     * Running x offset of the label row, in pixels, including the 20px gaps.
     */
    private float  TextViewLength = 0;
    private String StrFirstlevelCode = "";
    /**
     * Number of extra popup rows beyond the first; the popup height is computed from it.
     */
    private int SubListTextLine = 0;
    /**
     * Set when a label did not fit in the row, which keeps the "more" text and icon visible.
     */
    private boolean    bIsShowMore = false;
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        mainView = inflater.inflate(R.layout.bookcitybooksortlistfragment, null);
        
        // getArguments() must be non-null here, and every value read below is cast directly, so a
        // missing or wrongly typed key fails at this point.
        StrlevelCode =  (String)getArguments().get("levelCode");
        StrFirstlevelCode = (String)getArguments().get("levelFirstCode");
        StrSotrType = (String)getArguments().get("sorttype");
        StrName =  (String)getArguments().get("name");
        StrSubTitle = (String)getArguments().get("SubTitle");
        BookSortSubListData = (List<Map<String,Object>>)getArguments().get("subListItem");
        
        DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		ScreenW = dm.widthPixels;
	    ScreenH = dm.heightPixels;
	    
	    this.InitTextView();
		this.InitViewPager();
		
	    final TextView TvBookCityBookSortSubListMore = (TextView)mainView.findViewById(R.id.Tv_BookCityBookSortSubListFragmentMore);
		ViewTreeObserver vto = TvBookCityBookSortSubListMore.getViewTreeObserver();
		
		// The listener is never removed, so it runs on every layout pass. Label creation is
		// guarded by isInitFirstTime, but the visibility check repeats each time.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	// The labels take this top as their top margin, so they line up with the "more"
            	// text.
            	int	TextViewTop = TvBookCityBookSortSubListMore.getTop();
            	CreateTextViewInit(true , TextViewTop);
            	// When every label fit, the overflow controls are hidden, because the row already
            	// shows everything.
            	if(bIsShowMore == false){
            		TvBookCityBookSortSubListMore.setVisibility(View.GONE);
            		IvBookCityBookSortSubListMore.setVisibility(View.GONE);
            	}
            }
        });
        
        return mainView;
    }
	private void InitTextView(){
		tvbookcitybooksortlisthottab = (TextView)mainView.findViewById(R.id.btn_bookcitybooksortlisthottab);
		tvbookcitybooksortlistnewtab = (TextView)mainView.findViewById(R.id.btn_bookcitybooksortlistnewtab);
		tvbookcitybooksortlisthottab.setOnClickListener(new MyOnClickListener(0));
		tvbookcitybooksortlistnewtab.setOnClickListener(new MyOnClickListener(1));
		bookcityBookSortListtip = (TextView)mainView.findViewById(R.id.iv_bookcityBookSortListFragmenttip);
		// Titles longer than ten chars keep their first ten chars plus "...". A 12-char title
		// becomes 13 chars. The result is passed on to new instances and truncates to itself
		// again.
		if(StrSubTitle.length()>10){
			StrSubTitle = StrSubTitle.substring(0, 10) + "...";
		}
		bookcityBookSortListtip.setText(StrSubTitle + "->" + StrName);
		ivBack = (ImageView) mainView.findViewById(R.id.iv_bookcityBookSortListFragmentback);
		ivBack.setOnClickListener(listener);
		
		IvBookCityBookSortSubListMore = (ImageView)mainView.findViewById(R.id.Iv_BookCityBookSortSubListFragmentMore);
		IvBookCityBookSortSubListMore.setOnClickListener(listener);
		
		// Only the inner container of a separately inflated layout is kept. It still has that
		// layout as its parent, and the click handler detaches it before using it as popup
		// content.
		container = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.bookcitybooksortsublistallpop, null)
			    .findViewById(R.id.llybooksortsublistallcontainer);
	}
	private void InitViewPager(){
		mBookCityBookSortListPager = (ViewPager)mainView.findViewById(R.id.vbookcitybookSortListPager);
		fragmentsList = new ArrayList<Fragment>();
		
		// Both pages get the same level code and sort type; they differ only in the request header
		// (hot versus recent).
		mBookCityBookHotFragment = new BookCityBookSortSublistItemFragment(); 
        Bundle bundleHot = new Bundle();
        mBookCityBookHotFragment.addParams("type",0);    
       	bundleHot.putString("levelCode", StrlevelCode);
       	bundleHot.putString("sorttype", StrSotrType);
        bundleHot.putString("requestPage", "file:///android_asset/pages/booklist.html");
        bundleHot.putString("requestheader", "getHotBook.action");
        bundleHot.putString("log", "BookCityBookMonthRanking");
        mBookCityBookHotFragment.setArguments(bundleHot);
        
        mBookCityBookRecentFragment = new BookCityBookSortSublistItemFragment();
        Bundle bundleRecent = new Bundle(); 
        mBookCityBookRecentFragment.addParams("type",0);
        bundleRecent.putString("levelCode", StrlevelCode);
        bundleRecent.putString("sorttype", StrSotrType);
        bundleRecent.putString("requestPage", "file:///android_asset/pages/booklist.html");
        bundleRecent.putString("requestheader", "getRecentBook.action");
        bundleRecent.putString("log", "BookCityBookMonthRanking");
        mBookCityBookRecentFragment.setArguments(bundleRecent);
        
        fragmentsList.add(mBookCityBookHotFragment);
        fragmentsList.add(mBookCityBookRecentFragment);
        // Page 0 is hot and page 1 is recent, matching the indices given to MyOnClickListener and
        // handled in onPageSelected.
        mBookCityBookSortListPager.setAdapter(new ReaderFragmentPagerAdapter(getChildFragmentManager(),fragmentsList));
        mBookCityBookSortListPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	/**
	 * Called only from the layout listener, with hasFocus always true. The measured widths read
	 * here are valid because layout has already run.
	 */
	public void CreateTextViewInit(boolean hasFocus,int TextViewTop){
	    	if(hasFocus==true && isInitFirstTime == true){
	    		isInitFirstTime = false;
	    		TextView TvBookCityBookSortSubListMore = (TextView)mainView.findViewById(R.id.Tv_BookCityBookSortSubListFragmentMore);
	    		TextPaint paint = TvBookCityBookSortSubListMore.getPaint();   
	    		// Width of the "more" text plus 3px. Together with the icon width plus 13px, it
	    		// forms reservedWidth, the space kept free at the right end of the row.
	    		float TvBookCityBookSortSubListMoreLen = paint.measureText(TvBookCityBookSortSubListMore.getText().toString())+3;
	    		IvBookCityBookSortSubListMore = (ImageView)mainView.findViewById(R.id.Iv_BookCityBookSortSubListFragmentMore);
	    		IvBookCityBookSortSubListMore.setOnClickListener(listener);
	    		int IvBookCityBookSortSubListMoreLen = IvBookCityBookSortSubListMore.getMeasuredWidth()+13;
	    		int reservedWidth = (int)(IvBookCityBookSortSubListMoreLen + TvBookCityBookSortSubListMoreLen);
	    	    RelativeLayout rlySubList = (RelativeLayout)mainView.findViewById(R.id.rly_BookCityBookSortSubFragmentlist);
	    	    
	    	    Map<String,Object>allEntry = new HashMap<String,Object>();
	    	    allEntry.put("name", "全部");
	    	    // The "全部" label carries the first-level code, so tapping it opens the parent
	    	    // category's own list.
	    	    allEntry.put("levelCode", StrFirstlevelCode);
	    	    
	    	    BookCityBookSortSubListAll = new ArrayList<Map<String,Object>>();
	    	    BookCityBookSortSubListAll.add(allEntry);
	    	     
	    	    // toString() is called on each name and levelCode, so a map missing either key
	    	    // throws a NullPointerException.
	    	    for(int i=0;i<BookSortSubListData.size();i++){
	    	    	Map<String,Object>entry = new HashMap<String,Object>();
	    	    	entry.put("name", BookSortSubListData.get(i).get("name").toString());
	    	    	entry.put("levelCode", BookSortSubListData.get(i).get("levelCode").toString());
	    	    	BookCityBookSortSubListAll.add(entry);
	    	    }
	    	    
	    	    for(int i=0;i<BookCityBookSortSubListAll.size();i++){
	    	    	final TextView text = new TextView(getActivity());
	    	    	text.setTextSize(16);
	    	    	text.setTextColor(Color.parseColor("#FFFFFF"));
	    	    	String strName = BookCityBookSortSubListAll.get(i).get("name").toString();
	    	    	text.setText(strName);
	    	    	String strId = BookCityBookSortSubListAll.get(i).get("levelCode").toString();
	    	    	// The id is the parsed level code; a non-numeric code throws
	    	    	// NumberFormatException. The shared listener finds the tapped entry by
	    	    	// comparing ids with parsed codes.
	    	    	text.setId(Integer.parseInt(strId));
	    	    	TextPaint labelPaint = text.getPaint();   
	    	    	// Labels sit left to right with a 20px gap and stop at the first one that does
	    	    	// not fit. Example: ScreenW 1080, reservedWidth 200, labels 100 wide. Seven fit
	    	    	// (TextViewLength 840), and the eighth needs 960 > 880, so it breaks.
	    	    	if(ScreenW - reservedWidth < TextViewLength + labelPaint.measureText(text.getText().toString()) + 20){
	    	    		bIsShowMore = true;
	    	    		break;
	    	    	}else{ 
		    	    	// Labels are only added until the first miss, so label i is inserted at
		    	    	// child index i and getChildAt(i) below returns it.
		    	    	rlySubList.addView(text,i);
		    	    	ViewGroup.MarginLayoutParams marginLayoutParams =
		    	            (ViewGroup.MarginLayoutParams) text.getLayoutParams();
	    	    		// The first label starts at 20px, and each later one starts 20px past the
	    	    		// end of the previous label.
	    	    		marginLayoutParams.leftMargin = (int)(TextViewLength + 20);
	    	    		marginLayoutParams.topMargin = TextViewTop;
	    	    		text.setLayoutParams(marginLayoutParams);
	    	    		TextViewLength += labelPaint.measureText(text.getText().toString()) + 20;
		    	    	rlySubList.getChildAt(i).setOnClickListener(listener);
	    	    	}
	    	    }
	    }
	 }
	 /**
	  * Wraps every label into horizontal LinearLayout rows. Worked example: a 1000px container
	  * with 300px items leaves 690, then 380, then 70 remaining. The fourth item does not fit, so
	  * a new row starts and SubListTextLine becomes 1. That gives three items per row.
	  */
	 private void CreateSubListAll(boolean hasFocus) {
	    if (hasFocus == true && isInitAllTime == true)
	    {
	        isInitAllTime = false;
	        
	        LayoutInflater Inflater = getActivity().getLayoutInflater();
	        
	        // The width is based on ScreenW because the popup window is created ScreenW wide.
	        int containerWidth = ScreenW -container.getPaddingRight() - container.getPaddingLeft();
	        Paint paint = new Paint();

	        // item宽度
	        TextView textView = (TextView) Inflater.inflate(R.layout.item_textview, null);
	        // The padding is measured on a throwaway item from the same layout that addItemView
	        // inflates, so measured widths match the real items.
	        int itemPadding = textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
	        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT);
	        //设置右边有一定空隙
	        tvParams.setMargins(0, 0, 10, 0);
	        paint.setTextSize(textView.getTextSize());

	        LinearLayout layout = new LinearLayout(getActivity());
	        layout.setLayoutParams(new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT));
	        layout.setOrientation(LinearLayout.HORIZONTAL);
	        // The first row is attached at once; each later row is attached right after its first
	        // item is added.
	        container.addView(layout);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT);
	        // Rows after the first use these params, which add a 1px top margin.
	        params.setMargins(0, 1, 0, 0);
	        int remainWidth = containerWidth;

	        for (int i = 0; i < BookCityBookSortSubListAll.size(); i++)
	        {
	        	String text = BookCityBookSortSubListAll.get(i).get("name").toString();
	        	
	            float itemWidth = paint.measureText(text) + itemPadding;
	            if (remainWidth > itemWidth)
	            {
	            		addItemView(layout, Inflater, tvParams, text,i);
		            }
		            else
		            {
	            		SubListTextLine++;
	            	resetTextViewMarginsRight(layout);

		                layout = new LinearLayout(getActivity());
		                layout.setLayoutParams(params);
		                layout.setOrientation(LinearLayout.HORIZONTAL);
		                addItemView(layout, Inflater, tvParams, text,i);
		                container.addView(layout);
		                remainWidth = containerWidth;
		            }
	            // Rounds to the nearest pixel, then subtracts the 10px right margin set in
	            // tvParams.
	            remainWidth = (int) (remainWidth - itemWidth + 0.5f);
	            remainWidth -= 10;
	        }
	        // Trims the last row as well, since the loop only trims rows when it starts a new one.
	        resetTextViewMarginsRight(layout);
	    }
	}
	// 设置最后一个TextView的右边距为0，以充满屏幕
	 private void resetTextViewMarginsRight(ViewGroup viewGroup) {
	    // Assumes the group has at least one child; each row gets an item before it is trimmed.
	    // The params are replaced rather than edited because every item in a row shares the same
	    // tvParams object.
	    TextView tempTextView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
	    tempTextView.setLayoutParams(new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT,
	            LinearLayout.LayoutParams.WRAP_CONTENT));
	 }
	 /**
	  * i indexes BookCityBookSortSubListAll for the id, so popup items use the same id scheme as
	  * the row labels and the shared listener handles both.
	  */
	 private void addItemView(ViewGroup viewGroup, LayoutInflater Inflater, ViewGroup.LayoutParams tvParams ,String text,int i)
	 {
	 	String strId = BookCityBookSortSubListAll.get(i).get("levelCode").toString();
	    TextView tvItem = (TextView) Inflater.inflate(R.layout.item_textview, null);
	    tvItem.setText(text);
	    tvItem.setId(Integer.parseInt(strId));
	    viewGroup.addView(tvItem, tvParams);
	    tvItem.setOnClickListener(listener);
	 }
	 /**
	  * The listener dispatches on the tapped view's id: the back icon, the "more" icon, and
	  * otherwise any label whose id equals a parsed level code.
	  */
	 private View.OnClickListener  listener = new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        		if(v.getId() == R.id.iv_bookcityBookSortListFragmentback){
	        			getFragmentManager().popBackStack();
	                }else if(v.getId()==R.id.Iv_BookCityBookSortSubListFragmentMore){
	                	// The rows are built only on the first call; later taps reuse the filled
	                	// container.
	                	CreateSubListAll(true);
	                	// The row label for the first entry ("全部") is looked up in mainView, and
	                	// its height serves as the height of one popup row.
	                	int TextId = Integer.parseInt(BookCityBookSortSubListAll.get(0).get("levelCode").toString());
	                	TextView itemtextview = (TextView)mainView.findViewById(TextId);
	                	int itemtextviewHeight = itemtextview.getBottom() - itemtextview.getTop();
	                	LayoutInflater Inflater = getActivity().getLayoutInflater();
	                	TextView layoutitemtextview = (TextView) Inflater.inflate(R.layout.item_textview, null);
	            		int TextitemPadding = layoutitemtextview.getCompoundPaddingTop() + layoutitemtextview.getCompoundPaddingBottom();
	                	
	            		Inflater.inflate(R.layout.bookcitybooksortsublistallpop, null);
	            		int layoutPadding = 0;
	                	
	            		// Example: SubListTextLine 1 means two rows. With a 40px label and 10px
	            		// padding, the popup is 2*(40+10+0) = 100px tall.
	            		int PopHeight = (SubListTextLine + 1)*(itemtextviewHeight + TextitemPadding + layoutPadding);
	                	
	            		// A view that already has a parent cannot become popup content. That
	            		// parent is either the inflated layout or an earlier popup, so it is
	            		// emptied first.
	            		ViewGroup parent = (ViewGroup)container.getParent();
	                	if(parent != null){
	                    	parent.removeAllViews();
	                    }
	                	// A new popup window is created on every tap, wrapping the same container.
	                	popupWindowTop = new PopupWindow(container,ScreenW,PopHeight);
	                	// A background drawable is set so the popup can react to outside touches
	                	// and the back key on older platform versions.
	                	popupWindowTop.setBackgroundDrawable(new BitmapDrawable());
	                	
	                	popupWindowTop.setFocusable(true);
	                	popupWindowTop.setOutsideTouchable(true); 
	                	popupWindowTop.setTouchInterceptor(new View.OnTouchListener() {  
	                		  
	                      @Override  
	                      public boolean onTouch(View v, MotionEvent event) {  
	                      // 这里如果返回true的话，touch事件将被拦截   
	                      // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss   
	                          if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {  
	                             popupWindowTop.dismiss();  
	                             return true;
	                          }   
	                             return false;   
	                       }
	                   });
	                	
	                	RelativeLayout rly = (RelativeLayout)mainView.findViewById(R.id.rly_BookCityBookSortSubFragmentlist);
	                	int[] location = new int[2];
	                	rly.getLocationInWindow(location); //获取在当前窗口内的绝对坐标
	                	// Positioned at the window y of the label row, so the popup covers the row
	                	// from its top edge.
	                	popupWindowTop.showAtLocation(mainView, Gravity.TOP, 0, location[1]);// 设置popWindow弹出窗体的位置
	                }else{
			        	// The first entry whose parsed level code equals the tapped id wins; the
			        	// back and "more" ids are matched in earlier branches.
			        	for(int i = 0;i < BookCityBookSortSubListAll.size();i++){
			        		mBookCityBookSortListPager = (ViewPager)mainView.findViewById(R.id.vbookcitybookSortListPager);
			        		
			        		String strlevelCodeTmp = BookCityBookSortSubListAll.get(i).get("levelCode").toString();
		                	String strnameTmp = BookCityBookSortSubListAll.get(i).get("name").toString();
			        		if(v.getId() == Integer.parseInt(strlevelCodeTmp)){
			        	        if(popupWindowTop!=null && popupWindowTop.isShowing()){
			                 	    popupWindowTop.dismiss();
			                	}
			        		  	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			        		  	Fragment fragment = new BookCityBookSortListFragment();
			        		  	Bundle bundle = new Bundle(); 
			            		// The original sub-list is passed on, not the list with "全部", so
			            		// the new instance rebuilds the same labels.
			            		bundle.putSerializable("subListItem",(Serializable)BookSortSubListData);
			            		bundle.putString("levelCode", strlevelCodeTmp);
			            		bundle.putString("levelFirstCode", StrFirstlevelCode);
			            		bundle.putString("sorttype", StrSotrType);
			            		bundle.putString("name", strnameTmp);
			            		bundle.putString("SubTitle", StrSubTitle);
			            		fragment.setArguments(bundle);
			                    FragmentTransaction transaction = fragmentManager.beginTransaction();
			                    // With more than one back stack entry, the top one is popped
			                    // before the new list is added. Switching between sibling
			                    // categories then leaves the stack depth unchanged.
			                    if(fragmentManager.getBackStackEntryCount()>1){
			                    	fragmentManager.popBackStack();
			                    }
			                    transaction.add(R.id.content, fragment);
			                    transaction.addToBackStack("BookCityBookSortListFragment");
			                    transaction.commit();
			        			break;
			        		}
			        	}
	                }   
	            }
	 };

	/**
	 * Tab taps only move the pager; the tab highlight changes in onPageSelected.
	 */
	public class MyOnClickListener implements View.OnClickListener{
		private int index = 0;
		public MyOnClickListener(int i){
			index = i;
		}
		
		public void onClick(View v) {
			mBookCityBookSortListPager.setCurrentItem(index);
		}
	}
	 
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Runs for both swipes and tab taps, so the highlighted tab always follows the visible
		 * page; only positions 0 and 1 exist.
		 */
		public void onPageSelected(int position) {
			switch(position){
			case 0:{
				tvbookcitybooksortlisthottab.setBackgroundColor(Color.parseColor("#DCDCDC"));
				tvbookcitybooksortlistnewtab.setBackgroundColor(Color.parseColor("#EEEEE0"));
				}
				break;
			case 1:{
				tvbookcitybooksortlistnewtab.setBackgroundColor(Color.parseColor("#DCDCDC"));
				tvbookcitybooksortlisthottab.setBackgroundColor(Color.parseColor("#EEEEE0"));
				}
				break;
			default:
				break;
			}
		}

	}
}
