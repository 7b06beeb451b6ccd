package com.zalratec.bookshelf.bookshelfbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.zalratec.globalfunc.GlobalFunc;
import com.pellato.data.util.AESEncryptUtil;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.StringUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 书架（图书）适配器，网格和列表两种行布局共用。from/to按下标绑定：0-封面，1-书名，2-阅读位置，
 * 3-复选框（文字为bookId），4-作者（只有列表有）。最后一行是“去书城”的占位行，其coverType是图片资源id。
 */
public class BookShelfAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int resource;
	private int gridviewMode;//1-表格形式，2-列表形式，先按书名排序，3-列表形式，先按作者排序
	private String[] from;
	private int[] to;
	private List<Map<String, Object>> data;
	protected int type = 0;//类型，0-图书，1-多媒体
	private int bmpW,bmpH;

	public BookShelfAdapter(Context context,
			List<Map<String, Object>> data, int resource, int gridviewMode,
			String[] from, int[] to) {
		this.data = data;
		this.resource = resource;
		this.gridviewMode = gridviewMode;
		this.from = from;
		this.to = to;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//封面按默认封面的大小显示
		Bitmap pdfdefaultbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pdfdefault);
		bmpW = pdfdefaultbitmap.getWidth();
		bmpH = pdfdefaultbitmap.getHeight();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(resource, parent, false);
		// The placeholder row only shows its picture.
		boolean isShowReadRate = position != data.size() - 1;
		Map<String, Object> rowData = data.get(position);
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			String val = rowData.get(from[i]).toString();
			if (i == 0) {
				setCover((ImageView) v, rowData, type, bmpW, bmpH);
			} else if (i == 1) {
				TextView tx = (TextView) v;
				tx.setText(val);
			} else if (i == 3) {
				// The shelf reads the bookId back from the checkbox text when deleting.
				CheckBox tx = (CheckBox) v;
				tx.setText(val);
				tx.setVisibility(View.INVISIBLE);
			} else {
				if (isShowReadRate) {
					TextView tx = (TextView) v;
					tx.setText(val);
				}
			}
		}
		
		// While the file is partly downloaded the read position gives way to the progress, in the
		// same words the shelf's download receiver writes into this view.
		long downloadSize = 0l;
		if(rowData.containsKey("downloadSize")){
			downloadSize = Long.valueOf(rowData.get("downloadSize").toString());
		}
		long bookSize = Long.valueOf(rowData.get("bookSize").toString());
		if (downloadSize > 0 && downloadSize < bookSize ) {
			TextView itemRead = (TextView) view.findViewById(R.id.item_read);
			int rate = (int) ((downloadSize * 100) / bookSize);
			itemRead.setText("已下载" + rate + "%");
		}
		
		//借阅到期标记，书架点击时据此拒绝打开
		if (type == 0 && rowData.containsKey("expiredDate")) {
			ImageView expiredView = (ImageView) view.findViewById(R.id.item_overdue_image);
			if (isExpired(rowData.get("expiredDate").toString())) {
				expiredView.setVisibility(View.VISIBLE);
			} else {
				expiredView.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}
	
	/**
	 * 设置封面。The placeholder's coverType is a drawable id. A cover path is shown from the
	 * copy the shelf caches under IMAGE_PATH, named bookId plus the path's extension. Without
	 * a cached copy the default cover for the file type is used.
	 */
	public static void setCover(ImageView iv, Map<String, Object> rowData, int type, int bmpW, int bmpH) {
		Object imageUrl = rowData.get("coverType");
		if (imageUrl instanceof Integer) {
			iv.setImageResource((Integer) imageUrl);
		} else {
			String bookCover = imageUrl.toString();
			String path = "";
			if (StringUtils.isNoneBlank(bookCover)) {
				//缓存到本地的封面图片
				path = FileUtil.IMAGE_PATH + FileUtil.getDirByType(type)
						+ rowData.get("bookId").toString() + FileUtil.getCoverExtension(bookCover);
			}
			if (!path.equals("") && new File(path).exists()) {
				//大图片的压缩
				Bitmap Bmp = BitmapFactory.decodeFile(path);
				iv.setImageBitmap(GlobalFunc.getLocalBitmap(Bmp, bmpW, bmpH));
			} else {
				//默认封面图片
				String strfiletype = rowData.get("fileType").toString();
				if (strfiletype.equalsIgnoreCase("TXT"))
					iv.setImageResource(R.drawable.txtdefault);
				else if (strfiletype.equalsIgnoreCase("PDF"))
					iv.setImageResource(R.drawable.pdfdefault);
			}
		}
	}
	
	/**
	 * The stored expiry is encrypted with the DAO's key and decrypts to "yyyy-MM-dd HH:mm:ss". An
	 * empty decrypted value means no expiry, and any decrypt or parse failure counts as not
	 * expired.
	 */
	public static boolean isExpired(String expiredDate) {
		boolean ret = false;
		try {
			expiredDate = AESEncryptUtil.decrypt(expiredDate, "YOUR_AES_KEY_PLACEHOLDER");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (!expiredDate.equals("") && new Date().after(df.parse(expiredDate))) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
