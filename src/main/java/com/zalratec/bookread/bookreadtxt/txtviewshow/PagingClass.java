/*
 * Holds paging data for a chapter: a chapter index, a maximum page count, and three string lists
 * for chapter titles, section titles and pages. The list setters append instead of replacing, and
 * the getters return the lists themselves, so callers share this storage and any changes they make
 * to it.
 */
package com.zalratec.bookread.bookreadtxt.txtviewshow;

import java.util.ArrayList;
import java.util.List;

public class PagingClass { 
	/**
	 * Stays -1 until SetChapterIndex is called.
	 */
	private int mChapterIndex=-1;
	private int mMaxPage=0;
	private List<String> mStrChaptertitle = new ArrayList<String>();
	private List<String> mStrSectiontitle = new ArrayList<String>();
	private List<String> Pagings = new ArrayList<String>();
	
	protected int GetChapterIndex(){
		return mChapterIndex;
	}
	protected void SetChapterIndex(int ChapterIndex){
		mChapterIndex = ChapterIndex;
	}
	protected int GetMaxPage(){
		return mMaxPage;
	}
	protected void SetMaxPage(int maxPage){
		mMaxPage = maxPage;
	}
	protected List<String> GetStrChaptertitle(){
		return mStrChaptertitle;
	}
	/**
	 * Appends, so calling it twice with "A" then "B" leaves both titles in the list.
	 */
	protected void setStrChaptertitle(String StrChaptertitle){
		mStrChaptertitle.add(StrChaptertitle);
	}
	
	protected List<String> GetStrSectiontitle(){
		return mStrSectiontitle;
	}
	protected void SetStrSectiontitle(String StrSectiontitle){
		mStrSectiontitle.add(StrSectiontitle);
	}
	
	protected void SetPagingsIndex(String strPaging){
		Pagings.add(strPaging);
	}
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0..size-1, for example index 0 on an
	 * empty list.
	 */
	protected String GetPagingIndex(int Pagingindex){
		return Pagings.get(Pagingindex);
	}
	
	protected List<String> GetListPagingIndex(){
		return Pagings;
	}

}
