/*
 * Pairs a text string with a rectangle; the rectangle starts as an empty Rect, and SetRect
 * replaces it with the caller's object.
 */
package com.zalratec.bookread.bookreadtxt.txtviewshow;

import android.graphics.Rect;

public class TextViewContent {
	
	private String mstrText;
	private Rect mrect =null;
	
	public TextViewContent() {  
		if(mrect==null){
			mrect= new Rect();
		}
	}
	public void SetStrText(String strText){
		mstrText=strText;
	}
	public String GetStrText( ){
		return mstrText;
	}

	public void SetRect(Rect rect){
		this.mrect=rect;
	}
	public Rect GetRect( ){
		return mrect;
	}
}
