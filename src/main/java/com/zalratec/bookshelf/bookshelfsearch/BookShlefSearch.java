/*
 * Looks up the local shelf database by book name and lists the hits in a grid. onCreateView reads
 * the placeholder cover's size, wires the cancel link and the keyboard's search action, and raises
 * the keyboard. A search replaces searchData, which the grid's adapter and the tap listener both
 * read by position. A tapped hit is passed by type and bookId to the shelf fragment found in the
 * same fragment manager. Cancel hides the keyboard and pops this screen off the back stack.
 */
package com.zalratec.bookshelf.bookshelfsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zalratec.bookshelf.bookshelfbook.BookShelfAdapter;
import com.zalratec.bookshelf.bookshelfmain.BookShelfFragment;
import com.zalratec.documentreader.R;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.BookInfoDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shelf search screen. Looks up the local shelf by book name, over all three types (book, media,
 * self resource). A hit opens exactly as a tap on it in its shelf page does.
 */
public class BookShlefSearch extends Fragment {
	private View mainView = null;
	private EditText searchText = null;
	private YcanGridView searchGrid = null;
	private List<Map<String, Object>> searchData = null;
	private BookInfoDao bookInfoDao = null;
	/**
	 * Pixel size of the pdfdefault drawable, passed to BookShelfAdapter.setCover for every row
	 * that is not a self resource.
	 */
	private int bmpW,bmpH;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.searchbookshelf, null);
		// Setting any click listener, even null, makes the root view clickable, so taps on empty
		// areas do not reach the shelf beneath it.
		mainView.setOnClickListener(null);
		
		bookInfoDao = new BookInfoDao(getActivity());
		//获取图片默认的大小（宽和高）
		Bitmap pdfdefaultbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdfdefault);
		bmpW = pdfdefaultbitmap.getWidth();
		bmpH = pdfdefaultbitmap.getHeight();
		
		initSearchWord();
		// Must follow initSearchWord, which assigns searchText; called before it, this line would
		// throw a NullPointerException.
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED raises the keyboard as the screen opens, so the user can type at once
		// without tapping the field.
		imm.showSoftInput(mainView.findViewById(R.id.editSearWord), InputMethodManager.SHOW_FORCED);
		return mainView;
	}

	/**
	 * 初始化检索关键字
	 */
	private void initSearchWord() {
		TextView SearchCancel = (TextView) mainView.findViewById(R.id.tvSearCancel);
		searchText = (EditText) mainView.findViewById(R.id.editSearWord);
		searchGrid = (YcanGridView) mainView.findViewById(R.id.gv_booksearch);

		SearchCancel.setOnClickListener(listener);
		searchText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchWordAction(actionId);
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
				// Only a length of zero is refused: a keyword of spaces is still searched. After
				// the toast, the grid keeps the previous results.
				if (KeyWord.length() == 0) {
					Toast.makeText(getActivity(), "请输入所要查询书目关键字", Toast.LENGTH_SHORT).show();
				} else {
					setSarchBookListData(KeyWord);

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 按书名模糊查询书架，显示结果列表
	 */
	private void setSarchBookListData(String KeyWord) {
		// A null result is treated as no hits, so getCount returns 0 and the grid shows empty.
		searchData = bookInfoDao.findList(KeyWord);
		if (searchData == null)
			searchData = new ArrayList<Map<String, Object>>();
		// Each search sets a new adapter. The tap listener reads searchData when tapped, so a
		// position always indexes the list the grid is showing.
		searchGrid.setAdapter(new SearchListAdapter());
		searchGrid.setOnItemClickListener(openBook);
		searchGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * A hit is handed to the shelf page of its type, which opens it as if its own row were
	 * tapped: the reader, the download service, the media details or another application.
	 */
	private AdapterView.OnItemClickListener openBook = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, Object> info = searchData.get(position);
			// The stored value is converted with toString before parsing, so "type" may hold a
			// number or a string. A non-numeric value throws NumberFormatException.
			int type = Integer.parseInt(info.get("type").toString());
			// Only the first BookShelfFragment found is used. If none is attached to this manager,
			// the tap does nothing.
			for (Fragment fragment : getFragmentManager().getFragments()) {
				if (fragment instanceof BookShelfFragment) {
					((BookShelfFragment) fragment).getBookShelfPage(type).openShelfItem(info.get("bookId").toString());
					break;
				}
			}
		}
	};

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
					// Hiding the keyboard first, while searchText is still attached, lets its
					// window token reach the input method manager.
					getFragmentManager().popBackStack();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 搜索结果列表：封面、到期标记、书名、作者。Covers and the expiry badge follow the shelf's
	 * rows; self resources show the self-resource icon as on their shelf page.
	 */
	class SearchListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return searchData.size();
		}

		@Override
		public Object getItem(int position) {
			return searchData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions; openBook indexes searchData with the position instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.booksearchlistitem, parent, false);
			Map<String, Object> rowData = searchData.get(position);
			int type = Integer.parseInt(rowData.get("type").toString());
			
			ImageView thumbnail = (ImageView) view.findViewById(R.id.bookSearchThumbnail);
			// Type 2 rows always show the fixed self-resource icon. Types 0 and 1 get their cover
			// from BookShelfAdapter.setCover.
			if (type == 2)
				thumbnail.setImageResource(R.drawable.selfres);
			else
				BookShelfAdapter.setCover(thumbnail, rowData, type, bmpW, bmpH);
			
			ImageView expiredView = (ImageView) view.findViewById(R.id.book_search_overdue_image);
			// The badge is shown only for type 0 rows whose expiredDate BookShelfAdapter.isExpired
			// accepts. INVISIBLE, not GONE, keeps the badge's space in every row.
			if (type == 0 && BookShelfAdapter.isExpired(rowData.get("expiredDate").toString())) {
				expiredView.setVisibility(View.VISIBLE);
			} else {
				expiredView.setVisibility(View.INVISIBLE);
			}
			
			((TextView) view.findViewById(R.id.bookSearchName)).setText(rowData.get("bookName").toString());
			((TextView) view.findViewById(R.id.bookSearchAuthor)).setText(rowData.get("author").toString());
			return view;
		}
	}
}
