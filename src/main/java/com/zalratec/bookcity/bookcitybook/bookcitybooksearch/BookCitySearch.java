/*
 * Searches one of three catalogues, chosen by the search type the activity holds when the view is
 * created. Each text change stores the key and, if it is not blank, reloads the inherited list
 * with the pop-list settings; blank text clears the page instead. A keyboard search action, or a
 * keyword sent by the page through getSearchKeyWord, loads the full result list and hides the
 * keyboard. Both loaders rewrite the inherited request fields and params and then call initView,
 * so the most recent call decides what the WebView shows. Tapping a result opens the details
 * fragment that matches the search type, on the back stack.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybooksearch;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.bookcity.bookcitymedia.bookcitymediadetails.BookCityMediaDetails;
import com.zalratec.bookcity.bookcityselfres.bookcityselfresdetails.BookCitySelfResDetails;
import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderMainPage;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.pellato.data.util.MessageUtil;
import com.pellato.data.util.StringUtils;

public class BookCitySearch extends DocumentReadDataListFragment {
    private EditText searchText = null;
    /**
     * Updated on every text change by the watcher, and sent as the "keyword" param by both
     * loaders.
     */
    private String key = "";
    /**
     * Read once in onCreateView. Only 0, 1 and 2 are handled by the loaders and by PageItemGoto; 0
     * opens book details, 1 media details and 2 self-resource details.
     */
    private int searchType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.searchbookcity, null);

        searchType = ((ReaderMainPage) getActivity()).getBookCitySearchType();
        initSearchWord();
        // Makes the soft keyboard show a search key, which reaches onEditorAction as
        // IME_ACTION_SEARCH.
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mainView.findViewById(R.id.editSearWord), InputMethodManager.SHOW_FORCED);
        searchText.addTextChangedListener(textWatcher);
        return mainView;

    }

    /**
     * 初始化检索关键字
     */
    private void initSearchWord() {
        TextView SearchCancel = (TextView) mainView.findViewById(R.id.tvSearCancel);
        searchText = (EditText) mainView.findViewById(R.id.editSearWord);

        SearchCancel.setOnClickListener(listener);
        searchText.setOnClickListener(listener);
        searchText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                searchWordAction(actionId);
                // Returning true consumes every editor action, including the ones searchWordAction
                // ignores.
                return true;
            }

        });
    }

    /**
     * 实现检索搜索
     */
    private void searchWordAction(int actionId) {
        switch (actionId) {
            // 点击输入软键盘搜索键
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_SEARCH:
                String KeyWord = searchText.getText().toString();
                // Only truly empty text is rejected, so whitespace-only text is still searched
                // here, while the watcher treats it as blank.
                if (KeyWord.length() == 0) {
                    Toast.makeText(getActivity(), "请输入所要查询书目关键字", Toast.LENGTH_SHORT).show();
                } else {
                    // The loader sends the watcher's key rather than KeyWord; the two match
                    // because the watcher stores every change.
                    setSarchBookListData();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                }
                break;
            default:
                break;
        }
    }

    private void setSarchBookListData() {
        if (searchType == 0) {
            strrequestPage = "file:///android_asset/pages/booklist.html";
            strrequestheader = "queryBook.action";
            strsubitemkey = "books";
            // put overwrites any earlier keyword in the shared params map, so repeated searches do
            // not pile up keys.
            params.put("keyword", key);
            addParams("type", 0);
        } else if (searchType == 1) {
            strrequestPage = "file:///android_asset/pages/booklist.html";
            strrequestheader = "queryMedia.action";
            strsubitemkey = "source";
            params.put("keyword", key);
            addParams("type", 2);
        } else if (searchType == 2) {
            addParams("type", 0);
            // Unlike the other two branches, type is added before the request fields are set; the
            // order has no effect here because nothing in between reads params.
            strrequestPage = "file:///android_asset/pages/selfreslist.html";
            strrequestheader = "querySelfResource.action";
            strsubitemkey = "source";
            params.put("keyword", key);
        }
        strlog = "BookSearch";
        fragmentManager = getActivity().getSupportFragmentManager();
        // Calling initView again reloads the WebView with the fields just set.
        initView();
    }

    /**
     * Differs from the full list in its page for type 0, and in the type param for types 0 (1
     * here, 0 there) and 2 (3 here, 0 there).
     */
    private void setSarchBookPopListData() {
        if (searchType == 0) {
            strrequestPage = "file:///android_asset/pages/selfreslist.html";
            strrequestheader = "queryBook.action";
            strsubitemkey = "books";
            params.put("keyword", key);
            addParams("type", 1);
        } else if (searchType == 1) {
            strrequestPage = "file:///android_asset/pages/selfreslist.html";
            strrequestheader = "queryMedia.action";
            strsubitemkey = "source";
            params.put("keyword", key);
            addParams("type", 2);
        } else if (searchType == 2) {
            strrequestPage = "file:///android_asset/pages/selfreslist.html";
            strrequestheader = "querySelfResource.action";
            strsubitemkey = "source";
            params.put("keyword", key);
            addParams("type", 3);
        }
        strlog = "BookSearch";
        fragmentManager = getActivity().getSupportFragmentManager();
        initView();
    }

    /*
     * 处理动作事件
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvSearCancel:
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    // Returns to whatever screen added this search onto the back stack.
                    getFragmentManager().popBackStack();
                    break;
                default:
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable arg0) {

        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            key = s.toString();
            // Whitespace-only text counts as blank, so it clears the results instead of querying.
            if (StringUtils.isNoneBlank(s)) {
                setSarchBookPopListData();
            } else {
                webView.loadUrl("javascript:clearData()");
            }
        }

    };

    /**
     * The bundle key depends on the target fragment: "BookId", "mediaId" or "selfresId".
     */
    @Override
    public void PageItemGoto(String strresourceid) {
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        if (searchType == 0) {
            fragment = new BookCityBookDetails();
            bundle.putString("BookId", strresourceid);
        } else if (searchType == 1) {
            fragment = new BookCityMediaDetails();
            bundle.putString("mediaId", strresourceid);
        } else if (searchType == 2) {
            fragment = new BookCitySelfResDetails();
            bundle.putString("selfresId", strresourceid);
        }

        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.addToBackStack("SearchBookDetails");
        transaction.commit();
    }

    @JavascriptInterface
    public void getSearchKeyWord(String strKeyWord) {
        // Called from page JavaScript off the UI thread, so the keyword is handed to the handler.
        MessageUtil.sendMsg(handler, strKeyWord);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // setText fires the text watcher, which updates key and may load the pop list, before
            // the full list below is loaded with that key.
            searchText.setText(msg.getData().getString("result"));
            setSarchBookListData();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    };
}
