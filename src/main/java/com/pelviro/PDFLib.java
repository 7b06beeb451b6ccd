/*
 * Declares the entry points of a native PDF library. Every method is native, and each one takes a
 * long handle as its first argument. Results come back as numbers, as drawing into a Bitmap the
 * caller passes in, or as lists of OutlineItem and PDFText objects built on the native side. The
 * class loads no library itself, so the native library must be loaded elsewhere before any call,
 * or the call throws UnsatisfiedLinkError.
 */
package com.pelviro;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Has no fields, so all state lives behind the handle values passed to each call.
 */
public class PDFLib {

	// jni 函数
	// 创建Handle
	public native long newHandle(long Handle);

	// 释放Handle
	public native void freeHandle(long Handle);

	// 关闭文件
	public native long closeFile(long Handle);

	// 打开文件
	public native long openFile(long Handle, String rawFileName, String password);

	// 设置RC路径
	public native void setRCPath(long Handle, String RCPath, String blackRCPath,
			String colorRCPath);

	// 获取缩放倍数
	public native float getZoom(long Handle);

	// 设置缩放倍数
	public native long setZoom(long Handle, float zoomInfo);

	// 获取当前页
	public native long getCurPage(long Handle);

	// 设置当前页
	public native long setCurPage(long Handle, int iPageNum);

	// 获取总页数
	public native long getMaxPage(long Handle);

	// 获取当前页位图宽度
	public native long getPageBitmapWidth(long Handle);

	// 获取当前页位图高度
	public native long getPageBitmapHeight(long Handle);

	// 获取指定页原始高度
	public native long getOriPageHeight(long Handle, int iPageNum);

	// 获取指定页原始宽度
	public native long getOriPageWidth(long Handle, int iPageNum);

	// 加载页面，并传回位图
	public native int displayPage(long Handle, Bitmap bitmapInfo,
			int iVerAlignPos);

	// 局部绘图，传入位图
	public native int displayPatch(long Handle, Bitmap bitmapInfo,
			int iVerAlignPos, long lLeft, long lTop, long lWidth, long lHeight,
			long lPageWidth, long lPageHeight);

	// 获取所有的书签信息
	public native ArrayList<OutlineItem> getOutlineItemlist(long Handle);

	// 获取字符位置
	public native ArrayList<PDFText> GetCharArr(long Handle, long lpageNum);

	// 页面旋转
	public native boolean rotatePDF(long Handle, int iFlag);

	// 设置大纲
	public native boolean SetupOutline(long Handle);

	// 搜索
	public native boolean SearchStr(long Handle, String strText,
			long lpageNumber, long SearchFlag);

	// 搜索下一个
	public native boolean SearchStrNext(long Handle);

	// 搜索上一个
	public native boolean SearchStrPrev(long Handle);

	// 获取搜索的字符位置
	public native void GetSerRect(long Handle, SerChCRect serRect);

}
