/*
 * Runs the reader's bottom-tab screen, where a radio group picks which fragment fills the content
 * container. The shelf tab is shown directly, while the city and personage tabs first run the
 * login Runnable on a fresh thread. That Runnable reports back to the handler with a "result"
 * string, and the handler either reverts the tab and opens the login page or puts in the fragment
 * for clickRadioButtonId. Shelf fragments call setShowBookShelfMenu and add/removeCheckedBookId to
 * drive an edit mode, which swaps the tab bar for a delete/select/cancel menu and collects
 * selected ids. Deleting removes each book's database row, then the file and cover image paths
 * built from that row.
 */
package com.zalratec.documentreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalratec.bookcity.bookcitymain.BookCityFragment;
import com.zalratec.bookshelf.bookshelfbook.BookShelfBookFragment;
import com.zalratec.bookshelf.bookshelfmain.BookShelfFragment;
import com.zalratec.personage.personagemain.PerSonageFragement;
import com.zalratec.ui.YcanGridView;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.LoginUtil;
import com.pellato.data.util.MessageUtil;
import com.pellato.data.util.PhoneUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 阅读首页<br>
 * Class Name: ReaderMainPage
 */
public class ReaderMainPage extends FragmentActivity {
	private static final String TAG = "ReaderMainPage";
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; onKeyDown compares
	 * the next press against it.
	 */
	private long firstTime = 0;
	/**
	 * True while the shelf edit menu replaces the tab bar; while set, onKeyDown spends the next
	 * key press on closing the menu.
	 */
	private boolean showBookShelfMenu = false;
	/**
	 * Kept free of duplicates by addCheckedBookId; delListener passes the whole list to the DAO in
	 * one query.
	 */
	private List<String> checkedBookIds = new ArrayList<String>();// 选中的书籍ID
	/**
	 * Fragment whose views hold the shelf checkboxes. When null, the grid lookups search this
	 * activity's own view tree instead.
	 */
	private BookShelfBookFragment bookshelfFragment = null;
	private RadioGroup radioGroup;

	/**
	 * Tab restored when the network check or login fails. In the shown code only the shelf case
	 * assigns it, so a revert lands on the shelf tab.
	 */
	private int oldRadioButtonId = R.id.radioBookShelf;// 上一次选中的Radio
	/**
	 * Tab the user last chose. The handler reads it after the login thread finishes, so it
	 * reflects the latest choice rather than the one that started the thread.
	 */
	private int clickRadioButtonId = R.id.radioBookShelf;// 当前选中的RadioID

	private FragmentManager fragmentManager;
	/**
	 * Shared by the tab listener, the handler and initFragment; each path begins a fresh
	 * transaction before using it.
	 */
	private FragmentTransaction transaction;

	/**
	 * Held by the activity so the value outlives the BookCityFragment instances, which are
	 * recreated on every tab switch.
	 */
	private int bookCityItem = 0;

	private int SearchType = 0;

