/*
 * Collects helpers for fetching and scaling bitmaps, masking a bitmap to a circle, and drawing
 * bookmark and search-highlight overlays on a canvas. The instance methods build paths under a
 * base directory from GetNoRootPath, which uses mounted external storage and otherwise falls back
 * to the context's private files directory. The RC subfolder is filled by unpacking a bundled raw
 * zip resource the first time CreateFilesRcDir finds it missing. Other helpers swap fragments in
 * the R.id.content container, run a SAX parse into an XMLHandler, read the package version name,
 * and download an update package into an update folder before launching its installer.
 */
package com.zalratec.globalfunc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.zalratec.documentreader.R;
import com.pelviro.SerChCRect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GlobalFunc
{
	/**
	 * Needed by the instance helpers for resources, private storage, package info, toasts and
	 * starting activities; it stays null unless the constructor sets it.
	 */
	private Context context = null;
	public  GlobalFunc(Context context)
	{
		this.context = context;
	}
	
	//根据URL地址-->获得网络图片
	public static Bitmap getHttpBitmap(String url,int DefaultbmpW,int DefaultbmpH)
	{
		// Downloads and decodes the image, then stretches it to exactly DefaultbmpW x DefaultbmpH
		// when both are nonzero, and otherwise returns it at its own size. Any exception,
		// including a failed connection or an undecodable stream that leaves bitmap null, is
		// printed and yields null.
		URL myFileURL;
	    Bitmap bitmap=null;
	    Bitmap resizeBmp=null;
	    try
	    {
	        myFileURL = new URL(url);
	        //获得连接
	        HttpURLConnection conn=(HttpURLConnection)myFileURL.openConnection();
	        //设置超时时间为6000毫秒，conn.setConnectionTiem(0);表示没有时间限制
	        conn.setConnectTimeout(6000);
	        //连接设置获得数据流
	        conn.setDoInput(true);
	        //不使用缓存
	        conn.setUseCaches(false);
	        //得到数据流
	        InputStream is = conn.getInputStream();
	        //解析得到图片
	        bitmap = BitmapFactory.decodeStream(is);
            int bmpW = bitmap.getWidth();    
            int bmpH = bitmap.getHeight();
            if(0 != DefaultbmpW && 0 != DefaultbmpH)
            {
            	Matrix matrix = new Matrix();  
            	// The x and y factors are independent, so the aspect ratio is not kept: a 200x100
            	// image with target 50x50 gives sx 0.25 and sy 0.5. Casting to float avoids
            	// integer division, which would give 0.
            	float sx = (float)DefaultbmpW/bmpW;
            	float sy = (float)DefaultbmpH/bmpH;
            	matrix.postScale(sx, sy); 
            	resizeBmp = Bitmap.createBitmap(bitmap,0,0,bmpW,bmpH,matrix,true);  
            }
            else
            {
            	resizeBmp = bitmap;
            }
	        //关闭数据流
	        is.close();
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    return resizeBmp;
	}
	//获得本地图片
	public static Bitmap getLocalBitmap(Bitmap Orgbitmap,int DefaultbmpW,int DefaultbmpH)
	{
		// Applies the same scaling as getHttpBitmap to a bitmap already in memory. If either
		// target size is zero, the input itself is returned; a null input ends in the caught
		// exception and a null result.
		Bitmap bitmap = null;
		Bitmap resizeBmp=null;
	    try
	    {
	        bitmap = Orgbitmap;
            int bmpW = bitmap.getWidth();    
            int bmpH = bitmap.getHeight();
            if(0 != DefaultbmpW && 0 != DefaultbmpH)
            {
            	Matrix matrix = new Matrix();  
            	float sx = (float)DefaultbmpW/bmpW;
            	float sy = (float)DefaultbmpH/bmpH;
            	matrix.postScale(sx, sy); 
            	resizeBmp = Bitmap.createBitmap(bitmap,0,0,bmpW,bmpH,matrix,true);  
            }
            else
            {
            	resizeBmp = bitmap;
            }
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    return resizeBmp;
	}
	
	/**
	 * Returns the app folder path under the storage root, or an empty string when the folder does
	 * not exist, so callers test for emptiness instead of a boolean.
	 */
	public String isUserDirExists()
	{
		String sdrootDir = GetNoRootPath();
		String PDFUsePath = sdrootDir + "/pellaToReader";
		File file = new File(PDFUsePath);
		if(!file.exists())
		{
			PDFUsePath = "";
		}
		return PDFUsePath;
	}

	/**
	 * Applies the same existence check to the tmp subfolder.
	 */
	public String isUserTmpDirExists()
	{
		String sdrootDir = GetNoRootPath();
		String PDFUsePath = sdrootDir + "/pellaToReader/tmp";
		File file = new File(PDFUsePath);
		if(!file.exists())
		{
			PDFUsePath = "";
		}
		return PDFUsePath;
	}
	
	/**
	 * Applies the same existence check to the RC subfolder, which unpack fills.
	 */
	public String isUserRcDirExists()
	{
		String sdrootDir = GetNoRootPath();
		String PDFUsePath = sdrootDir + "/pellaToReader/RC";
		File file = new File(PDFUsePath);
		if(!file.exists())
		{
			PDFUsePath = "";
		}
		return PDFUsePath;
	}
	
	/**
	 * Uses mkdir rather than mkdirs, so it depends on the storage root already existing. The path
	 * is returned even if creation fails.
	 */
	public String CreateUserDir()
	{
		String sdrootDir = GetNoRootPath();
		String PDFUsePath = sdrootDir + "/pellaToReader";
		File file = new File(PDFUsePath);
		if(!file.exists()) 
		{
			file.mkdir();
		}
		return PDFUsePath;
	}
	
	/**
	 * Clears only the files directly inside the folder, through DeleteFileTmp; the folder itself
	 * stays.
	 */
	public void delPDFTmpFile(String PDFUseTmpPath)
	{
		File fileTmp = new File(PDFUseTmpPath);
		if(fileTmp.exists()) 
		{
			DeleteFileTmp(fileTmp);
		}
	}
	
	public String GetNoRootPath()
	{
		String path = "";
	
		// Any state other than MEDIA_MOUNTED, such as read-only or removed, falls back to internal
		// app storage. Paths built from this value can therefore move between the two locations.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) 
		{
			//获取根目录  
			File dir = Environment.getExternalStorageDirectory();
			path = dir.getAbsolutePath();
		} 
		else 
		{
			path = context.getFilesDir().getAbsolutePath();
		}
		
        return path;
	}
	
	/**
	 * Creates path/tmp if it is absent, one level only, and returns the path whether or not mkdir
	 * succeeded.
	 */
	public String CreateFilesTmpDir(String path)
	{
		String tempDir = path + "/tmp";
		File ftemp = new File(tempDir);
		if(!ftemp.exists()) 
		{
			ftemp.mkdir();
		}	
		
		return tempDir;
	}
	
	/**
	 * The existence of the RC folder is the only sign that unpacking happened, so an existing
	 * folder is never extracted into again. The boolean result of unpack is ignored.
	 */
	public String CreateFilesRcDir(String path)
	{
		String rcPath = path + "/RC";
		File frc = new File(rcPath);
		if(!frc.exists()) 
		{
			unpack(path);
		}	
		
		return rcPath;
	}
	
	/**
	 * Extracts every entry of the raw zip resource rc under root, creating folders for directory
	 * entries and parent folders for file entries. Returns false at the first IOException, and
	 * files written before that point remain.
	 */
	boolean unpack(String root) 
	{
		String path = root + "/";
        // A 16 KB copy buffer is reused for every entry.
        byte[] buffer = new byte[16384];
        
        try 
        {
            Resources res = context.getResources();
            AssetFileDescriptor fd = res.openRawResourceFd(R.raw.rc);
            InputStream stream = fd.createInputStream();

            ZipInputStream zipinputstream = new ZipInputStream(stream);

            ZipEntry zipentry = zipinputstream.getNextEntry();
            while (zipentry != null) {
                //for each entry to be extracted
                if (!zipentry.isDirectory()) {
                    String entryName = zipentry.getName();
                    // The canonical path resolves . and .. segments in the entry name before the
                    // path is split into folder and file name at the last slash.
                    String outputPath = new File(path+entryName).getCanonicalPath();
        
                    String outfilename = outputPath.substring(
                            outputPath.lastIndexOf("/")+1);
                    String outdirname = outputPath.substring(0,
                            outputPath.lastIndexOf("/"));
                    (new File(outdirname)).mkdirs();

                    File entryFile = new File(outdirname, outfilename);
                    entryFile.createNewFile();

                    FileOutputStream fileoutputstream = new FileOutputStream(entryFile);

                    while (true) 
                    {
                        // ZipInputStream.read returns -1 at the end of the current entry, which
                        // ends this copy; getNextEntry then moves on to the next entry.
                        int read = zipinputstream.read(buffer);
                        if (read <= 0) 
                        {
                        	break;
                        }
                        fileoutputstream.write(buffer, 0, read);
                    }

                    fileoutputstream.close();
                } 
                else
                {
                	(new File(path+zipentry.getName())).mkdir();
                }
                zipentry = zipinputstream.getNextEntry();
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
	
	public void DeleteFileTmp(File file)
	{
		// Deletes only the direct children. A child folder that still has contents stays, because
		// File.delete fails on non-empty folders. The file must be a directory, since listFiles
		// returns null otherwise.
		File[] childFile = file.listFiles();
		for(int i = 0;i < childFile.length;i++)
		{
			childFile[i].delete();
		}
	} 
	
	//获得当前系统时间
	public static Date GetSystemDate() 
	{
		Date SystemDate = null;
		
		try
		{	
			// Formatting the current time as yyyy-MM-dd and parsing it back drops the time of day,
			// which gives midnight today in the default time zone. A parse failure is swallowed,
			// and null is returned.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			//当前系统时间
			String strData = sDateFormat.format(new  java.util.Date());
	        SystemDate = sDateFormat.parse(strData);
        }
        catch(Exception ex)
        {
        	
        }
        
        return SystemDate;
	}
	
	public static void switchContent(Fragment from, Fragment to,FragmentActivity activity) 
	{
		//把activity传递过来用于启动Fragment 
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// On the first switch to a fragment, it is added to R.id.content and the transaction goes
		// on the back stack, so Back returns to from. Later switches only hide and show, add no
		// back stack entry, and show a long toast.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (!to.isAdded()) 
		{
			//先判断是否被add过  
			fragmentTransaction.hide(from).add(R.id.content, to) // 隐藏当前的fragment，add下一个到Activity中 
			.addToBackStack(null) 
			.commit(); 
		} 
		else 
		{ 
			fragmentTransaction.hide(from).show(to) // 隐藏当前的fragment，显示下一个 
			.commit();
			
			Toast.makeText(activity, "页面隐藏", Toast.LENGTH_LONG).show();
		} 
	} 
	
	//SAX解析XML
	public static void parse(String StrXml,XMLHandler handler)
	{
		// Results are not returned; they build up in handler, and callers read them afterwards
		// through its getters. Parser and I/O errors are printed and parsing stops, so handler
		// keeps whatever it had gathered by then.
		SAXParserFactory factory=SAXParserFactory.newInstance();  
	    try 
	    {	        	       
	    	SAXParser parser = factory.newSAXParser();      
	    	XMLReader xmlReader = parser.getXMLReader();
	    	//禁止解析外部实体
	    	try
	    	{
	    		// Turning off external entities stops the parser from loading content that entity
	    		// declarations point to. Readers that reject these features throw, and the
	    		// document is then parsed with their defaults.
	    		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	}
	    	catch (SAXException e)
	    	{
	    		//解析器不支持这些特性
	    	}
	    	xmlReader.setContentHandler(handler);
	    	// The XML is read as characters from the string, so no byte encoding is involved.
	    	StringReader read=new StringReader(StrXml);
	    	InputSource source=new InputSource(read);  
	    	xmlReader.parse(source);
	      } 
	      catch (ParserConfigurationException e) 
          {
		      e.printStackTrace();
	      } 
	      catch (SAXException e)
	      {
		      e.printStackTrace();
	      } 
	      catch (IOException e) 
	      {
		      e.printStackTrace();
	      }  
	}
	
	public static Bitmap getCircleBitmap(Bitmap bitmap)
	{
		// Draws an opaque circle first, then draws the bitmap with SRC_IN so that only pixels
		// inside the circle remain and the corners turn transparent. ARGB_8888 provides the alpha
		// channel for this. The radius is half the shorter side: a 200x100 bitmap gets radius 50,
		// centred at (100, 50).
		Bitmap outputBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
		Canvas canvas = new Canvas(outputBmp);  
		Paint paint = new Paint();  
		paint.setAntiAlias(true);
		int halfWidth = bitmap.getWidth()/2;
		int halfHeight = bitmap.getHeight()/2;
		canvas.drawCircle(halfWidth, halfHeight, Math.min(halfWidth,halfHeight), paint);  
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return outputBmp;
	}
	
	//add book mark style
	public void AddBookMarkStyle(Canvas canvas,float mViewWidth,float mfStartY)
	{
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		// The drawable is decoded again on every call. It is drawn two of its own widths in from
		// the right edge at the given y: with a view width of 1080 and an image 40 pixels wide, x
		// is 1000.
		Bitmap BookMarkBmp  = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_mark_o);
		canvas.drawBitmap(BookMarkBmp, mViewWidth-BookMarkBmp.getWidth()*2, mfStartY,paint);
	}
	
	//add book search style
	public void AddBookSearchStyle(Canvas canvas,SerChCRect serchcrect,float mfStartX,float mfStartY,float fZoom)
	{
		// The rect is scaled by fZoom and then shifted by the page offset: left 10 at zoom 2 with
		// start x 5 gives 25.
		float x = serchcrect.left*fZoom;
        float y = serchcrect.top*fZoom;
        float right = serchcrect.right*fZoom;
        float bottom = serchcrect.bottom*fZoom;
           			
		Paint paint = new Paint(); 
		paint.setAntiAlias(true);
		paint.setDither(true);
		// An alpha of 100 out of 255 keeps the fill translucent, so the text under it stays
		// visible.
		paint.setARGB(100,139, 69, 19);     
		paint.setStyle(Paint.Style.FILL);  
		
		canvas.drawRect(x+mfStartX,y+mfStartY,right+mfStartX,bottom+mfStartY, paint);
	}
	
	public String getVersion()
    {
        // Returns versionName from the package info, or an empty string if the lookup throws.
        String version="";
        try 
        {
            // ---get the package info---  
            PackageManager pm = context.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),0);  
            version =pi.versionName;
            return version;  
        }
        catch (Exception e)
        {  
            e.printStackTrace();
        }
        
        return version;
        
    } 
	
	public File downLoadUpdateApp(String httpUrl)
	{
		
        // The update folder is created if it is missing; otherwise its direct children are
        // deleted, so no earlier download stays next to the new file.
        String  strAppUpdataDir = GetNoRootPath() + "/update";
		File tmpFile = new File(strAppUpdataDir);
		if(!tmpFile.exists()) 
		{
			tmpFile.mkdir();
		}
		else
		{
			File[]childFile = tmpFile.listFiles();
			for(int i = 0;i < childFile.length;i++)
			{
				childFile[i].delete();
			}
		}		
		
		//生一个文件
		File file = new File(strAppUpdataDir + "/" +"DocumentReader.apk");
		//创建URL
		URL url;
		try
		{
			url = new URL(httpUrl);
		
		
			try
			{
				  //打开链接
				  HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				  
				  //连接超时（六秒）
				  conn.setConnectTimeout(6000);
				  
				  //允许输入
				  conn.setDoInput(true);
				  
				  //不缓存
				  conn.setUseCaches(false);
				  
				  //放入输入流
				  InputStream is = conn.getInputStream();
				  
				  // The target file is opened before the status is checked, so an error status
				  // leaves the file empty, yet it is still returned after the toast.
				  FileOutputStream fos = new FileOutputStream(file);
				  
				  // Copies in 256-byte chunks until read reports the end of the stream.
				  byte[] buf = new byte[256];
				  conn.connect();

			      double count = 0;
			      
				  // Any status code below 400 is treated as success.
				  if(conn.getResponseCode() < 400)
				  {
					  int nRead = 0;
					  while (count <= 100 && is != null)
					  {
						  nRead = is.read(buf);
						  if (nRead <= 0) 
						  {
							  break;
						  }
						  fos.write(buf,0, nRead);
					  }
				  }
				  else
				  {
					  Toast.makeText(context,"连接超时",Toast.LENGTH_SHORT).show();
				  }
				  
				  conn.disconnect();
				  fos.close();
				  is.close();
			}
			catch(IOException e)
			{
				 e.printStackTrace();
				 // Null means an I/O error occurred while connecting or copying; the outer catch
				 // returns null for a malformed URL.
				 return null;
			}
		}
		catch(MalformedURLException e1)
		{
			 e1.printStackTrace();
			 return null;
		}
		 
	    return file;
	}
	
	public void installApp(File Appfile)
	{
		// ACTION_VIEW on an APK MIME type hands the file to the package installer.
		// FLAG_ACTIVITY_NEW_TASK is required when context is not an activity.
		Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        intent.setAction(Intent.ACTION_VIEW);  
        intent.setDataAndType(Uri.fromFile(Appfile),"application/vnd.android.package-archive");
        context.startActivity(intent);
	}
}
