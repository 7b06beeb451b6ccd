/*
 * Lists one book's notes and lets the user delete them one at a time. bindNote fills each row from
 * its data map and note XML. getView gives each row a delete icon that saves the row's position
 * and note id and opens a bottom popup, which is built once in the constructor. Confirming starts
 * a worker thread that posts the delete to the server. The main-thread handler then lowers the
 * count label, drops the row from the shared data list and refreshes the list.
 */
package com.zalratec.personage.personagenotebook;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.zalratec.globalfunc.XMLHandler;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonageNoteBookDetailsAdp extends BaseAdapter{
	private Context context = null;
	private List<? extends Map<String, ?>> mData;
	/**
	 * Id of the note chosen for deletion; the delete icon's listener sets it and
	 * DeleteNoteBookDetailsData sends it as noteId.
	 */
	private String strNoteID = "";
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mLayoutInflater;
	private TextView bookNoteDetailsCount = null;
	/**
	 * Note total shown in bookNoteDetailsCount; it is parsed from the constructor string and
	 * lowered by one per confirmed delete.
	 */
	private int itemCount = 0;
	/**
	 * Position of the last tapped row; the handler removes this index from mData once the server
	 * confirms the delete.
	 */
	private int CurClickPos = 0;
	/**删除菜单界面*/
	private PopupWindow popupWindowdelmenu = null;
	/**删除菜单布局*/
	private View llypersonagenotebookdelmenu = null;
	/**
	 * Screen size from the caller; the popup takes the full width and a third of this height.
	 */
	private int ScreenW = 0;
	private int SCreenH = 0;
	private String mstrBookId = "";

	/**
	 * stritemCount must be a decimal integer string, or Integer.parseInt throws. CreateDelMenu
	 * runs last because it sizes the popup from ScreenW and SCreenH, so they must already be
	 * assigned. The adapter must be built on a Looper thread such as the main thread, since the
	 * handler field binds to the constructing thread's Looper.
	 */
	public PersonageNoteBookDetailsAdp(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, TextView bookNoteDetailsCount,String stritemCount,int ScreenW,int SCreenH,String strBookId) {
		this.context = context;
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bookNoteDetailsCount = bookNoteDetailsCount;
		this.itemCount = Integer.parseInt(stritemCount);
		this.ScreenW = ScreenW;
		this.SCreenH = SCreenH;
		mstrBookId = strBookId;
		CreateDelMenu();
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, so the listener set below closes over exactly this row's
		// position.
		View view = mLayoutInflater.inflate(mResource, parent, false);
		bindNote(view, mData, position, mFrom, mTo);

		ImageView mbookNoteDetailDel = (ImageView) view.findViewById(R.id.bookNoteDetailDel);
		mbookNoteDetailDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values go into fields because the popup and the worker thread read them
				// later, after this listener has returned.
				CurClickPos = position;
				strNoteID = mData.get(CurClickPos).get("id").toString();
				// 显示窗口
				popupWindowdelmenu.showAtLocation(mLayoutInflater.inflate(R.layout.personagenotebookdetails, null),
						Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
			}
		});

		return view;
	}

	/**
	 * Fills a note row (add time, page, note type, selected text, note text) from the row map and
	 * its "context" note XML. BookNoteAdapter shows the readers' notes with it too.
	 */
	public static void bindNote(View view, List<? extends Map<String, ?>> mData, int position, String[] mFrom, int[] mTo) {
		// mTo[i] and mFrom[i] pair by index: 0 add time, 1 page, 2 note type from the XML, 3
		// selected text, 4 note text. Entries past 4 are ignored, mFrom needs at least as many
		// entries as mTo, and each looked-up value must be non-null because toString is called on
		// it.
		TextView Tv_AddTime = null;
		TextView booknotepage = null;
		TextView booknotecontent = null;
		TextView Tv_NoteBookInfo = null;
		for (int i = 0; i < mTo.length; ++i) {
			if (i == 0) {
				Tv_AddTime = (TextView) view.findViewById(mTo[0]);
				String strAddTime = mData.get(position).get(mFrom[i])
						.toString();
				// An empty add time shows the placeholder 0000-00-00 instead of a blank cell.
				if (strAddTime == null || strAddTime.equals("")) {
					strAddTime = "0000-00-00";
				}
				Tv_AddTime.setText(strAddTime);
			} else if (i == 1) {
				booknotepage = (TextView) view.findViewById(mTo[i]);
				String strbooknotepage = mData.get(position).get(mFrom[i])
						.toString();
				// An empty page leaves the text the row layout already has.
				if (strbooknotepage == null || strbooknotepage.equals("")) {

				} else {
					booknotepage.setText(strbooknotepage);
				}
			} else if (i == 2) {
				booknotecontent = (TextView) view.findViewById(mTo[i]);
				String strbooknotecontent = mData.get(position).get(mFrom[i])
						.toString();
				if (strbooknotecontent == null || strbooknotecontent.equals("")) {

				} else {
					// One handler parses twice: first the note XML for its type and Data part,
					// then that part wrapped in a Data element to pull out the note text.
					XMLHandler handler = new XMLHandler();
					GlobalFunc.parse(strbooknotecontent, handler);
					String strType = handler.getType();
					String StrData = "<Data>" + handler.getData() + "</Data>";
					GlobalFunc.parse(StrData, handler);
					String strNotes = handler.getNotes();
					// Any note text wins and labels the row as an annotation. Otherwise type 9
					// shows highlight, type 10 shows underline, and any other non-empty type
					// leaves the view's text unchanged.
					if (strNotes == null || strNotes.equals("")) {
						if (strType == null || strType.equals("")) {
							booknotecontent.setText("");
						} else {
							if (strType.equals("9")) {
								booknotecontent.setText("类型:高亮");
							} else if (strType.equals("10")) {
								booknotecontent.setText("类型:下划线");
							}
						}
					} else {
						booknotecontent.setText("类型:批注");
					}
				}
			} else if (i == 3) {
				booknotecontent = (TextView) view.findViewById(mTo[i]);
				String strbooknotecontent = mData.get(position).get(mFrom[i])
						.toString();
				if (strbooknotecontent == null || strbooknotecontent.equals("")) {
					booknotecontent.setText("");
				} else {
					XMLHandler handler = new XMLHandler();
					GlobalFunc.parse(strbooknotecontent, handler);
					String strSelText = handler.getSelText();
					if (strSelText == null || strSelText.equals("")) {
						booknotecontent.setText("");
					} else {
						// Non-empty selected text is indented with four leading spaces.
						booknotecontent.setText("    " + strSelText);
					}
				}
			}else if (i == 4) {
				Tv_NoteBookInfo = (TextView) view.findViewById(mTo[i]);
				String strNoteBookInfo = mData.get(position).get(mFrom[i])
						.toString();
				// A missing note XML and an XML without note text both show the no-notes message
				// in red, only with different alpha values.
				if (strNoteBookInfo == null || strNoteBookInfo.equals("")) {
					Tv_NoteBookInfo.setTextColor(0x99FF0000);
					Tv_NoteBookInfo.setText("  无笔记信息");
				}else{
					XMLHandler handler = new XMLHandler();
					GlobalFunc.parse(strNoteBookInfo, handler);
					String StrData = "<Data>" + handler.getData() + "</Data>";
					GlobalFunc.parse(StrData, handler);
					String strNotes = handler.getNotes();
					if (strNotes == null || strNotes.equals("")) {
						Tv_NoteBookInfo.setTextColor(0x66FF0000);
						Tv_NoteBookInfo.setText("  无笔记信息");
					} else {
						Tv_NoteBookInfo.setText(strNotes);
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the network delete so the confirm button can run it off the main thread.
	 */
	private Runnable DeleteNoteBookDetails = new Runnable() {
		@Override
		public void run() {
			DeleteNoteBookDetailsData();
		}
	};

	/**
	 * Sends noteId and bookId to the deleteUserBookNote action. A result of 0 posts the success
	 * text that the handler matches on. A null response or any other result posts a failure text
	 * that the handler ignores, and an exception is only printed and posts nothing.
	 */
	public void DeleteNoteBookDetailsData() {
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("noteId", strNoteID);
			params.put("bookId", mstrBookId);
			Map<String, Object> DeleteBookDetailsResult = HttpUtil
					.getMapData(context,
							"deleteUserBookNote.action", params);
			if (null != DeleteBookDetailsResult) {
				if (DeleteBookDetailsResult.get("result").equals("0")) {
					MessageUtil.sendMsg(handler, "result", "获取成功");
				} else {
					MessageUtil.sendMsg(handler, "result", "数据加载失败！");
				}
			} else {
				MessageUtil.sendMsg(handler, "result", "数据加载失败！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the success text triggers an update. For example, itemCount 12 becomes 11 and the label
	 * reads 共11条笔记. The row at CurClickPos then leaves mData, which is the same list object the
	 * caller passed in.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.getData().get("result");
			if (result.equals("获取成功")) {
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				itemCount = itemCount - 1;
				bookNoteDetailsCount.setText("共" + String.valueOf(itemCount) + "条笔记");
				mData.remove(CurClickPos);
				notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * 创建删除菜单
	 */
	private void CreateDelMenu() {
		// Built once per adapter and reused for every row's delete tap; both buttons share the
		// listener below, which tells them apart by view id.
		llypersonagenotebookdelmenu = mLayoutInflater.inflate(R.layout.personagenotebookdelmenu, null);
		
		Button btnDelOk = (Button) llypersonagenotebookdelmenu.findViewById(R.id.btn_delok);
		btnDelOk.setOnClickListener(listener);
		
		Button btnDelCancel = (Button) llypersonagenotebookdelmenu.findViewById(R.id.btn_delcancel);
		btnDelCancel.setOnClickListener(listener);
		
		// 设置窗体宽度、高度
		popupWindowdelmenu = new PopupWindow(llypersonagenotebookdelmenu,ScreenW, SCreenH / 3);

		// With ScreenW 1080 and SCreenH 1920, the popup above is 1080 by 640 pixels.
		popupWindowdelmenu.setBackgroundDrawable(new BitmapDrawable()); // 要为popWindow设置一个背景才有效
		popupWindowdelmenu.setFocusable(true); // 使点击手机的取消键时,菜单会隐藏
		popupWindowdelmenu.setOutsideTouchable(true); // 使点击外部取消popWindow
		popupWindowdelmenu.setTouchInterceptor(new OnTouchListener() { // 为了点击弹出菜单，非菜单项的其他区域时，菜单自动消失(必须加上这一监听)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only touches outside the popup dismiss it and are consumed; all others return
				// false so the menu buttons still get them.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindowdelmenu.dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Confirming dismisses the menu before starting the delete thread, which reads the
			// strNoteID and mstrBookId already set.
			case R.id.btn_delok:
				popupWindowdelmenu.dismiss();
				new Thread(DeleteNoteBookDetails).start();
				break;
			case R.id.btn_delcancel:
				popupWindowdelmenu.dismiss();
				break;
			default:
				break;
			}
		}
	};
}