	/**
	 * 本Activity主线程
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.getData().get("result");
			// NeedLogin means neither the stored session nor the silent login succeeded.
			if (result.equals("NeedLogin")) {
				// 保存当前点击的按钮
				int clickedRadioButtonId = clickRadioButtonId;
				// 回退到刚刚点击前的选择
				RadioButton radioButton = (RadioButton) radioGroup
						.findViewById(oldRadioButtonId);
				// Checking the old button fires onCheckedChanged, which in the shelf case
				// overwrites clickRadioButtonId. That is why the id was copied before this call.
				radioButton.setChecked(true);
				// 启动登录页面
				Intent intent = new Intent(ReaderMainPage.this,
						LogEnterPage.class);
				intent.putExtra("clickRadioButtonId", clickedRadioButtonId);
				// Request code 1 goes with the intended tab as an extra; onActivityResult finishes
				// this activity when the login page returns result 1.
				startActivityForResult(intent, 1);
			} else if (result.equals("登录成功")) {
				transaction = fragmentManager.beginTransaction();
				Fragment fragment = null;
				if (clickRadioButtonId == R.id.radioBookCity) {
					fragment = new BookCityFragment();
				} else if (clickRadioButtonId == R.id.radioPersonage) {
					fragment = new PerSonageFragement();
				}
				// Fragment stays null when clickRadioButtonId is the shelf, for example when the
				// user switched back to the shelf while the login thread was running. The shelf is
				// then shown with a toast instead.
				if(fragment == null){
					fragment = new BookShelfFragment();
					RadioButton radioButton = (RadioButton) radioGroup
							.findViewById(R.id.radioBookShelf);
					radioButton.setChecked(true);
					Toast.makeText(ReaderMainPage.this, "请不要频繁操作", Toast.LENGTH_SHORT)
					.show();
				}
				transaction.replace(R.id.content, fragment);
				// The login thread may end after the page has gone to the background.
				transaction.commitAllowingStateLoss();
			}
		}
	};
	/**
	 * 登录业务
	 */
	private Runnable login = new Runnable() {

		@Override
		public void run() {
			// 判断是否已登录
			if (LoginUtil.isLogin(ReaderMainPage.this)) {
				Log.d(TAG, "已登录");
				MessageUtil.sendMsg(handler, "result", "登录成功");
			} else {// 不知道自己登录状态
				// Only a return value of 1 counts as success; any other value sends NeedLogin.
				if (LoginUtil.login(ReaderMainPage.this) == 1) {
					// 登录成功
					MessageUtil.sendMsg(handler, "result", "登录成功");
				} else {
					MessageUtil.sendMsg(handler, "result", "NeedLogin");
				}
			}

		}

	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		fragmentManager = getSupportFragmentManager();
		radioGroup = (RadioGroup) findViewById(R.id.radioBottomTabGroup);
		Intent intent = getIntent();
		// The launching intent must carry a "clickRadioButtonId" extra; it chooses the first tab
		// shown.
		clickRadioButtonId = intent.getExtras().getInt("clickRadioButtonId");
		RadioButton radioButton = (RadioButton) radioGroup
				.findViewById(clickRadioButtonId);
		// The button is checked before the listener is attached below, so no onCheckedChanged
		// fires here. initFragment then shows that tab without a login check.
		radioButton.setChecked(true);
		initFragment();
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the two online tabs need the network; the shelf can always be selected.
				if (!PhoneUtil.isNetworkAvailable(ReaderMainPage.this
						.getBaseContext())
						&& (checkedId == R.id.radioBookCity || checkedId == R.id.radioPersonage)) { // 判断网络
					Toast.makeText(ReaderMainPage.this.getBaseContext(),
							"网络没有开启", Toast.LENGTH_SHORT).show();
					RadioButton radioButton = (RadioButton) radioGroup
							.findViewById(oldRadioButtonId);
					// Re-checking the old button fires this listener again with that id, which
					// passes the check and rebuilds that tab.
					radioButton.setChecked(true);
				} else {
					// Pops synchronously so no fragment pushed onto the back stack of the previous
					// tab stays above the new one.
					while (fragmentManager.getBackStackEntryCount() > 0) {
						fragmentManager.popBackStackImmediate();
					}
					transaction = fragmentManager.beginTransaction();
					switch (checkedId) {
					case R.id.radioBookShelf:
						Fragment shelfFragment = new BookShelfFragment();
						transaction.replace(
								R.id.content, shelfFragment);
						oldRadioButtonId = R.id.radioBookShelf;
						clickRadioButtonId = R.id.radioBookShelf;
						break;
					case R.id.radioBookCity:
						clickRadioButtonId = R.id.radioBookCity;
						new Thread(login).start();
						break;
					case R.id.radioPersonage: // 个人中心
						clickRadioButtonId = R.id.radioPersonage;
						new Thread(login).start();
						break;
					}
					// For the login tabs this commits an empty transaction. Their fragment is
					// added later by handleMessage once login succeeds. handleMessage also comes here,
					// perhaps in the background, when it rechecks the previous tab.
					transaction.commitAllowingStateLoss();
				}
			}
		});
	}

	/**
	 * 从登录页面返回
	 * 
	 * @param requestCode
	 *            请求码
	 * @param resultCode
	 *            返回结果码
	 * @param data
	 *            返回的数据包
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The login page is expected to return an intent with a "result" int extra.
		int result = data.getExtras().getInt("result");

		if (result == 1) {
			finish();
		}
	}

	/**
	 * Any id other than city or personage falls to the shelf. A plain commit is used here because
	 * this runs inside onCreate.
	 */
	private void initFragment() {
		transaction = fragmentManager.beginTransaction();
		Fragment fragment = null;
		switch (clickRadioButtonId) {
		case R.id.radioPersonage: // 个人
			fragment = new PerSonageFragement();
			break;
		case R.id.radioBookCity: // 书城
			fragment = new BookCityFragment();
			break;
			default : // 书架
				fragment = new BookShelfFragment();
				break;
		}
		transaction.replace(R.id.content, fragment);
		transaction.commit();
	}

	/**
	 * Called when a button is pressed. <br>
	 * Method Name: onKeyDown<br>
	 * 
	 * @param keyCode
	 * @param event
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the menu is shown, any key only closes it, and the false return leaves the key
		// event unconsumed.
		if (showBookShelfMenu) {
			setShowBookShelfMenu(false);
		} else {
			// Keys other than back fall through to the true return at the end, so they are
			// consumed and do nothing.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (fragmentManager
						.getBackStackEntryCount() == 0) {
					long secondTime = System.currentTimeMillis();
					// Example: presses at 10,000 ms and 10,500 ms differ by 500, which is at most
					// 800, so the second press finishes. A press 900 ms later would show the toast
					// again.
					if (secondTime - firstTime > 800) {
						Toast.makeText(this.getBaseContext(),
								"再按一次退出程序", Toast.LENGTH_SHORT).show();
						firstTime = secondTime;
					} else {
						this.finish();
					}
				} else {
					// Pops one fragment asynchronously instead of leaving the activity.
					fragmentManager.popBackStack();
				}

			}
			return true;
		}
		return false;
	}

	public boolean isShowBookShelfMenu() {
		return showBookShelfMenu;
	}

	/**
	 * Public entry for shelf fragments. It stores the fragment before toggling so that the hide
	 * path searches that fragment's views.
	 */
	public void setShowBookShelfMenu(boolean showBookShelfMenu,
			BookShelfBookFragment bookshelfFragment) {
		this.bookshelfFragment = bookshelfFragment;
		setShowBookShelfMenu(showBookShelfMenu);
	}

	/**
	 * Showing hides the tab bar and wires the three menu buttons. Hiding clears and hides the
	 * checkboxes in up to four grids, then drops the fragment reference.
	 */
	private void setShowBookShelfMenu(boolean showBookShelfMenu) {
		this.showBookShelfMenu = showBookShelfMenu;
		View menu = findViewById(R.id.menu_bookshelf);
		View radioGroup = findViewById(R.id.radioBottomTabGroup);
		if (showBookShelfMenu) {
			menu.setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.GONE);

			Button delBtn = (Button) findViewById(R.id.btn_bookshelf_del);
			Button selectBtn = (Button) findViewById(R.id.btn_bookshelf_select);
			Button cancelBtn = (Button) findViewById(R.id.btn_bookshelf_cancel);
			// The label starts at a count of 1; later counts come from changeDelBtnText.
			delBtn.setText("删除(1)");

			delBtn.setOnClickListener(delListener);
			selectBtn.setOnClickListener(selectListener);
			cancelBtn.setOnClickListener(cancelListener);
		} else {
			// INVISIBLE rather than GONE keeps the menu's layout space reserved.
			menu.setVisibility(View.INVISIBLE);
			radioGroup.setVisibility(View.VISIBLE);
			// 清除书籍阅读选中
			YcanGridView mediaGrid;
			if (bookshelfFragment == null) {
				mediaGrid = (YcanGridView) findViewById(R.id.bookshelf_media); // 多媒体书籍网格
			} else {
				mediaGrid = (YcanGridView) bookshelfFragment.getView()
						.findViewById(R.id.bookshelf_media); // 多媒体书籍网格
			}
			if (mediaGrid != null) {
				// Stopping at childCount - 1 skips the last child, the add tile. A grid with zero
				// or one child runs no iterations.
				for (int i = 0; i < mediaGrid.getChildCount() - 1; i++) { // 排除最后的添加按钮
					View book = mediaGrid.getChildAt(i);
					CheckBox checkBox = (CheckBox) book
							.findViewById(R.id.item_checkbox);
					checkBox.setChecked(false);
					checkBox.setVisibility(View.INVISIBLE);
				}
			}

			YcanGridView bookList;
			if (bookshelfFragment == null) {
				bookList = (YcanGridView) findViewById(R.id.bookshelf_list); // 书籍列表
			} else {
				bookList = (YcanGridView) bookshelfFragment.getView().findViewById(R.id.bookshelf_list); // 书籍列表
			}
			if (bookList != null) {
				for (int i = 0; i < bookList.getChildCount() - 1; i++) { // 排除最后的添加按钮
					View book = bookList.getChildAt(i);
					CheckBox checkBox = (CheckBox) book
							.findViewById(R.id.item_checkbox);
					checkBox.setChecked(false);
					checkBox.setVisibility(View.INVISIBLE);
				}
			}

			YcanGridView bookGrid;
			if (bookshelfFragment == null) {
				bookGrid = (YcanGridView) findViewById(R.id.bookshelf_grid); // 书籍网格
			} else {
				bookGrid = (YcanGridView) bookshelfFragment.getView()
						.findViewById(R.id.bookshelf_grid); // 书籍网格
			}
			if (bookGrid != null) {
				for (int i = 0; i < bookGrid.getChildCount() - 1; i++) { // 排除最后的添加按钮
					View book = bookGrid.getChildAt(i);
					CheckBox checkBox = (CheckBox) book
							.findViewById(R.id.item_checkbox);
					checkBox.setChecked(false);
					checkBox.setVisibility(View.INVISIBLE);
				}
			}
			
			YcanGridView selfResGrid;
			if (bookshelfFragment == null) {
				selfResGrid = (YcanGridView) findViewById(R.id.bookshelf_selfres); // 自添加书籍
			} else {
				selfResGrid = (YcanGridView) bookshelfFragment.getView()
						.findViewById(R.id.bookshelf_selfres); // 自添加书籍
			}
			if (selfResGrid != null) {
				for (int i = 0; i < selfResGrid.getChildCount() - 1; i++) { // 排除最后的添加按钮
					View book = selfResGrid.getChildAt(i);
					CheckBox checkBox = (CheckBox) book
							.findViewById(R.id.item_checkbox);
					checkBox.setChecked(false);
					checkBox.setVisibility(View.INVISIBLE);
				}
			}
			// The next lookup falls back to the activity's views until a fragment is passed in
			// again. checkedBookIds is left as it is on this path.
			bookshelfFragment = null;
		}
	}

	private View.OnClickListener delListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Button delBtn = (Button) v;
			// The button's own label acts as the selection count, so a label of 删除(0) shows the
			// toast instead of deleting.
			if (!delBtn.getText().equals("删除(0)")) {
				BookInfoDao bookInfoDao = new BookInfoDao(ReaderMainPage.this);
				// The type picks the DAO query and the path layout: 1 uses the stored path as is,
				// 0 appends bookId and fileType, 2 appends bookId and the extension of reciter,
				// and any other type gets an empty path.
				int type = bookshelfFragment.getType();
				List<Map<String, Object>> books = bookInfoDao.findListByIds(
						checkedBookIds, type);
				String filename;
				for (Map<String, Object> book : books) {
					String bookId = book.get("bookId").toString();
					String path;
					String imagePath = "";
					String bookCover = book.get("coverType").toString(); // 图片名称
					if (!bookCover.equals("")) {
						String imageExt = FileUtil.getCoverExtension(bookCover);
						// For example, coverType "a.jpg" and bookId "42" give IMAGE_PATH + the
						// type's dir + "42.jpg".
						imagePath = FileUtil.IMAGE_PATH + FileUtil.getDirByType(type) + bookId
								+ imageExt;
					}
					if (type == 1) {
						path = FileUtil.ROOT_PATH + book.get("path").toString();
					} else if (type == 0) {
						path = FileUtil.ROOT_PATH + book.get("path").toString() + bookId + "."
								+ book.get("fileType").toString();
					} else if (type == 2) {
						filename = book.get("reciter").toString();
						// Example: reciter "voice.mp3", path "a/" and bookId "7" give ROOT_PATH +
						// "a/7.mp3". A reciter without a dot gives lastIndexOf -1, so the whole
						// name becomes the extension.
						path = FileUtil.ROOT_PATH + book.get("path").toString() + bookId
								+ "." + filename.substring(filename.lastIndexOf(".") + 1);
					} else {
						path = "";
					}
					// The row is deleted before the files. The results of the file deletions are
					// not checked, so a failed file delete still leaves the row gone.
					bookInfoDao.delete(bookId, bookshelfFragment.getType());
					File file = new File(path);
					if (file.exists()) {
						// A directory's direct children are deleted first, because File.delete
						// fails on a directory that is not empty. Nested subdirectories that are
						// not empty stay behind.
						if (file.isDirectory()) {
							File[] files = file.listFiles();
							if (files != null) {
								for (File f : files) {
									f.delete();
								}
							}
						}
						file.delete();
					}
					file = new File(imagePath);
					if (file.exists()) {
						if (file.isDirectory()) {
							File[] files = file.listFiles();
							if (files != null) {
								for (File f : files) {
									f.delete();
								}
							}
						}
						file.delete();
					}
				}
				// Order matters here. The ids are cleared and the fragment's onResume reloads the
				// shelf before setShowBookShelfMenu(false) sets bookshelfFragment to null.
				checkedBookIds.clear();
				bookshelfFragment.onResume();
				setShowBookShelfMenu(false);
			} else {
				Toast.makeText(ReaderMainPage.this, "请选择要删除的书籍",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	private View.OnClickListener selectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Checks every box in the four grids, skipping the last child of each. It does not
			// touch checkedBookIds itself.
			YcanGridView bookList;
			if (bookshelfFragment == null) {
				bookList = (YcanGridView) ReaderMainPage.this
						.findViewById(R.id.bookshelf_list); // 书籍列表
			} else {
				bookList = (YcanGridView) bookshelfFragment.getView()
						.findViewById(R.id.bookshelf_list); // 书籍列表
			}
			if (bookList != null) {
				for (int i = 0; i < bookList.getChildCount() - 1; i++) { // 排除最后的添加按钮
					View book = bookList.getChildAt(i);
					CheckBox checkBox = (CheckBox) book
							.findViewById(R.id.item_checkbox);
					checkBox.setChecked(true);
				}
			}

			YcanGridView bookGrid;
			if (bookshelfFragment == null) {
				bookGrid = (YcanGridView) ReaderMainPage.this
						.findViewById(R.id.bookshelf_grid); // 书籍网格
			} else {
				bookGrid = (YcanGridView) bookshelfFragment.getView()
						.findViewById(R.id.bookshelf_grid); // 书籍网格
			}
			if (bookGrid != null) {
				for (int i = 0; i < bookGrid.getChildCount() - 1; i++) {
					View book = bookGrid.getChildAt(i); // 排除最后的添加按钮
					CheckBox checkBox = (CheckBox) book
							.findViewById(R.id.item_checkbox);
					checkBox.setChecked(true);
				}
			}

			YcanGridView mediaGrid;
			if (bookshelfFragment == null) {
				mediaGrid = (YcanGridView) ReaderMainPage.this
						.findViewById(R.id.bookshelf_media); // 多媒体书籍网格
			} else {
				mediaGrid = (YcanGridView) bookshelfFragment.getView()
						.findViewById(R.id.bookshelf_media); // 多媒体书籍网格
			}
			if (mediaGrid != null) {
				for (int i = 0; i < mediaGrid.getChildCount() - 1; i++) {
					View book = mediaGrid.getChildAt(i); // 排除最后的添加按钮
					CheckBox checkBox = (CheckBox) book
							.findViewById(R.id.item_checkbox);
					checkBox.setChecked(true);
				}
			}

			YcanGridView selfResGrid;
			if (bookshelfFragment == null) {
				selfResGrid = (YcanGridView) ReaderMainPage.this
						.findViewById(R.id.bookshelf_selfres); // 自添加书籍
			} else {
				selfResGrid = (YcanGridView) bookshelfFragment.getView()
						.findViewById(R.id.bookshelf_selfres); // 自添加书籍
			}
			if (selfResGrid != null) {
				for (int i = 0; i < selfResGrid.getChildCount() - 1; i++) {
					View book = selfResGrid.getChildAt(i); // 排除最后的添加按钮
					CheckBox checkBox = (CheckBox) book
							.findViewById(R.id.item_checkbox);
					checkBox.setChecked(true);
				}
			}

		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same as closing the menu with a key press.
			setShowBookShelfMenu(false);
		}
	};

	/**
	 * 改变删除按钮文字
	 * 
	 * @param num
	 */
	private void changeDelBtnText(int num) {
		Button delBtn = (Button) findViewById(R.id.btn_bookshelf_del);
		// For example, a num of 3 gives the label 删除(3), which delListener later compares against
		// the zero-count label.
		delBtn.setText("删除(" + num + ")");
	}

	public void addCheckedBookId(String bookId) {
		// Adding an id twice leaves one entry, but the label is refreshed either way.
		if (!checkedBookIds.contains(bookId)) {
			checkedBookIds.add(bookId);
		}
		changeDelBtnText(checkedBookIds.size());
	}

	public void removeCheckedBookId(String bookId) {
		// Removing an absent id changes nothing, but the label is still refreshed.
		if (checkedBookIds.contains(bookId)) {
			checkedBookIds.remove(bookId);
		}
		changeDelBtnText(checkedBookIds.size());
	}

	public void removeAllCheckedBookId() {
		// Clears the ids without updating the delete button label.
		checkedBookIds.clear();
	}

	public int getBookCityItem() {
		return bookCityItem;
	}

	public void setBookCityItem(int bookCityItem) {
		this.bookCityItem = bookCityItem;
	}

	public int getBookCitySearchType() {
		return SearchType;
	}

	public void setBookCitySearchType(int SearchType) {
		this.SearchType = SearchType;
	}

}
