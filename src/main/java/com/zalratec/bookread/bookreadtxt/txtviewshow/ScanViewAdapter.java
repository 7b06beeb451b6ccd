/*
 * Produces page images for a text reader. The constructor reads the whole file, decrypts it and
 * passes the plain text, screen size, book name and settings to a TextReadCache, which handles
 * paging and text drawing. For each page, addContent moves that cache according to a mode. It then
 * asks the host activity whether the page is bookmarked, draws the text onto a new screen-sized
 * bitmap, adds a bookmark icon when needed and shows the result in the view's ImageView. getView
 * supplies the layout that addContent fills, and the menu calls are passed on to the activity.
 */
package com.zalratec.bookread.bookreadtxt.txtviewshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zalratec.documentreader.R;
import com.pellato.data.dao.BookMarkDao;
import com.pellato.data.dao.TxtSettingsDao;
import com.pellato.data.util.AESEncryptUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class ScanViewAdapter  {
	private Context mcontext=null;
	private BookReadViewShow mmainAtcivity =null;
	private int mScreenW = 0;
	private int mScreenH = 0;
	public TextReadCache mTextReadCache = null;
	private String mStrBookId="";
	private Paint BookMarkpaint=null;
	private Bitmap BookMarkBmp=null;
	private BookMarkDao mbookMarkDao=null;
	public ScanViewAdapter(Context context,String strFilePath,String StrPassword,String strBookId,String StrBookName,int ScreenW,
			int ScreenH,BookMarkDao bookMarkDao,TxtSettingsDao TxtSettingsDao,BookReadViewShow mainAtcivity) {
		super();
		mcontext=context;
		mScreenW = ScreenW;
		mScreenH = ScreenH;
		mStrBookId=strBookId;
		mmainAtcivity=mainAtcivity;
		mbookMarkDao=bookMarkDao;
		if(BookMarkpaint==null){
			BookMarkpaint = new Paint();
		}
		BookMarkpaint.setDither(true);
		BookMarkpaint.setAntiAlias(true);
		BookMarkpaint.setDither(true);
		BookMarkpaint.setFilterBitmap(true);
		// Decoded once here and reused for every page that is drawn.
		BookMarkBmp= BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.book_mark_o); 
		
		
		// Read the encrypted file and decrypt its text with the given password
		String strTxtEncryptConent="";
		// Errors are only printed. If reading fails, the text stays empty. If only decryption
		// fails, the raw UTF-8 text remains, and the cache is still built from it.
		try {
			FileInputStream fin = new FileInputStream(strFilePath);
		    int length = fin.available();
		    byte [] buffer = new byte[length];  
		    fin.read(buffer);    
		    fin.close();
		    strTxtEncryptConent = EncodingUtils.getString(buffer, "UTF-8");  
		    strTxtEncryptConent=AESEncryptUtil.decrypt(strTxtEncryptConent, StrPassword); 
		}
		catch(FileNotFoundException e) { 
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		mTextReadCache = new TextReadCache(context,strTxtEncryptConent, mScreenW, mScreenH, StrBookName,TxtSettingsDao);
	}
 
	/**
	 * Modes: -1 previous page, 0 open, 1 next page, 2/3/4 refresh the previous/current/next page.
	 * When paging fails, the method returns without setting a new image.
	 */
	public void addContent(View view,int mode){  
		ImageView content=(ImageView)view.findViewById(R.id.content);  
		boolean bDoData=true;
		boolean bDrawBookMark=false;
		String bookmarkpos="";
		// A new 16-bit RGB_565 bitmap without alpha is made for each call, sized to the full
		// screen.
		Bitmap PageBitmap=Bitmap.createBitmap(mScreenW, mScreenH, Bitmap.Config.RGB_565) ;
		Canvas mCurPageCanvas = new Canvas(PageBitmap);	
		if(mode==-1){
			// At or before the start of the buffer there is no previous page, so the position goes
			// back to the first page and the view keeps its old image.
			if(mTextReadCache.getBufBegin()<=0 ){
				mTextReadCache.InitFirstPagePos();
				return ;
			}
			bDoData = mTextReadCache.prePage();
			if(bDoData ==false){
				mTextReadCache.InitFirstPagePos();
				return ;
			}
			// The argument -1, 0 or 1 matches the paging direction; a non-empty result means the
			// page carries a bookmark.
			bookmarkpos = mmainAtcivity.ShowBookMark(-1L);
			if(bookmarkpos.length()>0){
				bDrawBookMark = true;
			}
			
		}else if(mode==0){
			mTextReadCache.OpenFile();
			bookmarkpos = mmainAtcivity.ShowBookMark(0L);
			if(bookmarkpos.length()>0){
				bDrawBookMark = true;
			}
			
		}else if(mode==1){
			bDoData = mTextReadCache.nextPage();
			// A failed next page stops here only when bInitOpen is false. While it is true, the
			// page is still drawn and the flag is cleared so that later calls behave normally.
			if(bDoData==false && mTextReadCache.bInitOpen==false){
				mTextReadCache.InitLastPagePos();
				return ;
			}
			mTextReadCache.bInitOpen = false;
			bookmarkpos = mmainAtcivity.ShowBookMark(1L);
			if(bookmarkpos.length()>0){
				bDrawBookMark = true;
			}
		}else if(mode==2){
			bDoData = mTextReadCache.prePagerefresh();
			if(bDoData ==false){
				return ;
			}else{
				bookmarkpos = mmainAtcivity.ShowBookMark(-1L);
				if(bookmarkpos.length()>0){
					bDrawBookMark = true;
				}
			}
			
		}else if(mode==3){
			mTextReadCache.curPagerefresh() ;
			bookmarkpos = mmainAtcivity.ShowBookMark(0L);
			if(bookmarkpos.length()>0){
				bDrawBookMark = true;
			}	
		}else if(mode==4){
			bDoData = mTextReadCache.nextPagerefresh();
			if(bDoData ==false){
				return ;
			}else{
				bookmarkpos = mmainAtcivity.ShowBookMark(1L);
				if(bookmarkpos.length()>0){
					bDrawBookMark = true;
				}
			}
		}

		mTextReadCache.DrawText(mCurPageCanvas ) ;
		
		if(bDrawBookMark)
		  mCurPageCanvas.drawBitmap(BookMarkBmp, mScreenW-BookMarkBmp.getWidth()*2, 0,BookMarkpaint); 
		content.setImageBitmap(PageBitmap);  
	}  
	
	/**
	 * Inflated without a parent; the layout must contain the ImageView with id content that
	 * addContent looks up.
	 */
	public View getView(){  
		return LayoutInflater.from(mcontext).inflate(R.layout.page_layout, null);  
	}   
	public void MenuControl(){
		mmainAtcivity.MenuControl();
	}
	public void HideMenu(){
		mmainAtcivity.HideMenu();
	}
}
