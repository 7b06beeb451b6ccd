/*
 * Shows one book's details page from the server and lets the user borrow, collect or recommend the
 * book, or open it once it is downloaded. onCreateView starts a worker thread. Each worker posts a
 * result string under the "result" key to handler, and handleMessage reacts on the handler's
 * thread. A successful step starts the next one: details, then the cover image, then comments,
 * then commenter portraits. The workers write fields such as BookDetailsDataItem and
 * BookCommentsDataItem, and the handler reads them only after the matching message arrives. A
 * broadcast receiver, registered in onResume and unregistered in onPause, switches the borrow
 * label once this book's download completes.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookdetails;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookread.bookreadpdf.pdfviewshow.PDFViewShowActivity;
import com.zalratec.bookread.bookreadtxt.txtviewshow.BookReadViewShow;
import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.service.DownloadService;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The arguments Bundle must carry the book id under "BookId". onCreateView reads it with no null
 * check, so a fragment created without arguments fails there.
 */
public class BookCityBookDetails  extends Fragment {
    /**
     * This is the whole reply from getBookDetails.action. Its "book" entry is the map that every
     * display and counter method reads.
     */
    private  Map<String, Object> BookDetailsData = null;
    private  Map<String, Object> BookDetailsDataItem = null;
    /**
     * Holds the reply from getBookComment.action. Its "cCount" entry gives the comment count and
     * its "comments" entry gives the list below.
     */
    private  Map<String, Object> BookCommentsData = null;
    /**
     * The comment list is changed in place by getBookDetailUseBmpView, which adds a circular
     * portrait bitmap to each comment under "UserportraitBmp".
     */
    private  List<Map<String, Object>> BookCommentsDataItem = null;
    
    /**
     * Set from the arguments in onCreateView. It is the bookId parameter of every request, the key
     * for local book records, and the base of local file names.
     */
    private String strBookId = "";
    /**
     * Stays null until comments load. The more-comments click checks this before opening the full
     * list.
     */
    private String strBookCommentDataCout = null;

    private View mainview = null;
    
    
    
    /**
     * Local book records are used to tell whether the book is absent, downloading or downloaded.
     * They also give the file type, key and page needed to open it.
     */
    private BookInfoDao bookInfoDao = null;
    
    private TextView mbookDetailsBorDoTv = null;
    private TextView mbookDetailsColDoTv = null;
    private TextView mbookDetailsRecDoTv = null;
    
    private ImageView imgInitIv = null;
    private AnimationDrawable frameAnimation = null;
    private ImageView ivbookdetailtitlebarback = null;
    
    
    /**
     * The default PDF cover is decoded only for its size. That width and height become the
     * requested size of the downloaded cover.
     */
    private Bitmap PdfDefaultBitmap = null;
    private int  PdfDefaultBitmapW = 0;
    private int  PdfDefaultBitmapH = 0;
    
    private ImageView thumbnailView = null;
    private Bitmap    bmpfilethumbnail = null;

    /**
     * These three flags hold "1" for yes, as sent by the server. IsCollect and IsRecommend also
     * flip to "1" after a successful request, so a second tap only shows a toast.
     */
    private String IsBorrow = "";
    private String IsCollect = "";
    private String IsRecommend = "";
    
    /**
     * Kept as fields so the handler can bump the shown counts after a successful collect or
     * recommend without reloading the page.
     */
    private TextView UseInfoCountColView = null;
    private TextView UseInfoCountRecView = null;
    private TextView CommentsCoutView = null;
    /**
     * The default portrait is decoded only to size portrait downloads. PersonageCommentPicbmp ends
     * up holding the last portrait made in the loop.
     */
    private Bitmap PersonageCommentDefaultPicBmp = null;
    private Bitmap PersonageCommentPicbmp = null;
    private int  PersonageCommentDefaultPicBmpW = 0;
    private int  PersonageCommentDefaultPicBmpH = 0;
    private Button BtnMoreComment = null;
    private Button BtnScanOutLine = null;
    
