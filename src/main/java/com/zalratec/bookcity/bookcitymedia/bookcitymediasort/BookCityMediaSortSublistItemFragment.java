/*
 * Shows the book list for one sub-category and lets the user switch between its sibling
 * sub-categories. The category data comes from the fragment arguments, and the query params
 * ("levelCode", type 2) are set before the inherited initView loads the list. After layout, a
 * single row of sub-category labels is built. If a label does not fit, the "全部" text and arrow
 * stay visible, and the arrow opens a full-width popup that wraps every label into rows. One
 * shared click listener serves the back button, the arrow and every label; each label's view id is
 * its numeric levelCode.
 */
package com.zalratec.bookcity.bookcitymedia.bookcitymediasort;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.zalratec.bookcity.bookcitymedia.bookcitymediadetails.BookCityMediaDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 public class BookCityMediaSortSublistItemFragment extends DocumentReadDataListFragment {

	/**
	 * Guards CreateSubListAll so the popup rows are built into container only once, even if the
	 * arrow is tapped repeatedly.
	 */
	private boolean isInitAllTime = true;//用于全部书列表的标志，只初始化一次
	/**
	 * Guards CreateTextViewInit, whose global-layout caller fires on every layout pass.
	 */
	private boolean isInitFirstTime = true;//用于初始化子分类的标志，在有可能大于一行情况下，只初始化一次

	private ImageView IvBookCityBookSortSubListMore = null;//更多按钮

	private PopupWindow popupWindowTop = null;
	/**
	 * Built in CreateTextViewInit: entry 0 is "全部" with the first-level code, followed by each
	 * child's name and levelCode; the listener and both layout methods index into it.
	 */
	private List<Map<String, Object>> BookCityBookSortSubListAll = null;//显示在全部右侧拉出的列表数据源
	
	private ViewGroup container = null;
	
	/**
	 * Counts row wraps in the popup, so the popup has SubListTextLine + 1 rows.
	 */
	private int SubListTextLine = 0;
	/**
	 * Screen width in pixels, set in initlayout; used as the popup width and as the width budget
	 * for both label layouts.
	 */
	private int ScreenW = 0;
	
	private String StrlevelCode = "";
	private String StrFirstlevelCode = "";
	private String StrName = "";
	private String StrSubTitle = "";
	
	private TextView bookcityMediaSortListtip = null;
	private List<Map<String, Object>> BookSortSubListData = new ArrayList<Map<String, Object>>();//分类子栏目数据源
	
	private boolean bIsShowMore = false;//是否出现<全部>按钮
	
	/**
	 * Running x offset in pixels of the next inline label; each placed label adds its text width
	 * plus a 20 px gap.
	 */
	private float TextViewLength = 0.0f;//用于判定是否需要出现<全部>
	
	private TextView TvBookCityBookSortSubListMore = null;//全部
	
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
    	public void onClick(View v){
			// Back pops this fragment off the back stack, returning to the previous screen.
			if (v.getId() == R.id.iv_bookcityMediaSortListFragmentback) {
				getFragmentManager().popBackStack(); 
			} else if (v.getId() == R.id.Iv_BookCityMediaSortSubListFragmentMore) {
				//分类右部的三角坐标
				CreateSubListAll(true);
				
				//Top位置
		        int TextId = Integer.parseInt(BookCityBookSortSubListAll.get(0).get("levelCode").toString());
		        // The first label's height, found through its id (entry 0's levelCode), serves as
		        // the row height for the popup.
		        TextView itemtextview = (TextView)mainView.findViewById(TextId);
				int itemtextviewHeight = itemtextview.getBottom() - itemtextview.getTop();
				//Top位置
				//边距，margin
				LayoutInflater Inflater =getActivity().getLayoutInflater();
				TextView layoutitemtextview = (TextView)Inflater.inflate(R.layout.item_textview, null);
				int TextitemPadding = layoutitemtextview.getCompoundPaddingTop() + layoutitemtextview.getCompoundPaddingBottom();
				//边距
				//父边距
				Inflater.inflate(R.layout.bookcitybooksortsublistallpop, null);
				int layoutPadding = 0;
				
				// Example: two wraps, a 40 px label and 10 px of padding give 3 * 50 = 150 px.
				int PopHeight = (SubListTextLine + 1) * (itemtextviewHeight + TextitemPadding + layoutPadding);
				
				// container already has a parent (the inflated popup layout, or an earlier popup),
				// and Android refuses to add a view that has a parent, so it is detached first.
				ViewGroup parent = (ViewGroup) container.getParent();
				if (parent != null) {
					parent.removeAllViews();
				}
				
				// The popup is always rebuilt around the same container, whose rows were filled
				// only once by CreateSubListAll.
				popupWindowTop = new PopupWindow(container, ScreenW, PopHeight);
				
				// A background is set so the popup receives touch events outside its bounds.
				popupWindowTop.setBackgroundDrawable(new BitmapDrawable());
				popupWindowTop.setFocusable(true);
				popupWindowTop.setOutsideTouchable(true);
				
				popupWindowTop.setTouchInterceptor(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						// An outside touch dismisses the popup and consumes the event.
						if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
							popupWindowTop.dismiss();
							return true;
						}
						return false;
					}
				});
				
				RelativeLayout rly = (RelativeLayout)mainView.findViewById(R.id.rly_BookCityMediaSortSubFragmentlist);
				int[] location = new int[2];
				rly.getLocationInWindow(location);
				
				// The popup's top edge is placed at the label strip's window y coordinate, so it
				// covers the strip from there down.
				popupWindowTop.showAtLocation(mainView, Gravity.TOP, 0, location[1]);
			} else {
				// Label clicks are identified by matching the view id against each entry's
				// levelCode; the first match wins. Entry 0, "全部", reloads the first-level code.
				for (int i = 0; i < BookCityBookSortSubListAll.size(); i++) {
					String strlevelCodeTmp = BookCityBookSortSubListAll.get(i).get("levelCode").toString();
					String strClickName = BookCityBookSortSubListAll.get(i).get("name").toString();
					if(v.getId() == Integer.parseInt(strlevelCodeTmp)) {
						
						if (popupWindowTop != null 
								&& popupWindowTop.isShowing()) {
							popupWindowTop.dismiss();
						}
						
						StrlevelCode = strlevelCodeTmp;
						
						// The new levelCode replaces the old one in the shared params before
						// initView reloads the list.
						params.put("levelCode", StrlevelCode);
						addParams("type", 2);
						
						initView();
						
						bookcityMediaSortListtip.setText(StrSubTitle + "->" + strClickName);
						
						break;
					}
				}
			}
        }
    };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The child list and codes must be present in the arguments; levelCode values are later
		// parsed as ints for view ids.
		BookSortSubListData = (List<Map<String, Object>>)getArguments().get("MediaSortChildListDataItem");
		StrlevelCode = (String)getArguments().get("levelCode");
		StrFirstlevelCode = (String)getArguments().get("levelFirstCode");
		StrName = (String)getArguments().get("name");
		StrSubTitle = (String)getArguments().get("SubTitle");
		
        params.put("levelCode", StrlevelCode);
		addParams("type", 2);
        
        strrequestPage = "file:///android_asset/pages/booklist.html";
        strrequestheader = "queryMedia.action";
        strlog = "BookCityMediaSortSublistItemFragment";
        strsubitemkey = "source";
        
    	// The view is inflated without a parent, so it takes no layout params from the container.
    	mainView = inflater.inflate(R.layout.bookcitymediasortlistfragment, null);
    	
        this.fragmentManager = this.getActivity().getSupportFragmentManager();
        
        initView();

        // Must run before the observer below, because it assigns TvBookCityBookSortSubListMore.
        initlayout();
        
        ViewTreeObserver vto = TvBookCityBookSortSubListMore.getViewTreeObserver();
    	// The listener is never removed, so it runs on every layout pass; the label build happens
    	// once, while the hide step repeats whenever no label was left out.
    	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				
				int TextViewTop = TvBookCityBookSortSubListMore.getTop();
				
				CreateTextViewInit(true, TextViewTop);
				
				if (!bIsShowMore) {
					TvBookCityBookSortSubListMore.setVisibility(View.GONE);
					IvBookCityBookSortSubListMore.setVisibility(View.GONE);
				}
			}
		});
    	
        return mainView;
	}
	
	private void initlayout() {
		
		LayoutInflater Inflater = getActivity().getLayoutInflater();           
        // The popup layout is inflated once here; only its inner container is kept and reused for
        // every popup.
        View layout = Inflater.inflate(R.layout.bookcitybooksortsublistallpop, null);
		container = (ViewGroup)layout.findViewById(R.id.llybooksortsublistallcontainer);
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		ScreenW = dm.widthPixels;
		
		bookcityMediaSortListtip = (TextView)mainView.findViewById(R.id.iv_bookcityMediaSortListFragmenttip);
		
		// Titles over 10 characters keep their first 10 characters plus "...". For example, a
		// 12-character title becomes 10 + "...".
		if (StrSubTitle.length() > 10) {
			StrSubTitle = StrSubTitle.substring(0, 10) + "...";
		}
		
		bookcityMediaSortListtip.setText(StrSubTitle + "->" +StrName);
		
		TvBookCityBookSortSubListMore = (TextView)mainView.findViewById(R.id.Tv_BookCityMediaSortSubListFragmentMore);
		
		//返回按钮响应
        ImageView iv_bookcityMediaSortListFragmentback = (ImageView)mainView.findViewById(R.id.iv_bookcityMediaSortListFragmentback);
        iv_bookcityMediaSortListFragmentback.setOnClickListener(listener);
        //返回按钮响应
        
	}

	@Override
	public void PageItemGoto(final String strresourceid) {
		
		// The details fragment is added over this one rather than replacing it, and the back-stack
		// entry lets back return here.
		Fragment fragment = new BookCityMediaDetails();
		Bundle bundle = new Bundle();
		bundle.putString("mediaId", strresourceid);
		fragment.setArguments(bundle);
		transaction = fragmentManager.beginTransaction();

		transaction.add(R.id.content, fragment);
		transaction.addToBackStack("BookCityMediaDetails");
		transaction.commit();
	}
	
	public void CreateTextViewInit(final boolean hasFocus, int TextViewTop) {
		
		if (hasFocus && isInitFirstTime) {
			
			isInitFirstTime = false;
			
			// Runs inside the layout callback because the arrow's getMeasuredWidth is only
			// meaningful after measurement.
			TextPaint paint = TvBookCityBookSortSubListMore.getPaint();
			float TvBookCityBookSortSubListMoreLen = 
					paint.measureText(TvBookCityBookSortSubListMore.getText().toString()) + 3;
			
			//更多按钮
			IvBookCityBookSortSubListMore = (ImageView)mainView.findViewById(R.id.Iv_BookCityMediaSortSubListFragmentMore);
    		IvBookCityBookSortSubListMore.setOnClickListener(listener);
    		//更多按钮
    		
    		int IvBookCityBookSortSubListMoreLen = IvBookCityBookSortSubListMore.getMeasuredWidth() + 13;
    		
    		// The reserved width is the "全部" text width plus the arrow width, each with extra
    		// pixels; labels may only use what remains of the screen.
    		int reservedWidth = (int) (IvBookCityBookSortSubListMoreLen + TvBookCityBookSortSubListMoreLen);
    		
			final RelativeLayout rlySubList = (RelativeLayout)mainView.findViewById(R.id.rly_BookCityMediaSortSubFragmentlist);
			
	        Map<String, Object> entry = new HashMap<String, Object>();
	        
			entry.put("name", "全部");
			entry.put("levelCode", StrFirstlevelCode);
			
			// Entry 0 is "全部"; children follow in argument order, and both the strip and the popup
			// use these indexes.
			BookCityBookSortSubListAll = new ArrayList<Map<String, Object>>();
			BookCityBookSortSubListAll.add(entry);
			
			for (int i = 0; i < BookSortSubListData.size(); i++) {
				
				entry = new HashMap<String, Object>();
				
				entry.put("name", BookSortSubListData.get(i).get("name").toString());
				entry.put("levelCode", BookSortSubListData.get(i).get("levelCode").toString());
				
				BookCityBookSortSubListAll.add(entry);
			}
			
    		for (int i = 0; i < BookCityBookSortSubListAll.size(); i++) {
    			TextView text = new TextView(getActivity());
    			text.setTextSize(16);
    			text.setTextColor(Color.parseColor("#FFFFFF"));
				String strName = BookCityBookSortSubListAll.get(i).get("name").toString();
        		text.setText(strName);
        		String strId = BookCityBookSortSubListAll.get(i).get("levelCode").toString();
        		// The numeric levelCode becomes the view id; a non-numeric code throws
        		// NumberFormatException.
        		text.setId(Integer.parseInt(strId));
        		
        		TextPaint labelPaint = text.getPaint();
        		// Example: ScreenW 1080 and reserved 200 leave 880. With TextViewLength 700 and a
        		// 120 px label, 700 + 120 + 20 = 840 fits. The label gets a left margin of 720,
        		// and TextViewLength becomes 840.
        		if (ScreenW - reservedWidth < (TextViewLength + labelPaint.measureText(text.getText().toString())) + 20) {
        			bIsShowMore = true;
        			
        			// The first label that does not fit stops the loop, so it and every later
        			// label are left out of the strip.
        			return;
        		}
        		
        		rlySubList.addView(text, i);
        		
        		// The RelativeLayout assigns these params on addView, so they can be cast to
        		// margin params here.
        		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)text.getLayoutParams();
        		//MarginLayoutParams.leftMargin=px;字设置的是像素
        		marginLayoutParams.leftMargin=(int)(TextViewLength + 20);
        		marginLayoutParams.topMargin= TextViewTop;
        		text.setLayoutParams(marginLayoutParams);///确认生效
        		
        		TextViewLength = TextViewLength + labelPaint.measureText(text.getText().toString()) + 20;
        		// The label was inserted at index i, so child i is that same label.
        		rlySubList.getChildAt(i).setOnClickListener(listener);
    		}
		}
	}
	
	private void CreateSubListAll(final boolean hasFocus) {
		
		if (hasFocus && isInitAllTime) {
			
			isInitAllTime = false;
			
			LayoutInflater Inflater = getActivity().getLayoutInflater();
			
			// Rows may use the screen width minus the container's horizontal padding.
			int containerWidth = ScreenW - container.getPaddingRight() - container.getPaddingLeft();

			//使用Paint的measureText()方法计算所需的宽度
			Paint paint = new Paint();
	
			//计算模板用
			TextView textView = (TextView) Inflater.inflate(R.layout.item_textview, null);
			
			//计算边部Padding
			int itemPadding = textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
			
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// This 10 px right margin is the same 10 that is subtracted from remainWidth after
			// each item.
			tvParams.setMargins(0, 0, 10, 0);
			
			//设置字体
			paint.setTextSize(textView.getTextSize());
			
			//第1行的linearlayout
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.HORIZONTAL);
			container.addView(layout);
	
			int remainWidth = containerWidth;
			
			for (int i = 0; i < BookCityBookSortSubListAll.size(); i++) {
				
				String text = BookCityBookSortSubListAll.get(i).get("name").toString();
				
				float itemWidth = paint.measureText(text) + itemPadding;
				
				// Strictly greater than is required, so an item that exactly fills the remaining
				// width starts a new row.
				if (remainWidth > itemWidth) {
					//将1~N个textview放到第1个linearlayout里
					//添加TextView-start
					addItemView(layout, Inflater, tvParams, text, i);
					//添加TextView-end
				} else {
					//写满一行文字进行换行操作
					SubListTextLine++;
					
					//将最后1个textview的右边距设置为0
					resetTextViewMarginsRight(layout);
					//初始化最后1个linearlayout
					
					layout = new LinearLayout(getActivity());
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 1, 0, 0);
					
					layout.setLayoutParams(params);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					
					//将第1个textview添加到第1个linearlayout
					
					//添加TextView-start
					addItemView(layout, Inflater, tvParams, text, i);
					//添加TextView-end

					//linearlayout添加到垂直方向的linearlayout
					container.addView(layout);
					
					// After the reset, the line below still deducts the item just placed on the
					// new row.
					remainWidth = containerWidth;
				}
				// Example: 1000 px remaining and a 180.3 px item give (int)(819.7 + 0.5) = 820,
				// minus the 10 px margin = 810.
				remainWidth = (int) (remainWidth - itemWidth + 0.5f) - 10;
			}
			// Clears the trailing margin on the last row as well; the wrap branch only handles
			// rows it closes.
			resetTextViewMarginsRight(layout);
		}
	}
	
	private void resetTextViewMarginsRight(ViewGroup viewGroup) {
		// The last child is assumed to be a TextView; every row holds at least one item, because a
		// new row is only created along with its first item.
		TextView tempTextView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
		// New WRAP_CONTENT params carry no margins, which removes the 10 px right gap after the
		// row's last item.
		tempTextView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private void addItemView(ViewGroup viewGroup, LayoutInflater Inflater, 
			ViewGroup.LayoutParams tvParams, String text, int index) {
		
		String strId = BookCityBookSortSubListAll.get(index).get("levelCode").toString();
		
	    // Inflating from item_textview gives the same padding and text size that CreateSubListAll
	    // measured with.
	    final TextView tvItem = (TextView) Inflater.inflate(R.layout.item_textview, null);
	    tvItem.setText(text);
	    tvItem.setId(Integer.parseInt(strId));
	    
	    viewGroup.addView(tvItem, tvParams);
	    // Popup items share the listener, so tapping one dismisses the popup and reloads by its
	    // levelCode id.
	    tvItem.setOnClickListener(listener);
	}
}
