/*
 * Shows one second-level category of self-published resources: the inherited list fragment loads
 * items for the levelCode held in its request params, and a strip of category labels lets the user
 * switch category. onCreateView reads the arguments, then calls initView and initlayout. Once
 * layout has run, CreateTextViewInit fills the strip with "全部" plus the sibling categories until
 * the width beside the "more" control runs out. Tapping "more" builds, once, a wrapped grid of all
 * labels in a popup through CreateSubListAll. Each label's view id is its parsed levelCode, which
 * the shared click listener matches against BookCityBookSortSubListAll to switch category.
 */
package com.zalratec.bookcity.bookcityselfres.bookcityselfressort;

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

import com.zalratec.bookcity.bookcityselfres.bookcityselfresdetails.BookCitySelfResDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 电子书城 自出版资料  电子书列表
 */


public class BookCitySelfResSortSublistItemFragment extends DocumentReadDataListFragment {

	
	/**
	 * Guards CreateSubListAll so the popup grid is filled only once, however often "more" is
	 * tapped.
	 */
	private boolean isInitAllTime=true;	
	/**
	 * Guards CreateTextViewInit so the strip is built once, although the layout listener fires on
	 * every layout pass.
	 */
	private boolean isInitFirstTime=true;	
	
	private ImageView IvBookCityBookSortSubListMore=null;	
	private PopupWindow popupWindowTop=null;
	

	
	/**
	 * "全部" followed by every child category, holding name and levelCode. It is built in
	 * CreateTextViewInit and read by the popup and the click handler, so it stays null until the
	 * first layout pass.
	 */
	private List<Map<String, Object>> BookCityBookSortSubListAll = null;	
	/**
	 * Root of the popup content, taken from a separately inflated layout; CreateSubListAll adds
	 * the label rows to it.
	 */
	private ViewGroup container=null;
	
	private int SubListTextLine=0;			//自动换行行数
	
	private int ScreenW=0;
	private String StrlevelCode="";			//二级父类分类ID
	private String StrFirstlevelCode="";	//一级父类分类ID
	private String StrName="";				//当前二级分类，分类名称
	private String StrSubTitle="";			//当前一级分类，分类名称
	private TextView bookcitySelfResSortListtip=null;
	private List<Map<String, Object>> BookSortSubListData = new ArrayList<Map<String, Object>>();
	private boolean bIsShowMore=false;		//是否显示更多
	private float TextViewLength=0;			//判断textview宽度是否占满屏幕宽度
	
	private TextView TvBookCityBookSortSubListMore=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Arguments are read before initView runs, because the levelCode put into params here
		// decides which list is requested.
		BookSortSubListData=(List<Map<String, Object>>) this.getArguments().get("MediaSortChildListDataItem");
		StrlevelCode=(String) this.getArguments().get("levelCode");
		StrFirstlevelCode=(String) this.getArguments().get("levelFirstCode");
		StrName=(String) this.getArguments().get("name");
		StrSubTitle=(String) this.getArguments().get("SubTitle");
		
