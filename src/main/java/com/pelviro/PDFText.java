/*
 * Holds one piece of text extracted from a PDF page together with its bounding box as left, top,
 * right and bottom doubles, returned in lists by PDFLib.GetCharArr. The values are set once in the
 * constructor and are only read afterwards.
 */
package com.pelviro;

//存放提取的Text数组类
public class PDFText {
	private String mstrText;
	private double mleft;	
	private double mtop;
	private double mright;
	private double mbottom;

	public PDFText(String strText, double left, double top, double right,
			double bottom) {
		mstrText = strText;
		mleft = left;
		mtop = top;
		mright = right;
		mbottom = bottom;
	}

	public String GetStrText() {
		return mstrText;
	}

	public double GetTextLeft() {
		return mleft;
	}

	public double GetTextTop() {
		return mtop;
	}

	public double GetTextRight() {
		return mright;
	}

	public double GetTextBottom() {
		return mbottom;
	}
}