    /**
     * isRunning pairs registration in onResume with unregistration in onPause. It also stops the
     * receiver from touching the view while the page is paused.
     */
    private ReceiveBroadCast receiveBroadCast;
    private boolean isRunning = false;
    /**
     * Created with the looper of the thread that builds the fragment. Each branch matches one
     * result string sent by the runnables below, and any result with no branch is ignored.
     */
    private Handler handler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            String result = (String)msg.getData().get("result");
            // A message that arrives after the page was left finds no activity and is dropped.
            if(getActivity() == null)
            {
                return;
            }
            // A failed details load hides the loading overlay, stops its animation, shows a toast,
            // and then leaves the page through the activity's back handling.
            if(result.equals("数据获取失败"))
            {
                LinearLayout llyinitview = ((LinearLayout)mainview.findViewById(R.id.lly_initview));
                llyinitview.setVisibility(View.GONE);
                frameAnimation.stop();
                
                Toast.makeText(
                        getActivity(),
                        "数据加载失败！",
                        Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
            else if(result.equals("数据获取成功"))
            {
                LinearLayout llyinitview = ((LinearLayout)mainview.findViewById(R.id.lly_initview));
                llyinitview.setVisibility(View.GONE);
                frameAnimation.stop();                
                // The labels and text are filled before the cover thread starts, because that
                // thread reads bookCover from BookDetailsDataItem, which is set only once details
                // load.
                CreateBookItem();
                
                new Thread(getBookDetailThumbnailView).start();
                
            }
            else if(result.equals("借阅成功"))
            {
                Toast.makeText(
                        getActivity(),
                        "借阅成功",
                        Toast.LENGTH_SHORT).show();
                // A fresh borrow goes straight to downloading. The label changes inside
                // downloadBook only if the storage check passes.
                downloadBook();
            }  
            else if(result.equals("借阅失败"))
            {
                Toast.makeText(
                        getActivity(),
                        "借阅失败",
                        Toast.LENGTH_SHORT).show();
            }
            else if(result.equals("借阅过着这本书"))
            {

                // The server says this book was borrowed before. With no local record, or a record
                // not yet downloaded, the file is downloaded again; otherwise the local copy is
                // opened.
                Map<String, Object> bookInfo = bookInfoDao.findOne(strBookId);
                if(bookInfo == null)
                {
                    downloadBook();
                }
                else
                {
                    int state = bookInfoDao.getBookState(strBookId,0);
                    if(state != BookInfoDao.BOOK_STATE_DOWNLOADED)
                    {
                        downloadBook();
                    }
                    else
                    {
                        if(FileUtil.checkSDCanUse(getActivity()))
                        {
                            // Each of these keys must be present in the local record, since
                            // toString is called on each value without a null check.
                            String fileType = bookInfo.get("fileType").toString();
                            String password = bookInfo.get("key").toString();
                            String pageNum = bookInfo.get("pageNum").toString();
                            String bookName = bookInfo.get("bookName").toString();
                            String fileAuthor= bookInfo.get("author").toString();
                            
                            // Example: BOOK_PATH plus id "123", then "." and type "pdf", gives the
                            // name BOOK_PATH + "123.pdf".
                            String filePath = FileUtil.BOOK_PATH + strBookId + "."+fileType;
                            File CurFile = new File(filePath);
                            // A zero-length file counts the same as a missing one, so an empty
                            // leftover from a broken download is not opened.
                            if(!(CurFile.exists() && CurFile.length() != 0))
                            {
                                Toast.makeText(
                                        getActivity(),
                                        "文件不存在",
                                        Toast.LENGTH_SHORT).show(); 
                            }
                            else 
                            {
                                // The type is compared ignoring case. Only pdf and txt have a
                                // reader, so any other type does nothing here.
                                if(fileType.equalsIgnoreCase("pdf"))
                                {
                                    Intent pdfviewIntent = new Intent(getActivity(), PDFViewShowActivity.class);
                                    // Both readers get the same extras. currentPage is sent as the
                                    // stored page string, and type marks the resource as a book.
                                    startActivity(pdfviewIntent.putExtra("filePath", filePath)
                                            .putExtra("password", password)
                                            .putExtra("currentPage", pageNum)
                                            .putExtra("bookId", strBookId)
                                            .putExtra("bookName", bookName)
                                            .putExtra("type", BookInfoDao.TYPE_BOOK)
                                            .putExtra("fileAuthor", fileAuthor));
                                }
                                else if(fileType.equalsIgnoreCase("txt"))
                                {
                                    Intent txtviewIntent = new Intent(getActivity(), BookReadViewShow.class);
                                    startActivity(txtviewIntent.putExtra("filePath", filePath)
                                            .putExtra("password", password)
                                            .putExtra("currentPage", pageNum)
                                            .putExtra("bookId", strBookId)
                                            .putExtra("bookName", bookName)
                                            .putExtra("type", BookInfoDao.TYPE_BOOK)
                                            .putExtra("fileAuthor", fileAuthor));
                                }
                            }
                        }
                    }
                }
            }    
            else if(result.equals("本书已经全部借出，请过几天再来借阅"))
            {
                Toast.makeText(
                        getActivity(),
                        "本书已经全部借出，请过几天再来借阅！",
                        Toast.LENGTH_SHORT).show();
            } 
            else if(result.equals("您已经超过借书限额，请您先还书后再来借阅"))
            {
                Toast.makeText(
                        getActivity(),
                        "您已经超过借书限额，请您先还书后再来借阅",
                        Toast.LENGTH_SHORT).show();
            }
            else if(result.equals("收藏成功"))
            {
                // Setting the flag first makes a later tap on collect show the already-collected
                // toast instead of sending a second request.
                IsCollect = "1";
                Toast.makeText(
                        getActivity(),
                        "收藏成功",
                        Toast.LENGTH_SHORT).show();
                // The count is bumped locally rather than reloaded. For example "7" becomes "8". A
                // value that is not an integer string makes parseInt throw here.
                String strcollectTimes = BookDetailsDataItem.get("collectTimes").toString();  
                strcollectTimes = String.valueOf(Integer.parseInt(strcollectTimes) + 1);
                BookDetailsDataItem.put("collectTimes", strcollectTimes);
                UseInfoCountColView.setText(strcollectTimes);  
                mbookDetailsColDoTv.setText("已收藏");
            }  
            else if(result.equals("收藏失败"))
            {
                Toast.makeText(
                        getActivity(),
                        "收藏失败",
                        Toast.LENGTH_SHORT).show();
            }   
            else if(result.equals("推荐成功"))
            {
                IsRecommend = "1";
                Toast.makeText(
                        getActivity(),
                        "推荐成功",
                        Toast.LENGTH_SHORT).show();
                // Same local bump as collect, e.g. "3" becomes "4", and it feeds the recommend
                // count view.
                String strrecommendTimes = BookDetailsDataItem.get("recommendTimes").toString();  
                strrecommendTimes = String.valueOf(Integer.parseInt(strrecommendTimes) + 1);
                BookDetailsDataItem.put("recommendTimes", strrecommendTimes);
                UseInfoCountRecView.setText(strrecommendTimes);
                mbookDetailsRecDoTv.setText("已推荐");
            }
            else if(result.equals("推荐失败"))
            {
                Toast.makeText(
                        getActivity(),
                        "推荐失败",
                        Toast.LENGTH_SHORT).show();
            } 
            else if(result.equals("图片获取成功"))
            {
                // Comments are fetched only after the cover step ends. The success and failure
                // branches both start the comments thread, so a missing cover never blocks
                // comments.
                thumbnailView = ((ImageView)mainview.findViewById(R.id.bookDetailsthumbnail));
                thumbnailView.setImageBitmap(bmpfilethumbnail);
                new Thread(getBookDetailComments).start();
            } 
            else if(result.equals("图片获取失败"))
            {
                // If fileType is absent, the string stays "" and matches neither branch, so the
                // layout's own image remains.
                String strfiletype = "";
                Object objfiletype = BookDetailsDataItem.get("fileType");
                if(objfiletype != null)
                {
                    strfiletype = BookDetailsDataItem.get("fileType").toString();  
                }
                
                
                thumbnailView = ((ImageView)mainview.findViewById(R.id.bookDetailsthumbnail));
                if(strfiletype.equalsIgnoreCase("TXT"))
                {
                    thumbnailView.setImageResource(R.drawable.txtdefault);
                }
                else if(strfiletype.equalsIgnoreCase("PDF"))
                {
                    thumbnailView.setImageResource(R.drawable.pdfdefault);
                }
                new Thread(getBookDetailComments).start();
            }
            else if(result.equals("评论获取成功"))
            {
                CommentsCoutView = ((TextView)mainview.findViewById(R.id.bookDetailsCommentsCout));
                // A count of "0" gives the no-comments label. Any other count, for example "12",
                // is placed inside the all-comments label.
                strBookCommentDataCout = BookCommentsData.get("cCount").toString();
                if(strBookCommentDataCout.equals("0"))
                {
                    BtnMoreComment.setText("暂无评论");
                }
                else
                {
                    BtnMoreComment.setText("全部" + strBookCommentDataCout + "条评论...");
                }
                
                CommentsCoutView.setText(strBookCommentDataCout);
                // The list is drawn first without portraits, then the portrait thread runs. Its
                // success message redraws the list through CreateCommentItemData so the bitmaps
                // appear.
                CreateCommentItemData();
                new Thread(getBookDetailUseBmpView).start();
            }
            else if(result.equals("用户头像图片获取成功"))
            {
                CreateCommentItemData();
            }
        }
        
    };
    /**
     * Runs on a worker thread. getActivity() must still be attached when it starts. Success needs
     * a non-null reply whose "result" equals "0"; any exception or other code sends the failure
     * result.
     */
    private Runnable getBookDetailData =new Runnable() {
        
        @Override
        public void run() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("bookId", strBookId); 
            try {
                BookDetailsData = HttpUtil.getMapData(getActivity().getBaseContext(), "getBookDetails.action", params);
                if(BookDetailsData != null)
                {
                    // The three flags are read from the book map. A missing key throws here, but
                    // BookDetailsData is already set, so the result check below still runs.
                    BookDetailsDataItem = (Map<String, Object>)BookDetailsData.get("book");
                    IsBorrow = BookDetailsDataItem.get("isBorrow").toString();
                    IsCollect = BookDetailsDataItem.get("isCollection").toString();
                    IsRecommend = BookDetailsDataItem.get("isRecommend").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            
            if(BookDetailsData != null)
            {
                if(BookDetailsData.get("result").equals("0"))
                {
                    MessageUtil.sendMsg(handler,"result","数据获取成功");
                }
                else
                {
                    MessageUtil.sendMsg(handler,"result","数据获取失败");
                }
            }
            else
            {
                MessageUtil.sendMsg(handler,"result","数据获取失败");
            }           
        }
    };  
    
    /**
     * The cover path in the reply is relative, so it is joined to the base URL and requested at
     * the default PDF cover's width and height.
     */
    private Runnable getBookDetailThumbnailView =new Runnable() {
        
        @Override
        public void run() {
            
            try {  
                // If bookCover is absent, toString throws. The catch then leaves the bitmap null,
                // the failure result is sent, and the type's default image is shown.
                String strbookCover = BookDetailsDataItem.get("bookCover").toString();
                if(strbookCover != null && !strbookCover.equals(""))
                {
                    strbookCover = HttpUtil.getBaseUrl(getActivity()) + strbookCover; 
                    bmpfilethumbnail = GlobalFunc.getHttpBitmap(strbookCover, PdfDefaultBitmapW, PdfDefaultBitmapH);
                }
            } catch (Exception e) {  
              e.printStackTrace();
            } 
            
            if(bmpfilethumbnail != null)
            {
                MessageUtil.sendMsg(handler,"result","图片获取成功");
            }
            else
            {
                MessageUtil.sendMsg(handler,"result","图片获取失败");
            }                 
        }
        
    };    

    
    /**
     * If getMapData returns null, reading "comments" throws. The catch leaves BookCommentsData
     * null and sends the failure result, which has no handler branch, so the portrait step never
     * starts.
     */
    private Runnable getBookDetailComments =new Runnable() {
        
        @Override
        public void run() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("bookId", strBookId); 
            try {
                BookCommentsData = HttpUtil.getMapData(getActivity().getBaseContext(), "getBookComment.action", params);
                BookCommentsDataItem = (List<Map<String, Object>>)BookCommentsData.get("comments");
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if(BookCommentsData != null)
            {
                if(BookCommentsData.get("result").equals("0"))
                {
                    MessageUtil.sendMsg(handler,"result","评论获取成功");
                }
                else
                {
                    MessageUtil.sendMsg(handler,"result","评论获取失败");
                }
            }
            else
            {
                MessageUtil.sendMsg(handler,"result","评论获取失败");
            }           
        }
    };  
    
    /**
     * Each comment's "portrait" path is joined to the base URL, fetched at the default portrait
     * size, and made circular. It is stored under "UserportraitBmp", the key the adapter binds to
     * the portrait view.
     */
    private Runnable getBookDetailUseBmpView =new Runnable() {
        
        @Override
        public void run() {
            
            try {
                // An exception on one comment ends the loop there. Comments before it keep their
                // portraits, and later ones have none.
                for(int i = 0;i < BookCommentsDataItem.size();i++)
                {
                    String strUserCover = HttpUtil.getBaseUrl(getActivity()) + BookCommentsDataItem.get(i).get("portrait").toString(); 
                    if(strUserCover != null && !strUserCover.equals(""))
                    {
                        PersonageCommentPicbmp = GlobalFunc.getHttpBitmap(strUserCover, PersonageCommentDefaultPicBmpW, PersonageCommentDefaultPicBmpH);
                        PersonageCommentPicbmp = GlobalFunc.getCircleBitmap(PersonageCommentPicbmp);
                        BookCommentsDataItem.get(i).put("UserportraitBmp", PersonageCommentPicbmp);
                    }
                }
            } catch (Exception e) {  
              e.printStackTrace();
            } 
            
            // The outcome is judged by the bitmap left in the field after the loop, not by how
            // many comments got a portrait.
            if(PersonageCommentPicbmp != null)
            {
                MessageUtil.sendMsg(handler,"result","用户头像图片获取成功");
            }
            else
            {
                MessageUtil.sendMsg(handler,"result","用户头像图片获取失败");
            }                 
        }
        
    };     
    
    
    /**
     * Maps the server's codes 0 to 4 onto the handler's result strings. A null reply counts as
     * failure, and any other code sends nothing, so no toast appears.
     */
    private Runnable BookBorrow = new Runnable() {
        
        @Override
        public void run() {
           
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("bookId", strBookId); 
            Map<String, Object> data = null;
            try {
                data = HttpUtil.getMapData(getActivity(), "appBorrowBook.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            } 
            
            if(data == null)
            {
                MessageUtil.sendMsg(handler,"result","借阅失败");
            }
            else if(data.get("result").equals("0"))
            {
                //借阅成功
                MessageUtil.sendMsg(handler,"result","借阅成功");
            }
            else if(data.get("result").equals("1"))
            {
                //借阅失败
                MessageUtil.sendMsg(handler,"result","借阅失败");
            }
            else if(data.get("result").equals("2"))
            {
                //借阅过着这本书
                MessageUtil.sendMsg(handler,"result","借阅过着这本书");
            }
            else if(data.get("result").equals("3"))
            {
                //本书已经全部借出，请过几天再来借阅
                MessageUtil.sendMsg(handler,"result","本书已经全部借出，请过几天再来借阅");
            }
            else if(data.get("result").equals("4"))
            {
                //您已经超过借书限额，请您先还书后再来借阅
                MessageUtil.sendMsg(handler,"result","您已经超过借书限额，请您先还书后再来借阅");
            }
        }
    };
    /**
     * Code 0 means collected and 1 means failed. A null reply counts as failure, and any other
     * code sends no message.
     */
    private Runnable BookCollect = new Runnable() {
        
        @Override
        public void run() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("bookId", strBookId); 
            Map<String, Object> data = null;
            try {
                data = HttpUtil.getMapData(getActivity(), "appCollectionBook.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            } 
            
            if(data == null)
            {
                MessageUtil.sendMsg(handler,"result","收藏失败");
            }
            else if(data.get("result").equals("0"))
            {
                //收藏成功
                MessageUtil.sendMsg(handler,"result","收藏成功");
            }
            else if(data.get("result").equals("1"))
            {
                //收藏失败
                MessageUtil.sendMsg(handler,"result","收藏失败");
            }
        }
    };
    /**
     * Works the same way as collecting, with the same 0 and 1 codes, but against the recommend
     * action.
     */
    private Runnable BookRecommend = new Runnable() {
        
        @Override
        public void run() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("bookId", strBookId); 
            Map<String, Object> data = null;
            try {
                data = HttpUtil.getMapData(getActivity(), "appRecommendBook.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            } 
            
            if(data == null)
            {
                MessageUtil.sendMsg(handler,"result","推荐失败");
            }
            else if(data.get("result").equals("0"))
            {
                //推荐成功
                MessageUtil.sendMsg(handler,"result","推荐成功");
            }
            else if(data.get("result").equals("1"))
            {
                //推荐失败
                MessageUtil.sendMsg(handler,"result","推荐失败");
            }
        }
    };    
    
    /**
     * One listener serves every clickable view wired in InitLayout and tells them apart by view
     * id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.iv_bookdetailtitlebarback:
                {
                    //删除当前fragment
                    getFragmentManager().popBackStack();
                    break;
                }
            case R.id.llbookDetailsBorDo:
                {
                    // A tap always sends a borrow request, even when the label reads open. Opening
                    // a downloaded book goes through the server's already-borrowed reply.
                    new Thread(BookBorrow).start();
                    break;
                }
            case  R.id.llbookDetailsColDo:
                {
                    //收藏操作
                    if(IsCollect.equals("1"))
                    {
                        Toast.makeText(
                                getActivity(),
                                "该书已收藏",
                                Toast.LENGTH_SHORT).show();                        
                    }
                    else
                    {
                        new Thread(BookCollect).start();
                    }
                    break;
                }
            case  R.id.llbookDetailsRecDo:
                {
                    //推荐操作
                    if(IsRecommend.equals("1"))
                    {
                        Toast.makeText(
                                getActivity(),
                                "该书已推荐",
                                Toast.LENGTH_SHORT).show();                        
                    }
                    else
                    {
                        new Thread(BookRecommend).start();
                    }
                    break;
                }
            case R.id.Btn_ScanOutLine:
                {
                    // The outline page is added on top of this one in bookdetailsframe rather than
                    // replacing it. Because it is on the back stack, back removes it and this page
                    // stays intact.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragment = new BookCityBookDetailsOutLine();
                    Bundle bundle=new Bundle();
                    bundle .putString("BookId",strBookId);         
                    fragment.setArguments(bundle);
                    
                    FragmentTransaction transaction = fragmentManager
                            .beginTransaction();
                    transaction.add(R.id.bookdetailsframe, fragment);
                    transaction
                    .addToBackStack(
                            "BookCityBookDetailsOutLine");
                    transaction.commit();
                    break;
                }
            case R.id.Btn_MoreComment:
                {
                    // Opens only once comments have loaded and the count is not "0". The full list
                    // is passed, while this page shows at most two. The cast requires the reply's
                    // list to implement Serializable.
                    if(strBookCommentDataCout != null && !strBookCommentDataCout.equals("0"))
                    {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Fragment fragment = new BookCityBookDetailsComment();
                        Bundle bundle=new Bundle();
                        bundle.putSerializable("BookCommentsDataItem",(Serializable) BookCommentsDataItem);
                        bundle.putString("BookCommentsCount",strBookCommentDataCout);
                        fragment.setArguments(bundle);
                        
                        FragmentTransaction transaction = fragmentManager
                                .beginTransaction();
                        transaction.add(R.id.bookdetailsframe, fragment);
                        
                        transaction
                        .addToBackStack(
                                "BookCityBookDetailsComment");
                        transaction.commit();  
                    }
                  
                    break;
                }
            default:
                break;
            }
            
            
        }
    };    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The order matters: InitLayout must run before InitbookDetailsInfo, which sets text on
        // the borrow label found there.
        bookInfoDao = new BookInfoDao(getActivity());
        mainview = inflater.inflate(R.layout.bookcitybookdetails,null);
        
        strBookId = (String) getArguments().get("BookId");
        InitLayout();
        InitbookDetailsInfo();
        
        // The thread starts before loadAnimation, but its reply is handled by the handler's looper
        // only after onCreateView returns on that thread, so frameAnimation is already set.
        new Thread(getBookDetailData).start();
        
        loadAnimation();
        
        return mainview;
    }
    
    /**
     * Registers only when not already running, so repeated resumes do not stack receivers. onPause
     * always unregisters, which keeps the two calls paired.
     */
    @Override
    public void onResume() {  
        if(!isRunning)
        {
            receiveBroadCast = new ReceiveBroadCast();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pelviro.reader.download.message");  
            getActivity().registerReceiver(receiveBroadCast, filter);  
        }
        isRunning = true;
        super.onResume();
    }  
    
    /**
     * Finds the views and wires the click listener. It also measures the two default bitmaps whose
     * sizes the download threads use later.
     */
    private void InitLayout()
    {
        ivbookdetailtitlebarback = (ImageView)mainview.findViewById(R.id.iv_bookdetailtitlebarback); 
        ivbookdetailtitlebarback.setOnClickListener(listener); 
        
        mbookDetailsBorDoTv = (TextView)mainview.findViewById(R.id.bookDetailsBorDoTv); 
        RelativeLayout llyborrowDo = (RelativeLayout)mainview.findViewById(R.id.llbookDetailsBorDo); 
        llyborrowDo.setOnClickListener(listener); 
        
        mbookDetailsColDoTv = (TextView)mainview.findViewById(R.id.bookDetailsColDoTv); 
        RelativeLayout llycollectDo = (RelativeLayout)mainview.findViewById(R.id.llbookDetailsColDo); 
        llycollectDo.setOnClickListener(listener); 
        
        mbookDetailsRecDoTv = (TextView)mainview.findViewById(R.id.bookDetailsRecDoTv);
        RelativeLayout llyrecommendDo = (RelativeLayout)mainview.findViewById(R.id.llbookDetailsRecDo); 
        llyrecommendDo.setOnClickListener(listener); 
        
        PdfDefaultBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.pdfdefault);  
        PdfDefaultBitmapW = PdfDefaultBitmap.getWidth();  
        PdfDefaultBitmapH = PdfDefaultBitmap.getHeight();
        
        
        PersonageCommentDefaultPicBmp    = BitmapFactory.decodeResource(getResources(),R.drawable.commentpersonal);
        PersonageCommentDefaultPicBmpW = PersonageCommentDefaultPicBmp.getWidth();
        PersonageCommentDefaultPicBmpH = PersonageCommentDefaultPicBmp.getHeight();
       
        BtnMoreComment = (Button)mainview.findViewById(R.id.Btn_MoreComment);
        BtnMoreComment.setOnClickListener(listener);
        
        BtnScanOutLine = (Button)mainview.findViewById(R.id.Btn_ScanOutLine);
        BtnScanOutLine.setOnClickListener(listener);
        
    }
   
    /**
     * Checks the local record before any network reply arrives. A fully downloaded, unexpired book
     * gets the open label. An expired one loses both its record and its file.
     */
    private void InitbookDetailsInfo()
    {
        //获取图书信息
        Map<String, Object> BookInfoDetails = bookInfoDao.findOne(strBookId);
        if(BookInfoDetails != null)
        {
            // Example: downloadSize 2048 with bookSize 2048 counts as complete. 1024 against 2048
            // does not, so a partial download is left untouched.
            long downloadSize = Long.valueOf(BookInfoDetails.get("downloadSize").toString());
            long bookSize = Long.valueOf(BookInfoDetails.get("bookSize").toString());
            String strexpiredDate = BookInfoDetails.get("expiredDate").toString();
            Date mSystemyDate = new Date();
            Date expiredDate = null;
            try {
                 SimpleDateFormat msimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                 expiredDate= msimpleDateFormat.parse(strexpiredDate);
            }
            catch (Exception e){
                
            }  

            if(BookInfoDetails.size() > 0 && downloadSize >= bookSize)
            {
                //并且没有过期...
                if(!mSystemyDate.after(expiredDate))
                {
                    // Reached when the current time is not after the expiry, so the exact expiry
                    // moment still counts as valid.
                    mbookDetailsBorDoTv.setText("打开");
                }
                else
                {
                    //文件已经过期
                    // Example: stored path "book/", id "123", type "txt" gives ROOT_PATH +
                    // "book/123.txt", where the download saved it.
                    String path = FileUtil.ROOT_PATH+BookInfoDetails.get("path").toString()+strBookId+"."+BookInfoDetails.get("fileType").toString();
                    
                    // The record is deleted before the file, and the file only if it exists. The
                    // label is left for CreateBookItem to set later.
                    bookInfoDao.delete(strBookId);
                    
                    File file = new File(path);
                    if(file.exists())
                    {
                        file.delete();
                    }
                 
                }
            }
        }
    }
    
    /**
     * The loading frames come from the view's background. The handler stops them when details load
     * or fail.
     */
    public void loadAnimation() {
        imgInitIv = (ImageView) mainview.findViewById(R.id.iv_initfill);
        imgInitIv.setBackgroundResource(R.anim.scrolling);
        frameAnimation = (AnimationDrawable) imgInitIv.getBackground();
        frameAnimation.start();
    }    
    
    
    
    /**
     * Sets the three action labels and fills the text views. The download state matters only when
     * the server says the book is borrowed, and a state other than the three listed keeps the
     * earlier label.
     */
    public void CreateBookItem()
    {
        //初始化借阅状态
        if(IsBorrow.equals("1"))
        {
            // The local state separates a book that was borrowed but never fetched from one
            // mid-download or already on disk.
            int state = bookInfoDao.getBookState(strBookId,0);
            if(state == BookInfoDao.BOOK_STATE_NOTEXIST)
            {
                mbookDetailsBorDoTv.setText("借阅");
            }
            else if (state == BookInfoDao.BOOK_STATE_DOWNLOADING)
            {
                mbookDetailsBorDoTv.setText("下载中");
            }
            else if (state == BookInfoDao.BOOK_STATE_DOWNLOADED)
            {
                mbookDetailsBorDoTv.setText("打开");
            }
           
        }
        else
        {
            mbookDetailsBorDoTv.setText("借阅");
        }
        
        //初始化收藏状态
        if(IsCollect.equals("1"))
        {
            mbookDetailsColDoTv.setText("已收藏");
        }
        else
        {
            mbookDetailsColDoTv.setText("收藏");
        }
        
        //初始化推荐状态
        if(IsRecommend.equals("1"))
        {
            mbookDetailsRecDoTv.setText("已推荐");
        }
        else
        {
            mbookDetailsRecDoTv.setText("推荐");
        }
        
        // Each text field below is hidden when its value is empty. Every key must still be
        // present, since toString is called before the empty check.
        TextView BookNameView = (TextView) mainview.findViewById(R.id.bookDetailsBookName);
        String strbookName = BookDetailsDataItem.get("bookName").toString();
        if(strbookName != null && !strbookName.equals(""))
        {
            BookNameView.setText(strbookName);  
        }
        else
        {
            BookNameView.setVisibility(View.GONE);
        }
        
        TextView BookAuthorView = (TextView) mainview.findViewById(R.id.bookDetailsBookAuthor);
        String strauthor = BookDetailsDataItem.get("author").toString();
        if(strauthor != null && !strauthor.equals(""))
        {
            BookAuthorView.setText(strauthor);  
        }
        else
        {
            BookAuthorView.setVisibility(View.GONE);
        }
        
        TextView BookPubView = (TextView) mainview.findViewById(R.id.bookDetailsBookPub);
        String strpublisher = BookDetailsDataItem.get("publisher").toString();
        if(strpublisher != null && !strpublisher.equals(""))
        {
            BookPubView.setText(strpublisher);
        }
        else
        {
            BookPubView.setVisibility(View.GONE);
        }
        
        TextView BookPubDataView = (TextView) mainview.findViewById(R.id.bookDetailsBookPubData);
        String strpublishDate = BookDetailsDataItem.get("publishDate").toString();
        if(strpublishDate != null && !strpublishDate.equals(""))
        {
            BookPubDataView.setText(strpublishDate);
        }
        else
        {
            BookPubDataView.setVisibility(View.GONE);
        }
        
        TextView UseInfoCountBorView = (TextView) mainview.findViewById(R.id.DetailsUseInfoCountBorTv);
        String strborrowTimes = BookDetailsDataItem.get("borrowTimes").toString();
        if(strborrowTimes != null && !strborrowTimes.equals(""))
        {
            UseInfoCountBorView.setText(strborrowTimes);
        }
        else
        {
            UseInfoCountBorView.setVisibility(View.GONE);
        }
        
        UseInfoCountColView = (TextView) mainview.findViewById(R.id.DetailsUseInfoCountColTv);
        String strcollectTimes = BookDetailsDataItem.get("collectTimes").toString();
        if(strcollectTimes != null && !strcollectTimes.equals(""))
        {
            UseInfoCountColView.setText(strcollectTimes);
        }
        else
        {
            UseInfoCountColView.setVisibility(View.GONE);
        }
        
        UseInfoCountRecView = (TextView) mainview.findViewById(R.id.DetailsUseInfoCountRecTv);
        String strrecommendTimes = BookDetailsDataItem.get("recommendTimes").toString();
        if(strrecommendTimes != null && !strrecommendTimes.equals(""))
        {
            UseInfoCountRecView.setText(strrecommendTimes);
        }
        else
        {
            UseInfoCountRecView.setVisibility(View.GONE);
        }
        
        TextView ThoughtsView = (TextView) mainview.findViewById(R.id.bookDetailsThoughts);
        String strThoughts = BookDetailsDataItem.get("intro").toString();
        if(strThoughts != null && !strThoughts.equals(""))
        {
            ThoughtsView.setText(strThoughts);
        }
        else
        {
            ThoughtsView.setVisibility(View.GONE);
        }
        
        TextView MarkView = (TextView) mainview.findViewById(R.id.bookDetailsMark);
        String strMark = BookDetailsDataItem.get("bookTag").toString();
        if(strMark != null && !strMark.equals(""))
        {
            MarkView.setText(strMark);
        }
        else
        {
            MarkView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows at most the first two comments. For example, five comments show the first two, one
     * shows one, and none gives an empty list. A new adapter is built on every call, which is how
     * portraits get redrawn.
     */
    public void CreateCommentItemData()
    {
        //添加Item 将Item，Layout以及动态数组中的内容一一映射 
        YcanGridView BookItemInfogridview =(YcanGridView) mainview.findViewById(R.id.gv_BookDetailsCommentList);          
        List<Map<String,Object>> BookCommentsDataItemTmp = new ArrayList<Map<String,Object>>();  

        if(BookCommentsDataItem.size() >= 2)
        {
            BookCommentsDataItemTmp.add(BookCommentsDataItem.get(0));
            BookCommentsDataItemTmp.add(BookCommentsDataItem.get(1));
        }
        else if(BookCommentsDataItem.size() == 1)
        {
            BookCommentsDataItemTmp.add(BookCommentsDataItem.get(0));
        }
        
        BookDetailsBookCommentAdp mBookDetailsBookCommentAdp = new BookDetailsBookCommentAdp(
                mainview.getContext(),
                BookCommentsDataItemTmp,
                R.layout.bookdetailsbookcommentlistitem,
                new String[] {"UserportraitBmp","submitTime","userName","content"},    //数据项的键，与下面的View一一对应
                new int[] {R.id.BookDetailsCommentUserportrait,R.id.BookDetailsCommentsubmitTime,R.id.BookDetailsuserName,R.id.BookDetailsCommentcontent}    //显示的View，显示的名称。
        );  
        BookItemInfogridview.setAdapter(mBookDetailsBookCommentAdp);
        //消除GridView的选中框
        BookItemInfogridview.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
    }
    
    /**
     * Does nothing if the fragment is detached or the storage check fails. Otherwise the label
     * switches to downloading and DownloadService gets the book id and book resource type.
     */
    private void downloadBook() {

        Activity activity = getActivity();
        if(activity != null)
        {
            if(FileUtil.checkSDCanDownload(activity))
            {
                Toast.makeText(
                        activity,
                        "开始下载",
                        Toast.LENGTH_SHORT).show();
                mbookDetailsBorDoTv.setText("下载中");
                Intent intent =new Intent(activity,DownloadService.class);
                intent.putExtra("bookId", strBookId);
                intent.putExtra("resType", BookInfoDao.TYPE_BOOK);
                activity.startService(intent);  
            }    
        }
    } 
    
    /**
     * The flag is cleared before unregistering, so a broadcast already in flight leaves the label
     * alone.
     */
    @Override
    public void onPause() {  
        isRunning = false;
        getActivity().unregisterReceiver(receiveBroadCast);  
        super.onPause();
    }  
    
    /**
     * Only a "downloadRate" of exactly "100" for this page's book changes the label to open. Any
     * other progress value or book is ignored.
     */
    class ReceiveBroadCast extends BroadcastReceiver {  
        /**
         * Registered without a handler, so onReceive runs on the main thread and may set the label
         * directly.
         */
        @Override  
        public void onReceive(Context context, Intent intent) {  
            Bundle bundle = intent.getExtras();  
            String downloadRate = bundle.getString("downloadRate");
            // strBookId.equals is used here, so a broadcast without a book id simply fails the
            // match.
            if(isRunning && downloadRate.equals("100") && strBookId.equals(bundle.getString("bookId")))
            {
                mbookDetailsBorDoTv.setText("打开");
            }
        }  
    }     
}