		params.put("levelCode", StrlevelCode);
		addParams("type",0);
		strrequestPage = "file:///android_asset/pages/selfreslist.html";	
	    strrequestheader="querySelfResource.action";
	    strlog="BookCitySelfResSortSublistItemFragment";		
	    strsubitemkey="source";
		mainView=inflater.inflate(R.layout.bookcityselfressortlistfragment, null);
		fragmentManager = this.getActivity().getSupportFragmentManager();
		initView();
		initlayout();
		// The strip's labels are placed at the vertical position of the "more" text, which is only
		// known after layout, so building waits for a global layout callback.
		ViewTreeObserver vto = TvBookCityBookSortSubListMore.getViewTreeObserver();   
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {   
			@Override     
			public void onGlobalLayout() { 
				int TextViewTop=TvBookCityBookSortSubListMore.getTop();		
				CreateTextViewInit(TextViewTop);											//添加二级分类数据
				// bIsShowMore is set only when some label did not fit, so on later layout passes
				// this check keeps "more" hidden.
				if(bIsShowMore==false){ 
					TvBookCityBookSortSubListMore.setVisibility(View.GONE);
					IvBookCityBookSortSubListMore.setVisibility(View.GONE);	
				}

			}   
		});
		return mainView;
	}
	
	
	private void initlayout(){

		LayoutInflater Inflater=getActivity().getLayoutInflater();	
		View postPopupView=Inflater.inflate(R.layout.bookcitybooksortsublistallpop, null);	
		container=(ViewGroup)postPopupView.findViewById(R.id.llybooksortsublistallcontainer);
		
	    DisplayMetrics dm=new DisplayMetrics();
	    this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    ScreenW=dm.widthPixels;
		bookcitySelfResSortListtip=(TextView)mainView.findViewById(R.id.iv_bookcitySelfResSortListFragmenttip);
		// StrSubTitle must be non-null here. A 12-character subtitle keeps its first 10 characters
		// plus "...".
		if(StrSubTitle.length()>10){
			StrSubTitle=new StringBuilder().append(StrSubTitle.substring(0,10)).append("...").toString(); 
		}
		bookcitySelfResSortListtip.setText(new StringBuilder().append(StrSubTitle).append("->").append(StrName).toString()); 	
		TvBookCityBookSortSubListMore=(TextView)mainView.findViewById(R.id.Tv_BookCitySelfResSortSubListFragmentMore);
		ImageView iv_bookcitySelfResSortListFragmentback=(ImageView)mainView.findViewById(R.id.iv_bookcitySelfResSortListFragmentback);
		iv_bookcitySelfResSortListFragmentback.setOnClickListener(listener);
	}	
	
	
	@Override
	public void PageItemGoto(String strresourceid){
		
		// The details fragment is added over R.id.content rather than replacing it, so this list
		// stays underneath and comes back when the back stack pops.
		Fragment fragment = new BookCitySelfResDetails();		
		Bundle bundle = new Bundle();
		bundle.putString("selfresId", strresourceid);	
		fragment.setArguments(bundle);		
		transaction = fragmentManager.beginTransaction();			
		transaction.add(R.id.content, fragment);								
		transaction.addToBackStack("BookCitySelfResDetails");	
		transaction.commit();
	}
	
	private View.OnClickListener listener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.iv_bookcitySelfResSortListFragmentback){
				getFragmentManager().popBackStack();
			}						
			else if (v.getId()==R.id.Iv_BookCitySelfResSortSubListFragmentMore){		//更多分类按钮	
				
				CreateSubListAll(true);
				// Item 0 is the "全部" label, the first label placed in the strip, so its measured
				// height stands for one grid row.
				int TextId=Integer.parseInt(BookCityBookSortSubListAll.get(0).get("levelCode").toString());
				TextView itemtextview=(TextView)mainView.findViewById(TextId);				
				int itemtextviewHeight=itemtextview.getBottom()-itemtextview.getTop();					//一个item高度
				
				LayoutInflater Inflater=getActivity().getLayoutInflater();	
				TextView layoutitemtextview=(TextView)Inflater.inflate(R.layout.item_textview, null);
				int TextitemPadding=layoutitemtextview.getCompoundPaddingTop()+layoutitemtextview.getCompoundPaddingBottom();
				Inflater.inflate(R.layout.bookcitybooksortsublistallpop, null);
				int layoutPadding=0;
				// SubListTextLine counts row breaks, so rows = SubListTextLine+1; for example 2
				// breaks, an item height of 50 and padding of 10 give 3*60 = 180 pixels.
				int PopHeight=(SubListTextLine+1)*(itemtextviewHeight+TextitemPadding+layoutPadding);
			
				
				// 创建一个PopuWidow对象
				ViewGroup parent=(ViewGroup) container.getParent(); 
				// container is detached from its previous host before being given to a new
				// PopupWindow, since a view can belong to only one parent.
				if(parent!=null){
					parent.removeAllViews();
				}
				popupWindowTop = new PopupWindow(container,ScreenW,PopHeight);			
				// 使其聚集
				popupWindowTop.setBackgroundDrawable(new BitmapDrawable());
				popupWindowTop.setFocusable(true);
				popupWindowTop.setOutsideTouchable(true);
				// 设置允许在外点击消失

				// 点其他地方使其消失
				popupWindowTop.setTouchInterceptor(new View.OnTouchListener() {
						@Override		
						public boolean onTouch(View v, MotionEvent event) {
							boolean isExit=false;
							// Only touches outside the popup dismiss it and are consumed;
							// returning false for every other event lets the labels inside still
							// receive clicks.
							if(event.getAction()==MotionEvent.ACTION_OUTSIDE)
							{
								popupWindowTop.dismiss();
								isExit=true;
							}
							return isExit;
						}
				});	
				RelativeLayout rly=(RelativeLayout)mainView.findViewById(R.id.rly_BookCitySelfResSortSubFragmentlist);
				int[] location = new int[2];
				rly.getLocationInWindow(location);		
				// The popup's top is placed at the strip's y position in the window, so it covers
				// the strip and drops down from there.
				popupWindowTop.showAtLocation(mainView, Gravity.TOP, 0, location[1]); // 显示位置
				
				
				
			}else{	
				
				// Any other clicked view is a category label; its id is matched to an entry by
				// levelCode. When two entries share a code, the first match wins, and an id that
				// matches nothing does nothing.
				for(int i=0;i<BookCityBookSortSubListAll.size();i++){					
					String strlevelCodeTmp=BookCityBookSortSubListAll.get(i).get("levelCode").toString();	
					String strClickName=BookCityBookSortSubListAll.get(i).get("name").toString();							

					if (v.getId()==Integer.parseInt(strlevelCodeTmp)){
						//根据点击的字体查询ID,跳到指定分类
						if (popupWindowTop != null&& popupWindowTop.isShowing()) {
							popupWindowTop.dismiss();
						}
						// StrlevelCode and the request's levelCode are updated before initView runs again.
						StrlevelCode=strlevelCodeTmp;
						params.put("levelCode", StrlevelCode);
						initView();
						
						bookcitySelfResSortListtip.setText( new StringBuilder().append(StrSubTitle).append("->").append(strClickName).toString());
						break;
					}				
				}	
			}
		}
	};

	
	public void CreateTextViewInit(int TextViewTop){
		
		if(isInitFirstTime==true){
			isInitFirstTime=false;
			//判断底部图标是否显示
			TextPaint paint =TvBookCityBookSortSubListMore.getPaint();
			// The width reserved for the "more" text and icon is its measured text width plus 3
			// pixels, plus the icon's measured width plus 13.
			float TvBookCityBookSortSubListMoreLen=paint.measureText(TvBookCityBookSortSubListMore.getText().toString())+3;
			//更多。。。图片
			IvBookCityBookSortSubListMore=(ImageView)mainView.findViewById(R.id.Iv_BookCitySelfResSortSubListFragmentMore);	
			IvBookCityBookSortSubListMore.setOnClickListener(listener);
			int IvBookCityBookSortSubListMoreLen=IvBookCityBookSortSubListMore.getMeasuredWidth()+13;
						
			int reservedWidth=(int)(IvBookCityBookSortSubListMoreLen+TvBookCityBookSortSubListMoreLen);				//底部“更多”文字和图标占用的宽度
			
			RelativeLayout rlySubList=(RelativeLayout)mainView.findViewById(R.id.rly_BookCitySelfResSortSubFragmentlist);
			//固定的“全部”分类
			Map<String, Object> allEntry = new HashMap<String, Object>();	
			allEntry.put("name","全部");
			allEntry.put("levelCode",StrFirstlevelCode);
			BookCityBookSortSubListAll=new ArrayList<Map<String, Object>>();
			BookCityBookSortSubListAll.add(allEntry);

			for(int i=0;i<BookSortSubListData.size();i++){
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("name",BookSortSubListData.get(i).get("name").toString());
				entry.put("levelCode",BookSortSubListData.get(i).get("levelCode").toString());
				BookCityBookSortSubListAll.add(entry);
			}
			for(int i=0;i<BookCityBookSortSubListAll.size();i++){
				TextView text = new TextView(mainView.getContext());
				text.setTextSize(16);
				text.setTextColor(Color.parseColor("#FFFFFF"));

				////设置TEXTVIEW内容
				String strName=BookCityBookSortSubListAll.get(i).get("name").toString();
				////以levelCode作为TEXTVIEW的ID
				text.setText(strName); 
				String strId=BookCityBookSortSubListAll.get(i).get("levelCode").toString();
				// levelCode must be an integer string, because it becomes the view id that the
				// click listener uses to find the entry again.
				text.setId(Integer.parseInt(strId));
				
				TextPaint labelPaint =text.getPaint();															
				// The item must fit in the screen width minus the width of "more". Example:
				// ScreenW 1080, reservedWidth 200, 700 used, a 150 word: 700+150+20=870 < 880, so it
				// fits. At the first item that does not fit, the loop stops and "more" is shown.
				if((ScreenW-reservedWidth)<(TextViewLength+labelPaint.measureText(text.getText().toString())+20)){ 					// 长度+20保证前面TextView之间20的间隔
					bIsShowMore=true;
					break;
				}else{
					// Adding at index i and reading getChildAt(i) works because the earlier labels
					// fill indices 0..i-1. Each label sits 20 pixels after the previous one: a
					// 100-wide first label gets leftMargin 20, and the next gets 140.
					rlySubList.addView(text,i);
					ViewGroup.MarginLayoutParams marginLayoutParams=(ViewGroup.MarginLayoutParams)text.getLayoutParams();
					marginLayoutParams.leftMargin=(int)(TextViewLength+20);
					marginLayoutParams.topMargin=TextViewTop;
					text.setLayoutParams(marginLayoutParams);
					TextViewLength=TextViewLength+labelPaint.measureText(text.getText().toString())+20;			//累计加上自己文字的长度
					rlySubList.getChildAt(i).setOnClickListener(listener); 
				}				
			}			
				
		}		
	}
	
	
	private void CreateSubListAll(boolean hasFocus){
		if(hasFocus==true&&isInitAllTime==true){
			isInitAllTime=false;

			LayoutInflater Inflater=getActivity().getLayoutInflater();
			// This lays the labels out like wrapped text, one horizontal LinearLayout per row,
			// breaking whenever the next label is no narrower than the width still left on the
			// row.
			int containerWidth = ScreenW - container.getPaddingRight()-container.getPaddingLeft();
			int remainWidth = containerWidth;
			Paint paint=new Paint();			
			TextView textView=(TextView) Inflater.inflate(R.layout.item_textview, null);
			// A label's width is its text measured with the item layout's text size, plus its left
			// and right compound padding.
			int itemPadding=textView.getCompoundPaddingLeft()+textView.getCompoundPaddingRight();
			
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);							
			tvParams.setMargins(0, 0, 10, 0);
			paint.setTextSize(textView.getTextSize());			
			
			ViewGroup viewGroup=new LinearLayout(getActivity());
			LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			viewGroup.setLayoutParams(layoutParams);
			((LinearLayout) viewGroup).setOrientation(LinearLayout.HORIZONTAL);
			container.addView(viewGroup);

			layoutParams=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only rows after the first use these params, which carry a 1-pixel top gap.
			layoutParams.setMargins(0, 1, 0, 0);
			
			for(int i=0;i<BookCityBookSortSubListAll.size();i++){
				
				String text=BookCityBookSortSubListAll.get(i).get("name").toString();
				float itemWidth = paint.measureText(text) + itemPadding;
				if (remainWidth > itemWidth) {
					addItemView(viewGroup, Inflater, tvParams, text,i);
				} else {
					SubListTextLine=SubListTextLine+1;
					resetTextViewMarginsRight(viewGroup);

					viewGroup = new LinearLayout(getActivity());
					viewGroup.setLayoutParams(layoutParams);
					((LinearLayout) viewGroup).setOrientation(LinearLayout.HORIZONTAL);
					addItemView(viewGroup, Inflater, tvParams, text,i);
					container.addView(viewGroup);
					remainWidth = containerWidth;
				}

				// Each label uses its rounded width plus its 10-pixel right margin. With a width
				// of 1000 and labels of 300, the remaining width goes 690, 390, 80, and the fourth
				// label starts a new row.
				remainWidth =(int)(remainWidth - itemWidth+0.5f)-10;
			}
			resetTextViewMarginsRight(viewGroup);
		}		
	}


	/**
	 * Replaces the row's last label params with plain wrap_content, dropping its 10-pixel right
	 * margin so the row's edge is not padded.
	 */
	private void resetTextViewMarginsRight(ViewGroup viewGroup) {
		TextView tempTextView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount()-1);
		tempTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}


	/**
	 * Popup labels get the same levelCode ids as the strip labels, so one click listener handles
	 * both.
	 */
	private void addItemView(final ViewGroup viewGroup, LayoutInflater Inflater, android.view.ViewGroup.LayoutParams tvParams, String text,int index) {
		String strId=BookCityBookSortSubListAll.get(index).get("levelCode").toString();
		TextView tvItem=(TextView) Inflater.inflate(R.layout.item_textview, null);
		tvItem.setText(text);
		tvItem.setId(Integer.parseInt(strId));
		viewGroup.addView(tvItem, tvParams);
		tvItem.setOnClickListener(listener);
	}	
}
