/*
 * Runs the user's personal page: a WebView page from the app assets, filled by two background
 * requests, one for the profile with its note and collection counts and one for the message list.
 * Each background task and each JavaScript-callable method does its network work off the UI
 * thread, then posts a result string to handler. The handler switches on that string to update the
 * page through javascript: URLs, show toasts, start downloads or open a reader. Downloads run in
 * DownloadService and report progress by broadcast, which a receiver registered between onResume
 * and onPause turns into a button label.
 */
package com.zalratec.personage.personagemain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalratec.bookcity.bookcitybook.bookcitybookdetails.BookCityBookDetails;
import com.zalratec.bookread.bookreadpdf.pdfviewshow.PDFViewShowActivity;
import com.zalratec.bookread.bookreadtxt.txtviewshow.BookReadViewShow;
import com.zalratec.documentreader.R;
import com.zalratec.personage.personageaccountset.AccountSet;
import com.zalratec.personage.personagecollect.PersonageCollect;
import com.zalratec.personage.personagemessage.PersonageMessage;
import com.zalratec.personage.personagenotebook.PersonageNoteBook;
import com.zalratec.ui.DocumentReadDataListFragment;
import com.pellato.data.dao.BookInfoDao;
import com.pellato.data.dao.PersonageMessageDao;
import com.pellato.data.service.DownloadService;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerSonageFragement extends DocumentReadDataListFragment {
	/**
	 * Whole getUserInfo.action response, written by the background thread.
	 */
	private Map<String, Object> PersonageData = null;
	/**
	 * The response's "user" map, set only when result is "0"; both header icons and the handler
	 * read it, so it stays null until then.
	 */
	private Map<String, Object> PersonageDataItem = null;
	private ImageView PersonageSet = null;
	private ImageView PersonageSetEmail = null;
	/**
	 * Filled on the handler's thread from PersonageDataItem, then passed to the message and
	 * account fragments.
	 */
	private String strPersonageUseId = null;
	private String strPersonageName = "";
	/**
	 * True between onResume and onPause; it keeps the receiver from being registered twice and
	 * makes onReceive ignore broadcasts while paused.
	 */
	private boolean isRunning = false;
	/**
	 * Parsed from the user info; stays 0 until that arrives and is sent to the page as it stands.
	 */
	private int collectionCount;
	private int noteCount;

	private PersonageMessageDao mPersonageMessageDao = null;

	private Map<String, Object> MessageData = null;
	/**
	 * The response's "message" list, kept even when the result code is not "0".
	 */
	private List<Map<String, Object>> MessageDataItem = null;
	/**
	 * Server base URL joined to the portrait path from the user info.
	 */
	private String headImageUrl = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Settings for the inherited list-fragment fields: local page, request action, log tag and
		// item key.
		strrequestPage = "file:///android_asset/pages/personage.html";
		strrequestheader = "getBookCommentSquare.action";
		strlog = "PerSonageFragement";
		strsubitemkey = "bookComment";

		mainView = inflater.inflate(R.layout.personage, null);
		fragmentManager = getActivity().getSupportFragmentManager();
		
		initView();

		// Created before the threads start because IsHasNewMeaasge queries it once the message
		// result is handled.
		mPersonageMessageDao = new PersonageMessageDao(getActivity());

		initLayout();

		// The two requests run in parallel, so their results reach handler in either order.
		new Thread(getpPersonageInfo).start();
		new Thread(getMessageInfo).start();
		return mainView;
	}

	private void initLayout() {
		PersonageSet = (ImageView) mainView.findViewById(R.id.Iv_setup);
		PersonageSet.setOnClickListener(listener);

		PersonageSetEmail = (ImageView) mainView.findViewById(R.id.Iv_email);
		PersonageSetEmail.setOnClickListener(listener);

	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A transaction is begun on every click but committed only in the branches that
			// navigate.
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			switch (v.getId()) {
			case R.id.Iv_email:
				// Message navigation is gated on the message list; the portrait, read from the user
				// info, stays null until that has arrived.
				if (MessageDataItem != null) {
					Fragment fragment = new PersonageMessage();
					Bundle bundle = new Bundle();
					bundle.putString("userName", strPersonageName);
					String struserPic = PersonageDataItem == null ? null : PersonageDataItem.get("portrait")
							.toString();
					bundle.putString("portrait", struserPic);
					bundle.putSerializable("MessageItems",
							(Serializable) MessageDataItem);
					bundle.putString("portrait", struserPic);
					bundle.putString("UserId", strPersonageUseId);
					fragment.setArguments(bundle);

					// Replaces this fragment, while the account screen below is added on top of
					// it.
					transaction.replace(R.id.content, fragment);
					transaction.addToBackStack("PersonageMessage");
					transaction.commit();
				} else {
					Toast.makeText(getActivity(), "您好，暂时无消息信息...",
							100).show();
				}
				break;
			case R.id.Iv_setup:
				// The account screen opens only after user info has arrived; before that the click
				// does nothing.
				if (PersonageDataItem != null) {
					Fragment fragment = new AccountSet();
					Bundle bundle = new Bundle();
					bundle.putString("userName", strPersonageName);
					String struserPic = PersonageDataItem.get("portrait")
							.toString();
					bundle.putString("portrait", struserPic);
					bundle.putString("UserId", strPersonageUseId);
					fragment.setArguments(bundle);

					transaction.add(R.id.content, fragment);
					transaction.addToBackStack("AccountSet");
					transaction.commit();
				}
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Keeps the blocking HTTP call off the UI thread; only the handler touches views afterwards.
	 */
	private Runnable getpPersonageInfo = new Runnable() {
		public void run() {
			getpPersonageInfoData();
		}
	};
	
	private Runnable getMessageInfo = new Runnable() {
		public void run() {
			getpMessageInfoData();
		}
	};

	/**
	 * Requests the profile; on success stores the user map, builds headImageUrl and parses both
	 * counts before posting the success string.
	 */
	public void getpPersonageInfoData() {

		Map<String, Object> params = new HashMap<String, Object>();
		try {

			PersonageData = HttpUtil.getMapData(getActivity()
					.getBaseContext(), "getUserInfo.action", params);
			if (PersonageData != null) {
				// Result "0" marks success; any other code, or no response, posts the generic
				// failure string.
				if (PersonageData.get("result").equals("0")) {
					PersonageDataItem = (Map<String, Object>) PersonageData
							.get("user");
					String strPersonagePic = PersonageDataItem.get("portrait")
							.toString();
					headImageUrl = HttpUtil.getBaseUrl(getActivity())
							+ strPersonagePic;
					// A non-numeric count throws, the catch below only prints it, and no message
					// is posted, so the header is not loaded from this request.
					collectionCount = Integer.parseInt(PersonageDataItem.get("collectCount").toString());
					noteCount = Integer.parseInt(PersonageDataItem.get("noteCount").toString());
					MessageUtil.sendMsg(handler, "result", "个人信息获取成功");
				} else {
					MessageUtil.sendMsg(handler, "result", "获取失败");
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "获取失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Requests the message list with empty parameters and posts a result string for handler.
	 */
	public void getpMessageInfoData() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			MessageData = HttpUtil.getMapData(getActivity()
					.getBaseContext(), "getMessage.action", params);
			if (MessageData != null) {
				// Stored before the result code is checked, so the mail icon navigates whenever
				// the list field is present.
				MessageDataItem = (List<Map<String, Object>>) MessageData
						.get("message");
				if (MessageData.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "消息获取成功");
				} else {
					MessageUtil.sendMsg(handler, "result", "获取失败");
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "获取失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs the UI side of every background result, keyed by the "result" string; collect and
	 * borrow results also carry "BookId".
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.getData().get("result");
			// The user-info success and the page's own getUserInfo request share this branch, so
			// the header can be reloaded whichever finishes first.
			if (result.equals("个人信息获取成功")||(result.equals("发送用户信息") )) {
				if (PersonageDataItem != null) {
					strPersonageUseId = PersonageDataItem.get("userId")
							.toString();
					strPersonageName = PersonageDataItem.get("userName")
							.toString();
				}
				// For name "Ann", 3 notes and 5 collections this calls
				// loadHeaderData('Ann',3,5,'…') with the escaped image URL last; before user info
				// arrives it sends an empty name, zero counts and an empty URL.
				webView.loadUrl("javascript:loadHeaderData("
						+jsString(strPersonageName) + ","+noteCount+","+collectionCount+","+jsString(headImageUrl)+")");

			} else if (result.equals("消息获取成功")) {
				// Only the mail icon's image changes; the returned flag is not used here.
				IsHasNewMeaasge();
			} else if (result.equals("文件收藏成功")) {
				String strBookId = (String) msg.getData().get("BookId");
				// Flips the page's collect label for that book to the collected text.
				webView.loadUrl("javascript:setCollectionTxt(" + jsString(strBookId)
						+ ",'已收藏')");
			} else if (result.equals("文件取消收藏成功")) {
				String strBookId = (String) msg.getData().get("BookId");
				webView.loadUrl("javascript:setCollectionTxt(" + jsString(strBookId)
						+ ",'收藏')");
			} else if (result.equals("文件借阅成功")) {
				String strBookId = (String) msg.getData().get("BookId");
				downloadBook(strBookId);
			} else if (result.equals("借阅过这本书")) {
				String strBookId = (String) msg.getData().get("BookId");
				// 查询数据库是否有这本书
				BookInfoDao bookInfoDao = new BookInfoDao(getActivity());
				Map<String, Object> bookInfo = bookInfoDao.findOne(strBookId);
				if (bookInfo == null) {
					Toast.makeText(getActivity(), "借阅过这本书,但文件不存在,重新下载",
							100).show();
					downloadBook(strBookId);
				} else {
					// A record whose downloaded byte count is below the book size counts as
					// incomplete and is fetched again.
					long downloadSize = Long.valueOf(bookInfo.get(
							"downloadSize").toString());
					long bookSize = Long.valueOf(bookInfo.get("bookSize")
							.toString());
					if (downloadSize < bookSize) {
						Toast.makeText(getActivity(), "借阅过这本书,但文件不完整,重新下载",
								100).show();
						downloadBook(strBookId);
					} else {
						// If storage cannot be used, nothing happens and no message is shown.
						if (FileUtil.checkSDCanUse(getActivity())) {
							// Path built from the record: ROOT_PATH, the stored folder, the book
							// id and its file type.
							String filepathtmp = FileUtil.ROOT_PATH
									+ bookInfo.get("path").toString()
									+ strBookId + "." + bookInfo.get("fileType").toString();
							File file = new File(filepathtmp);
							if (!file.exists()) {
								Toast.makeText(getActivity(), "借阅过这本书,但文件不存在,重新下载",
										100).show();
								// The record is removed before the download restarts, because it
								// points at a file that is gone.
								bookInfoDao.delete(strBookId, BookInfoDao.TYPE_BOOK);
								downloadBook(strBookId);
							} else {
								String fileType = bookInfo.get("fileType")
										.toString();
								String password = bookInfo.get("key")
										.toString();
								String pageNum = bookInfo.get("pageNum")
										.toString();
								String bookName = bookInfo.get("bookName")
										.toString();
								String fileAuthor = bookInfo.get("author")
										.toString();
								// The reader opens the copy under BOOK_PATH, which is checked
								// separately below for existence and non-zero length.
								String filepathtmp1=FileUtil.BOOK_PATH+strBookId + "." + fileType;
								
									// Passed on as an int extra; a non-numeric value throws here.
									String type=bookInfo.get("type").toString();
									File CurFile = new File(filepathtmp1);
									if(CurFile.exists()&&(CurFile.length()!=0)){
										// Only pdf and txt open a reader; any other type does
										// nothing.
										if (fileType.equalsIgnoreCase("pdf")) {
											startActivity(new Intent(getActivity(),
													PDFViewShowActivity.class)
													.putExtra("filePath", filepathtmp1)
													.putExtra("password", password)
													.putExtra("currentPage", pageNum)
													.putExtra("bookId", strBookId)
													.putExtra("bookName", bookName)
													.putExtra("type",
															Integer.parseInt(type))
													.putExtra("fileAuthor",fileAuthor));
										}
										else if(fileType.equalsIgnoreCase("txt"))
										{
											startActivity(new Intent(getActivity(),
													BookReadViewShow.class)
													.putExtra("filePath", filepathtmp1)
													.putExtra("password", password)
													.putExtra("currentPage", pageNum)
													.putExtra("bookId", strBookId)
													.putExtra("bookName", bookName)
													.putExtra("type",
															Integer.parseInt(type))
													.putExtra("fileAuthor",fileAuthor));
										}										
									}else{
										Toast.makeText(getActivity(), "文件不存在",
												Toast.LENGTH_SHORT).show();
									}
									
							}
						}
					}
				}
			} else if (result.equals("本书已经全部借出,请过几天再来借阅")) {
				Toast.makeText(getActivity(), "本书已经全部借出,请过几天再来借阅",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("文件借阅失败")) {
				Toast.makeText(getActivity(), "文件借阅失败", Toast.LENGTH_SHORT)
						.show();
			} else if (result.equals("您已经超过借书限额，请您先还书后再来借阅")) {
				Toast.makeText(getActivity(), "您已经超过借书限额，请您先还书后再来借阅",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Builds a single-quoted JavaScript string literal for the javascript: URLs; null becomes the
	 * text null through String.valueOf.
	 */
	private static String jsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Letters and digits in any script pass through, so page text in Chinese is not
			// escaped.
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append("'").toString();
	}

	/**
	 * Looks up each server message id in the local message store; the first one not found there
	 * shows the new-mail icon and returns false. If the list is null, empty or fully stored, the
	 * plain icon is set and true is returned.
	 */
	private boolean IsHasNewMeaasge() {
		if (MessageDataItem != null) {
			for (int i = 0; i < MessageDataItem.size(); i++) {
				String MessageId = MessageDataItem.get(i).get("id").toString();
				List<Map<String, Object>> MessageDataTmp = mPersonageMessageDao
						.find(MessageId);
				if (MessageDataTmp == null) {
					PersonageSetEmail.setBackgroundResource(R.drawable.emailnew);
					return false;
				}
			}
		}
		PersonageSetEmail.setBackgroundResource(R.drawable.email);
		return true;
	}

	// 跳转系列
	@Override
	public void PageItemGoto(String strresourceid) {
		// Opens the detail screen for the given resource id, added on top of this fragment with a
		// back-stack entry.
		Fragment fragment = new BookCityBookDetails();
		Bundle bundle = new Bundle();
		bundle.putString("BookId", strresourceid);
		fragment.setArguments(bundle);

		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.content, fragment);
		transaction.addToBackStack("BookCityBookDetails");
		transaction.commit();
	}

	// 给网页提供的方法
	@JavascriptInterface
	public void getUserInfo() {
		// Sends the same header refresh as a user-info success, using whatever data is stored now.
		MessageUtil.sendMsg(handler, "result", "发送用户信息");

	}

	@JavascriptInterface
	public void showCollections() {
		// Posted to openFragement so the fragment transaction runs on that handler's thread rather
		// than in the JavaScript call.
		MessageUtil.sendMsg(openFragement, "type", "0");
	}

	@JavascriptInterface
	public void showNotes() {
		MessageUtil.sendMsg(openFragement, "type", "1");
	}

	@JavascriptInterface
	public void collectionBook(String strBookId, String isCollected) {
		Map<String, Object> params = null;
		try {
			params = new HashMap<String, Object>();
			params.put("bookId", strBookId);
			String action = "";
			if (isCollected.equals("0")) {
				action = "appCollectionBook.action";
			} else {
				action = "appEscCollection.action";
			}
			Map<String, Object> BookCollectResult = HttpUtil.getMapData(
					getActivity(), action, params);
			if (BookCollectResult != null) {
				if (BookCollectResult.get("result").equals("0")) {
					Bundle bundletmp = new Bundle();
					bundletmp.putString("BookId", strBookId);
					if (action.equals("appCollectionBook.action")) {
						bundletmp.putString("result", "文件收藏成功");
					} else {
						bundletmp.putString("result", "文件取消收藏成功");
					}
					MessageUtil.sendMsg(handler, bundletmp);
				} else {
					MessageUtil.sendMsg(handler, "result", "获取失败");
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "获取失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void borrowBook(String strBookId, String isBorrowed) {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("bookId", strBookId);
			Map<String, Object> BookBorrowResult = HttpUtil.getMapData(
					getActivity(), "appBorrowBook.action", params);
			// Every response gets a bundle with the book id; the result text depends on the
			// server's code.
			if (BookBorrowResult != null) {
				Bundle bundletmp = new Bundle();
				bundletmp.putString("BookId", strBookId);

				// Codes map as 0 borrowed, 1 failed, 2 already borrowed, 3 all copies out, 4
				// borrowing limit reached.
				if (BookBorrowResult.get("result").equals("0")) {
					bundletmp.putString("result", "文件借阅成功");
				} else if (BookBorrowResult.get("result").equals("1")) {
					bundletmp.putString("result", "文件借阅失败");
				} else if (BookBorrowResult.get("result").equals("2")) {
					bundletmp.putString("result", "借阅过这本书");
				} else if (BookBorrowResult.get("result").equals("3")) {
					bundletmp.putString("result", "本书已经全部借出,请过几天再来借阅");
				} else if (BookBorrowResult.get("result").equals("4")) {
					bundletmp.putString("result", "您已经超过借书限额，请您先还书后再来借阅");
				}
				MessageUtil.sendMsg(handler, bundletmp);
			} else {
				MessageUtil.sendMsg(handler, "result", "获取失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts DownloadService for the book only when FileUtil allows a download, and sets the
	 * page's borrow button to the downloading label first.
	 */
	private void downloadBook(String strBookId) {
		if (FileUtil.checkSDCanDownload(getActivity())) {
			Toast.makeText(getActivity(), "开始下载", Toast.LENGTH_SHORT).show();
			webView.loadUrl("javascript:setBorrowTxt(" + jsString(strBookId) + ",'下载中')");
			Intent intent = new Intent(getActivity(), DownloadService.class);
			intent.putExtra("bookId", strBookId);
			intent.putExtra("resType", BookInfoDao.TYPE_BOOK);
			getActivity().startService(intent);
		}
	}

	@Override
	public void onResume() {
		// Registers the download-progress receiver once per resume; onPause unregisters it and
		// clears the flag.
		if (!isRunning) {
			receiveBroadCast = new ReceiveBroadCast();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelviro.reader.download.message");
			getActivity().registerReceiver(receiveBroadCast, filter);
		}
		isRunning = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		isRunning = false;
		getActivity().unregisterReceiver(receiveBroadCast);
		super.onPause();
	}

	class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both extras are read before the isRunning check, so a broadcast without extras
			// throws even while paused.
			String downloadRate = intent.getExtras().getString("downloadRate");
			String strBookId = intent.getExtras().getString("bookId");
			if (isRunning) {
				// Only a rate of exactly "100" changes the page, switching that book's button to
				// the open label.
				if (downloadRate.equals("100")) {
					webView.loadUrl("javascript:setBorrowTxt(" + jsString(strBookId)
							+ ",'打开')");
				}
			}
		}
	}

	private ReceiveBroadCast receiveBroadCast;
	
	/**
	 * Opens the collection list for type "0" or the note list for type "1", both built on the same
	 * asset page with different actions and item keys and sharing one back-stack name.
	 */
	private Handler openFragement = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String type = (String) msg.getData().get("type");
			if(type.equals("0")){
				PersonageCollect PersonageCollectFragment = new PersonageCollect();
				// Each target fragment gets its type through addParams as well as the page
				// settings in its arguments bundle.
				PersonageCollectFragment.addParams("type", 0);
				Bundle bundle = new Bundle();
				bundle.putString("requestPage", "file:///android_asset/pages/noteandcollectbooklist.html");
				bundle.putString("requestheader", "getUserCollectionBook.action");
				bundle.putString("itemkey", "userCollectionBook");
				bundle.putString("log", "PersonageCollectFragment");

				PersonageCollectFragment.setArguments(bundle);
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.content, PersonageCollectFragment);
				transaction.addToBackStack("PersonageNoteandCollect");
				transaction.commit();
				
			}
			else if(type.equals("1")){
				PersonageNoteBook PersonageNoteBookFragment = new PersonageNoteBook();
				PersonageNoteBookFragment.addParams("type", 1);
				
				Bundle bundle = new Bundle();
				bundle.putString("requestPage", "file:///android_asset/pages/noteandcollectbooklist.html");
				bundle.putString("requestheader", "getUserBookNote.action");
				bundle.putString("itemkey", "userBookNote");
				bundle.putString("log", "PersonageNoteBookFragment");

				PersonageNoteBookFragment.setArguments(bundle);

				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.content, PersonageNoteBookFragment);
				transaction.addToBackStack("PersonageNoteandCollect");
				transaction.commit();
			}
			
		}
	};

}
