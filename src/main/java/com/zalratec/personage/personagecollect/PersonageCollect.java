/*
 * Shows the user's collected documents as a list fragment. onCreateView copies the page, header,
 * log and item key arguments into inherited fields, inflates the layout, and wires up the back
 * button and title. Tapping an item pushes a book-details fragment. collectionBook, called from
 * page script, sends a collect or uncollect request and packs the outcome into a Bundle. It hands
 * that Bundle to a Handler, which shows a toast and, on success, calls the page's script back.
 */
package com.zalratec.personage.personagecollect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.documentreader.R;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;
import com.pellato.data.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

//我的收藏
public class PersonageCollect extends DocumentReadDataListFragment {




    /**
     * The back arrow pops this fragment off the back stack; other view ids are ignored.
     */
    private View.OnClickListener listener =new View.OnClickListener(){



		@Override
		public void onClick(View v) {
			switch (v.getId()) {    
			case R.id.iv_personageNoteandCollectBookback:
				getFragmentManager().popBackStack();
				break;

			}
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calling toString on get throws if requestPage, requestheader or itemkey is missing. log
        // is only cast, so it may be null.
        strrequestPage = getArguments().get("requestPage").toString();// 传递过来的值
        strrequestheader= getArguments().get("requestheader").toString();
        strlog=(String) getArguments().get("log");
        strsubitemkey=getArguments().get("itemkey").toString();
        mainView = inflater.inflate(R.layout.personagenoteandcollect, null);
        // fragmentManager must be set here before PageItemGoto runs, since that method builds its
        // transaction from it.
        fragmentManager=getActivity().getSupportFragmentManager();
        initView();
        initlayout();
          return mainView;
    }

    private void initlayout() {
        ImageView Iv_personageNoteBookback=(ImageView) mainView.findViewById(R.id.iv_personageNoteandCollectBookback);
        Iv_personageNoteBookback.setOnClickListener(listener);
        TextView Tv_personageNoteBookandCollecttip=(TextView) mainView.findViewById(R.id.tv_personageNoteBookandCollecttip);
        Tv_personageNoteBookandCollecttip.setText("我的收藏");
    }
    @Override
    public void PageItemGoto(String strresourceid) {
    	BookCityBookDetails myFragment = new BookCityBookDetails();
		Bundle arguments = new Bundle();
		arguments.putString("BookId", strresourceid);
		myFragment.setArguments(arguments);
		// Using add rather than replace keeps this list alive under the details view, and the
		// back-stack entry lets Back return to it.
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.content, myFragment);
        transaction.addToBackStack("BookCityBookDetails");
		transaction.commit();
    }

    
    @JavascriptInterface
    public void collectionBook(String strBookId,String isCollected){
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("bookId", strBookId);
            String action;
            // An isCollected of "0" means the book is not yet collected, so it is collected; any
            // other value uncollects it. A null value throws and ends in the catch.
            if(isCollected.equals("0")){
                action="appCollectionBook.action";
            }else{
                action="appEscCollection.action";
            }
            Map<String, Object> BookCollectResult = HttpUtil.getMapData(getActivity(), action, params);
            Bundle bundle = new Bundle();
            if (BookCollectResult!=null) {
                // Only a "0" result counts as success and carries bookId. An exception here
                // sends the failure message too.
                if(BookCollectResult.get("result").equals("0")){
                    bundle.putString("bookId",strBookId);
                    if(action.equals("appCollectionBook.action")) {
                        bundle.putString("msg", "文件收藏成功");
                    }else{
                        bundle.putString("msg", "文件取消收藏成功");
                    }
                }else {
                    bundle.putString("msg", "操作失败");
                }
            } else {
                bundle.putString("msg", "操作失败");
            }
            // Methods exposed to JavaScript do not run on the UI thread, so the toast and script
            // call go through the Handler.
            MessageUtil.sendMsg(collectionBookHandler, bundle);
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtil.sendMsg(collectionBookHandler, "msg", "操作失败");
        }
    }
    /**
     * A Handler built without a Looper binds to the thread that creates this fragment, so
     * handleMessage runs there.
     */
    private Handler collectionBookHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("msg");
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            String bookId = msg.getData().getString("bookId");
            // Only successes carry bookId, so failures just show the toast. Both success cases
            // make the same collectBookResult call, so the script is not told which action
            // finished.
            if(StringUtils.isNoneBlank(bookId)) {
                if (message.equals("文件收藏成功")) {
                    webView.loadUrl("javascript:collectBookResult('"+bookId+"')");
                } else if (message.equals("文件取消收藏成功")) {
                    webView.loadUrl("javascript:collectBookResult('"+bookId+"')");
                }
            }
        }

    };
    
}
