/*
 * Shows a fixed "about" screen as a fragment. It inflates the layout, fills one text view with
 * hard-coded multi-paragraph text, and pops the fragment back stack when the back image is tapped.
 */
package com.zalratec.personage.personageaccountset;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;

public class AboutUs extends Fragment{
	
	private View mainView = null;
	
	/**
	 * 布局加载
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
  
		mainView = inflater.inflate(R.layout.aboutus, null);
		// Setting even a null listener marks the root view clickable, so taps on empty parts of
		// this screen are consumed here instead of reaching the fragment it was added on top of.
		mainView.setOnClickListener(null);
		
		initLayout();			
		return (mainView);
	}
	
	/**
	 * 页面初始化
	 */
	private void initLayout(){	
		
		ImageView PersonageInfoSetBack = (ImageView) mainView.findViewById(R.id.iv_aboutusback);
		PersonageInfoSetBack.setOnClickListener(listener);
				
		// Each paragraph begins with a CRLF and four spaces, which starts it on a new line with an
		// indented first line.
		String strAboutContent = 
				"\r\n    书香阅读数字图书馆，隶属于书香阅读数字出版集团股份有限公司，是一个集数字资源建设，网络信息资源搜集与文献数据整合为主体的服务平台，为广大读者搭建一个较为完善的知识服务平台。" +
				"\r\n    书香阅读(www.shuxiang.example)是国内最大的正版数字内容提供商之一，已与国内300余家出版机构、2000余位知名作家和畅销书作者正式签约。截止2014年12月31日，公司拥有数字内容24.32万种，其中独家版权内容2.85万种。" +
				"\r\n    书香阅读数字图书馆背靠书香阅读集团强大的内容库，所提供的内容涉及文化教育、科普百科、绘本漫画、小学生读物等不同科领域，能充分满足不同读者的阅读需求。" +
				"\r\n    让任何人在任何时间、任何地点通过任何方式、获取任何想要阅读的内容，是我们努力的目标。";
		
		TextView aboutus = (TextView) mainView.findViewById(R.id.tv_aboutus);
		aboutus.setText(strAboutContent);
	}
	
	private View.OnClickListener listener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_aboutusback:
				// Popping the back stack reverses the add transaction that showed this fragment
				// and uncovers the screen beneath it.
				getFragmentManager().popBackStack();
				break;
			default:
				break;
			}
		}
	};
}
