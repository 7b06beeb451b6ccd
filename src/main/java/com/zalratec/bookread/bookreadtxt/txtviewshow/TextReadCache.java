/*
 * Pages a whole text held in memory for a reader view: display lines are cut with the text paint's
 * breakText at the visible width, and each page is kept as a pair of char offsets for the
 * previous, current and next page. The navigation methods rotate those three pairs and call
 * pageDown, which lays lines out forward from m_bBufEnd, or pageUp, which walks back to find where
 * a page must start; DrawText then paints the laid-out lines with a footer and header. Lines
 * holding "§§" mark chapters and "§§§" mark sections. The constructor starts a thread that builds
 * the chapter list and a per-chapter page index, and a Handler message then lets the header take
 * its title from that index. Font size, colours and line spacing come from the settings DAO and
 * are written back to it.
 */
package com.zalratec.bookread.bookreadtxt.txtviewshow;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;

import com.zalratec.documentreader.R;
import com.pellato.data.dao.TxtSettingsDao;
import com.pellato.data.util.MessageUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TextReadCache {
	/**
	 * The text being read; the page pairs, m_bBufBegin, m_bBufEnd and outline "pagenum" values are
	 * char indexes into this string, and m_bBufLen is its length.
	 */
	private String m_strBuf ="";
	private int m_bBufLen = 0;
	/**
	 * Bounds of the page being laid out: pageDown reads forward from m_bBufEnd and leaves it on
	 * the first char not placed, while pageUp moves m_bBufBegin back to where a page must start.
	 */
	private int m_bBufBegin = 0;
	private int m_bBufEnd = 0;
	/**
	 * Text area left after the margins; set in initPaint and passed as the wrap width to each
	 * breakText call.
	 */
	private float mVisibleHeight = 0;
	private float mVisibleWidth = 0;
	private String m_strCharsetName = "UTF-8";
	/**
	 * Lines per page, recomputed by initPaint, setSpaceDistance and setTextSize from the visible
	 * height, font size and spacing.
	 */
	private int mLineCount = 0;
	private Paint DrawTextPaint = new Paint();
	private Paint DrawNotePaint = new Paint();
	private int marginWidth = 0;
	private int marginHeight = 0;
	private int m_fontSize=0;//字体大小
	/**
	 * Size derived from the screen height; setTextSize keeps m_fontSize between this and this plus
	 * 15.
	 */
	private int m_initfontSize = 0;
	private int m_textColor = 0;
	private int m_backColor = 0;
	/**
	 * Font size per thousand of screen height: on a 1920-pixel-high screen 28 * 1920 / 1000 gives
	 * 53 in integer arithmetic.
	 */
	private int fontrate = 28;
	private int textInfoFontSize = 0;
	private int m_spaceDistance = 0;
	private int mScreenwidth = 0;
	private int mScreenheight = 0;
	private boolean m_isfirstPage,m_islastPage;
	/**
	 * Lines of the page last laid out by a navigation call; DrawText paints these.
	 */
	private Vector<String> m_lines = new Vector<String>();
	private Context mcontext = null;
	private String mstrFileName = "";
	private String strChapterName = "";
	private String strTitleName = "";
	/**
	 * Seven battery icons, chosen by charge band in DrawTextInfo; placement uses the width and
	 * height of the first one.
	 */
	private Bitmap[] batterybmps = null;
	private int batterylevel = -1;
	private int batteryW = 0;
	private int batteryH = 0;
	/**
	 * One box per char of the drawn page, in page order, rebuilt by each DrawText; search
	 * highlights index into it.
	 */
	private List<TextViewContent> mTextViewContentTmp = null;
	private long m_MaxPage = 0;
	/**
	 * Outline entries with keys "isparent" (1 for a "§§" line, 0 for "§§§"), "title" and
	 * "pagenum"; filled by getTxtInfo and getTxtOutLine.
	 */
	private List<Map<String, Object>> TextOutLineDataItem = null;
	private boolean bIsSearchOk = false;
	private boolean bSearchMode = false;
	private String mStrWord = "";
	/**
	 * Each pair holds a page's first char offset at [0] and the offset just past its last char at
	 * [1]; the three pairs move together as pages turn.
	 */
	private int[] PrevPagePos = new int[2];//上一章节
	private int[] CurPagePos = new int[2];//当前章节
	private int[] NextPagePos = new int[2];//下一章节
	/**
	 * Set by OpenFile so that the next nextPage keeps CurPagePos as the opened page instead of
	 * rotating the pairs.
	 */
	public boolean bInitOpen = false;
	private TxtSettingsDao mTxtSettingsDao = null;
	/**
	 * Settings read once in the constructor; values are read through toString, and "" means the
	 * setting has not been chosen yet.
	 */
	private Map<String, Object> textSetInfo = null;
	/**
	 * Chapters from GetChapter, each with "index" as "start:end" (end excluded) and "content" as
	 * that substring of the text.
	 */
	private List<Map<String, Object>> mTextChapterDatalist = null;
	/**
	 * Start of the chapter last matched by GetStrContent; Paging subtracts it to turn buffer
	 * offsets into offsets inside that chapter's content.
	 */
	private int ContentOffset = 0;
	/**
	 * One PagingClass per chapter, in the same order as mTextChapterDatalist; getTxtTitle reads
	 * both lists with the same index.
	 */
	private List<PagingClass> mListPagingClass = null;
	/**
	 * Turns true when the background layout has finished; until then DrawTextInfo shows the names
	 * pageDown picked up while scrolling.
	 */
	private boolean bChapterData = false;
	// 章節情報とページ分割をバックグラウンドで作成する
	private Runnable GetPaging = new Runnable() {
		@Override
		public void run() {
			// GetChapter has to come first because Paging finds each offset's chapter through
			// GetStrContent. An exception is only printed, so bChapterData stays false and the
			// header keeps using the names found by pageDown.
			try {
				GetChapter();
				Paging();
				MessageUtil.sendMsg(handler, "result", "章节信息获取成功");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * The Handler is bound to the looper of the thread that constructs this object, so the flag is
	 * set on that thread; it compares the bundle's "result" value with the text GetPaging passes
	 * to MessageUtil.sendMsg.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().get("result").equals("章节信息获取成功")) {
				bChapterData = true;
			}
		}
	};
	/**
	 * Takes the full text, the screen size in pixels and a name for the header. The settings DAO
	 * is used as given or created from the context. Order matters: settings first, then paint and
	 * line count in initPaint, then the layout thread, since that thread wraps text with
	 * DrawTextPaint and mLineCount.
	 */
	public TextReadCache(Context context, String m_Buf, int Screenwidth,int Screenheight, String strFileName, TxtSettingsDao TxtSettingsDao) 
	{
		if(TxtSettingsDao == null) {
			mTxtSettingsDao = new TxtSettingsDao(context);
		}else {
			mTxtSettingsDao = TxtSettingsDao;
		}
		
		textSetInfo = mTxtSettingsDao.getSettings();
		// With no stored settings, add is called with empty values and the settings are read
		// again, so initPaint sees "" for each key and writes the defaults.
		if (textSetInfo == null) {
			mTxtSettingsDao.add("", "", "","","","","");
			textSetInfo = mTxtSettingsDao.getSettings();
		}
			m_strBuf = m_Buf;
			m_bBufLen = m_strBuf.length();
			mScreenwidth = Screenwidth;
			mScreenheight = Screenheight;
			mstrFileName = strFileName;
			mcontext = context;

	    batterybmps = new Bitmap[7];//バッテリーエリア
	    int[] batterySrc = {R.drawable.batteryone,R.drawable.batterytwo,R.drawable.batterythree,R.drawable.batteryfour,R.drawable.batteryfive,R.drawable.batterysix,R.drawable.batteryseven};
	    for (int i = 0; i < batterySrc.length; i++) {
	    	batterybmps[i] = BitmapFactory.decodeResource(mcontext.getResources(), batterySrc[i]);
		}
	    batteryW = batterybmps[0].getWidth();
	    batteryH = batterybmps[0].getHeight();

	    initPaint();//ペイントによる初期化
		// The thread reads m_strBuf, DrawTextPaint and mLineCount and fills the chapter and paging
		// lists while the caller keeps drawing with the same fields.
		new Thread(GetPaging).start();
		if (TextOutLineDataItem == null) {
			TextOutLineDataItem = new ArrayList<Map<String, Object>>();
		}
	}
	private void initPaint() {

		mTextViewContentTmp = new ArrayList<TextViewContent>();
		// Margins are 1/18 of the width and 1/20 of the height: for 1080 by 1920 they are 60 and
		// 96, leaving 960 by 1728 for text. Each setting below is parsed as an int when present,
		// or given a default that is saved back when "".
		marginWidth = mScreenwidth / 18;
		marginHeight = mScreenheight / 20;
		mVisibleWidth = mScreenwidth - marginWidth * 2;
		mVisibleHeight = mScreenheight - marginHeight * 2;
		if (textSetInfo.get("fontSize").toString().equals("")) {
			m_fontSize = fontrate * mScreenheight/1000;
			Map<String, String> textSize = new HashMap<>();
			textSize.put("fontSize",String.valueOf(m_fontSize));
			mTxtSettingsDao.update(textSize);
		}else {
			m_fontSize = Integer.parseInt(textSetInfo.get("fontSize").toString());
		}
		DrawTextPaint.setTextSize(m_fontSize);
		if (textSetInfo.get("background").toString().equals("")) {
			// Colours are saved with String.valueOf, so one with a high alpha byte, like this
			// default, is stored as a negative decimal that parseInt reads back unchanged.
			m_backColor = 0xeeeedead; // 背景の色
			Map<String, String> backColor = new HashMap<>();
			backColor.put("background",String.valueOf(m_backColor));
			mTxtSettingsDao.update(backColor);
		}else {
			m_backColor = Integer.parseInt(textSetInfo.get("background").toString());
		}
		if (textSetInfo.get("style").toString().equals("")) {
				m_spaceDistance = 50;// 行間隔
				Map<String, String> textspaceDistance = new HashMap<>();
				textspaceDistance.put("style", String.valueOf(m_spaceDistance));
				mTxtSettingsDao.update(textspaceDistance);
		}else {
			m_spaceDistance = Integer.parseInt(textSetInfo.get("style").toString());
		}
		m_initfontSize = fontrate * mScreenheight/1000;
		// Header and footer text is 6 pixels below the base size, e.g. 47 when the base is 53.
		textInfoFontSize = fontrate * mScreenheight/1000 - 6;
		// Each line takes the font size plus the spacing, and one font height is held back: with a
		// 1728 height, size 53 and spacing 50, (1728 - 53) / 103 gives 16 lines.
		mLineCount = (int) ((mVisibleHeight-m_fontSize) / (m_fontSize + m_spaceDistance)); // 1ページ当たりの行数の取得
		DrawTextPaint.setAntiAlias(true);
		if (textSetInfo.get("color").toString().equals("")) {
			m_textColor =  0xff454545; // 文字色
			Map<String, String> textColor = new HashMap<>();
			textColor.put("color",String.valueOf(m_textColor));
			mTxtSettingsDao.update(textColor);
		}else{
			m_textColor = Integer.parseInt(textSetInfo.get("color").toString());
		}
		DrawTextPaint.setColor(m_textColor);
		DrawNotePaint.setColor(0xaaff7f50); 
	}
	/**
	 * Rotates the pairs one page back without laying out any text: current becomes next, previous
	 * becomes current and previous is zeroed. InitLastPagePos does the mirror step forward.
	 */
	public void InitFirstPagePos()
	{
		NextPagePos[0] = CurPagePos[0];
		NextPagePos[1] = CurPagePos[1];
		CurPagePos[0] = PrevPagePos[0];
		CurPagePos[1] = PrevPagePos[1];
		PrevPagePos[0] = 0;
		PrevPagePos[1] = 0;
	}
	public void InitLastPagePos()
	{
		PrevPagePos[0] = CurPagePos[0];
		PrevPagePos[1] = CurPagePos[1];
		CurPagePos[0] = NextPagePos[0];
		CurPagePos[1] = NextPagePos[1];
		NextPagePos[0] = 0;
		NextPagePos[1] = 0;
	}
	/**
	 * Lays out a page from m_bBufEnd into m_lines but takes the recorded start from
	 * PrevPagePos[1], so both must hold the same offset for CurPagePos to match what is shown.
	 * m_bBufBegin is set to that start for the percentage in DrawTextInfo.
	 */
	public void OpenFile()
	{
		m_lines = pageDown(false);
		CurPagePos[0] = PrevPagePos[1];
		CurPagePos[1] = m_bBufEnd;
		m_bBufBegin = CurPagePos[0];
		bInitOpen = true;
	}
	/**
	 * Fills m_lines with the page that follows CurPagePos and stores it in NextPagePos. The end
	 * test uses the m_bBufEnd left by the last layout, so it returns false once the page last
	 * prepared reached the end of the text.
	 */
	public boolean nextPage() {
		if (m_bBufEnd >= m_bBufLen) { //最後のページの場合はnextPageはfalseを返す
			m_islastPage = true;
			return false;
		}
		m_islastPage = false;//最後のページではない
		m_lines.clear();
		// Right after OpenFile the current pair already names the opened page, so the rotation is
		// skipped once; later calls move previous, current and next one step forward before laying
		// out.
		if (!bInitOpen) {
			PrevPagePos[0] = CurPagePos[0];
			PrevPagePos[1] = CurPagePos[1];
			CurPagePos[0] = NextPagePos[0];
			CurPagePos[1] = NextPagePos[1];
		}
		bInitOpen = false;
		m_bBufEnd = CurPagePos[1];
		m_bBufBegin = m_bBufEnd;//次から表示ページの始まり
		m_lines = pageDown(false);

		NextPagePos[0] = m_bBufBegin;
		NextPagePos[1] = m_bBufEnd;

		return true;
	}
	/**
	 * Mirror of nextPage: rotates one step back and lays out the page before the new current one
	 * into PrevPagePos and m_lines. When the previous pair starts at 0, including after it was
	 * zeroed, it returns false and leaves the pairs as they were.
	 */
	protected boolean prePage() {
		m_bBufBegin = PrevPagePos[0];//次から表示ページの開始
		if (m_bBufBegin <= 0) {
			m_bBufBegin = 0;
			m_isfirstPage = true;
			return false;
		}
		m_isfirstPage = false;
		m_lines.clear();
		NextPagePos[0] = CurPagePos[0];
		NextPagePos[1] = CurPagePos[1];
		CurPagePos[0] = PrevPagePos[0];
		CurPagePos[1] = PrevPagePos[1];
		// pageUp walks back from the start of the new current page to where a full page before it
		// begins and sets m_bBufEnd there, so pageDown then lays that page out forward.
		pageUp();
		m_lines = pageDown(false);
		PrevPagePos[0] = m_bBufBegin;
		PrevPagePos[1] = m_bBufEnd;
		return true;
	}
	//前に戻るか先に進むか決定するときに、現在のページがここに戻ってくるかどうか。
	public boolean nextPagerefresh() {
		// 戻るを決定する時は最後のページの場合はnextPageはfalseを返す
		m_bBufEnd = CurPagePos[1];
		// Re-lays out the page after CurPagePos into NextPagePos without rotating the pairs; false
		// when the current page ends at the end of the text.
		m_bBufBegin = m_bBufEnd;// 次から表示ページの始まり
		if (m_bBufEnd >= m_bBufLen) {
			m_islastPage = true;
			return false;
		}
		m_islastPage = false;// 最後のページではない
		m_lines.clear();
		m_lines = pageDown(false);
		NextPagePos[0] = m_bBufBegin;
		NextPagePos[1] = m_bBufEnd;
		return true;
	}
	// 先に進むを決定したときにここでLastPageに戻る
	protected boolean prePagerefresh() {
		// Re-lays out the page before CurPagePos into PrevPagePos without rotating the pairs;
		// false when the current page starts at 0.
		m_bBufBegin = CurPagePos[0];// 次から表示ページの開始
		if (m_bBufBegin <= 0) {
			m_bBufBegin = 0;
			m_isfirstPage = true;
			return false;
		}
		m_isfirstPage = false;
		m_lines.clear();
		pageUp();
		m_lines = pageDown(false);
		PrevPagePos[0] = m_bBufBegin;
		PrevPagePos[1] = m_bBufEnd;
		return true;
	}
	/**
	 * Lays the current page out again from its start, such as after a font or spacing change, and
	 * updates CurPagePos[1] to the new end; returns early past the end of the text.
	 */
	public void curPagerefresh() {
		m_bBufEnd = CurPagePos[0];
		m_bBufBegin = m_bBufEnd;//次から表示ページの始まり
		if (m_bBufEnd >= m_bBufLen) { //最後のページの場合はnextPageはfalseを返す
			m_islastPage = true;
			return;
		}
		m_islastPage = false;//最後のページではない
		m_lines.clear();
		m_lines = pageDown(false);

		CurPagePos[0] = m_bBufBegin;
		CurPagePos[1] = m_bBufEnd;

	}
	/**
	 * 前ページを取得するファンクション
	 */
	protected void pageUp() {
		// Builds the page that ends at m_bBufBegin by collecting whole paragraphs backwards,
		// wrapping each one forward and prepending its lines until mLineCount is reached or offset
		// 0.
		if (m_bBufBegin < 0) {
			m_bBufBegin = 0;
		}
		Vector<String> lines = new Vector<String>();

		while (lines.size() < mLineCount && m_bBufBegin > 0) {
			
			Vector<String> paraLines = new Vector<String>();//数行のリスト
			int i;
			// Scans back for the newline ending the paragraph before; the newline just before
			// m_bBufBegin is skipped because it ends the paragraph being collected. With none
			// found the loop stops at i = 0, so the paragraph starts at the beginning of the text.
			for (i = m_bBufBegin - 1; i > 0; i--) {
				if (m_strBuf.substring(i, i + 1).equals("\n") && i != m_bBufBegin-1) {
					i++;
					break;
				}
			}

			String strParagraph = m_strBuf.substring(i, m_bBufBegin);
			// The offset moves back by the raw length, line endings included, before they are
			// stripped for wrapping.
			m_bBufBegin -= strParagraph.length();
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");


			if ( strParagraph.length() == 0) {
				//空行の処理
				paraLines.add(strParagraph);
			}
			int nSize;
			while (strParagraph.length() > 0) {
				nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth,
						null);
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			lines.addAll(0, paraLines);
		}
		// When the last paragraph overshoots, its top lines are dropped and each dropped line's
		// length is added back to m_bBufBegin: with 16 lines per page and 18 collected, the first
		// two go.
		while (lines.size() > mLineCount) {
			m_bBufBegin += lines.get(0).length();

			lines.remove(0);
		}
		// pageDown(false) reads from m_bBufEnd, so setting it to the found start lets the next
		// pageDown lay this page out forward.
		m_bBufEnd = m_bBufBegin;
	}
	// 次のページを取得する関数
	protected Vector<String> pageDown(boolean size) {
		// With size true layout restarts from m_bBufBegin; with false it continues from m_bBufEnd.
		// Each pass takes one paragraph up to and including its newline, or to the end of the
		// text.
		Vector<String> lines = new Vector<String>();
		if (size == true) {
			m_bBufEnd = m_bBufBegin;
		}
		while (lines.size() < mLineCount && m_bBufEnd < m_bBufLen) {
			int PosTmp = m_strBuf.indexOf("\n", m_bBufEnd);
			String strParagraph = m_strBuf.substring(m_bBufEnd, PosTmp == -1 ? m_bBufLen : PosTmp+1);

			// Marker lines update the header names as they scroll past; the name is taken from
			// after the first 3 or 2 chars and still carries the line ending.
			if (strParagraph.indexOf("§§§") >= 0) {
				strTitleName = strParagraph.substring(3, strParagraph.length());
			}else if (strParagraph.indexOf("§§") >= 0) {
				strChapterName = strParagraph.substring(2, strParagraph.length());
			}

			// Each '§' becomes one space, so the paragraph length and the offsets stay in step
			// with m_strBuf while markers take up blank width.
			strParagraph = strParagraph.replace("§", " ");

			// The offset moves past the whole paragraph first; if the page fills before the
			// paragraph is placed, the unplaced tail is subtracted again below.
			m_bBufEnd += strParagraph.length();
			String strReturn = "";

			// Only the paragraph's last wrapped line keeps the line ending, so a line string ends
			// with it exactly when it closes a paragraph; an empty paragraph yields a line holding
			// only the ending.
			if (strParagraph.indexOf("\r\n") != -1) {
				 strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			if (strParagraph.length() == 0) {
				// 空行の処理
				lines.add(strParagraph + strReturn);
			}

			while (strParagraph.length() > 0) {
				// breakText measures forward and returns how many leading chars fit in the visible
				// width.
				int nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				if (strParagraph.length() == nSize) {
					lines.add(strParagraph.substring(0, nSize) + strReturn);
				} else {
					lines.add(strParagraph.substring(0, nSize));

				}

				strParagraph = strParagraph.substring(nSize);

				if (lines.size() >= mLineCount) {
					break;
				}
			}
			if (strParagraph.length() != 0) {
				// Example: paragraph "abcdefghij\n" at offset 0, 4 chars per line and 2 lines
				// left. "abcd" and "efgh" are added, "ij" remains, and m_bBufEnd goes from 11 back
				// by 3 to 8, the offset of 'i', where the next page starts.
				m_bBufEnd -= (strParagraph + strReturn).length();
			}
		}
		return lines;
	}
	// テキストの表示
	public void DrawText(Canvas c) {
		// Draws m_lines, laying out a page from m_bBufEnd first if none is held, and records a box
		// for each char so search hits can be highlighted afterwards.
		mTextViewContentTmp.clear();
		c.drawColor(m_backColor);//背景の色変更を行うトピック
		int Linelen = 0;//各行の長さを累積
		float WordWidth[] = new float[1];
		Vector vectorSearchPos = new Vector(); //文字列を検索する位置(距离)
		int SearchWordLen = 0; // 搜索的字符串长度
		if (m_lines.size() == 0)
			m_lines = pageDown(false);
		if (m_lines.size() > 0) {
			int y = marginHeight;
			for (String strLine : m_lines) {
				// Baselines step by font size plus spacing, starting one step below the top
				// margin: 96 + 53 + 50 = 199 for the first line with the earlier numbers.
				y += m_fontSize + m_spaceDistance;
				c.drawText(strLine, marginWidth, y, DrawTextPaint);
				if (bSearchMode == true) {
					SearchWordLen = mStrWord.length();
					// Hits are stored as indexes into the page's char sequence: Linelen counts the
					// chars of earlier lines and lenTmp those already cut from this line. For line
					// "abXYcdXY" and word "XY" the hits are Linelen + 2 and Linelen + 6.
					int SearchWordStrartPos = strLine.indexOf(mStrWord);
					String strLineTmp = strLine; // 行の文字列を表す
					int lenTmp = 0; // 複数のヒットした場合は削除された文字列の長さを示す

					while (SearchWordStrartPos != -1) {
						int SearchWordEndPos = SearchWordStrartPos	+ SearchWordLen - 1; // 検索する文字の位置を取得する
						vectorSearchPos.add(SearchWordStrartPos + Linelen
								+ lenTmp);
						strLineTmp = strLineTmp.substring(SearchWordEndPos + 1,
								strLineTmp.length());

						lenTmp = strLine.length() - strLineTmp.length();
						SearchWordStrartPos = strLineTmp.indexOf(mStrWord);
					}

				}
				// Linelen and the char boxes both include any line ending kept on the line, so the
				// stored hit indexes and the box list stay aligned.
				Linelen += strLine.length();
				Rect textbounds = new Rect();
				DrawTextPaint.getTextBounds(strLine, 0, strLine.length(),
						textbounds);
				// All boxes of a line share one height and bottom taken from the bounds of the
				// whole line; only left and right come from each char's own width.
				int WordHeight = textbounds.height();
				int WordBottom = y + textbounds.bottom;
				float TotalWordsWidth = 0;
				for (int i = 0; i < strLine.length(); i++) {
					String word = strLine.substring(i, i + 1);
					DrawTextPaint.getTextWidths(word, WordWidth);
					Rect rect = new Rect();
					rect.left = (int) (marginWidth + TotalWordsWidth);
					rect.right = (int) (rect.left + WordWidth[0]);
					rect.top = WordBottom - WordHeight;
					rect.bottom = WordBottom;
					TextViewContent TextViewContentTmp = new TextViewContent();
					TextViewContentTmp.SetRect(rect);
					TextViewContentTmp.SetStrText(word);
					mTextViewContentTmp.add(TextViewContentTmp);
					TotalWordsWidth += WordWidth[0];
				}
			}
		}
		if (bSearchMode == true) {
			Paint DrawSearchWordPaint = new Paint();
			DrawSearchWordPaint.setARGB(100, 139, 69, 19);
			for (int n = 0; n < vectorSearchPos.size(); n++) {
				int Pos = Integer.parseInt((vectorSearchPos.get(n).toString()));
				Rect searchrectstart = new Rect();
				Rect searchrectend = new Rect();
				// The highlight runs from the left of the hit's first char box to the right of its
				// last, with the first box's top and bottom; a hit is found within one line, so
				// one rectangle covers it.
				searchrectstart = mTextViewContentTmp.get(Pos).GetRect();
				searchrectend = mTextViewContentTmp.get(
						Pos + SearchWordLen - 1).GetRect();
				c.drawRect(searchrectstart.left, searchrectstart.top,searchrectend.right, searchrectstart.bottom,DrawSearchWordPaint);

			}

		}
		// ヘッダーとフッター
		DrawTextInfo(c);
	}
	// プログレス率情報の表示
	private void DrawTextInfo(Canvas c) {
		// Draws the footer, with the percentage at the right and battery icon and time at the
		// left, then the title in the header.
		String strCurTime = "";
		Paint DrawInfoPaint = new Paint();
		DrawInfoPaint.setTextSize(textInfoFontSize);
		DrawInfoPaint.setColor(Color.GRAY); // 文字色
		DrawInfoPaint.setAntiAlias(true);
		// Progress is the page start over the text length, with one decimal: start 5000 of 20000
		// chars gives "25.0%".
		float fPercent = (float) (m_bBufBegin * 1.0 / m_bBufLen);
		DecimalFormat df = new DecimalFormat("#0.0");
		String strPercent = df.format(fPercent * 100) + "%";
		Rect textbounds = new Rect();
		DrawInfoPaint.getTextBounds(strPercent, 0, strPercent.length(),
				textbounds);
		int nPercentHeight = textbounds.height();
		int strPercentLen = strPercent.length();
		float nPercentWidth[] = new float[strPercentLen];
		DrawInfoPaint.getTextWidths(strPercent, nPercentWidth);
		// The width is summed from rounded-up char widths so the text ends at the right margin.
		int TotalLen = 0;
		for (int j = 0; j < strPercentLen; j++) {
			TotalLen += (int) Math.ceil(nPercentWidth[j]);	
		}

		c.drawText(strPercent, mScreenwidth - TotalLen - marginWidth, mScreenheight - marginHeight  / 2, DrawInfoPaint);

		// Passing a null receiver returns the last sticky battery broadcast without registering
		// anything.
		Intent batteryInfoIntent = mcontext.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int rawlevel = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0); // 获得当前电量
		int rawscale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0); // 获得总电量
		// When level or scale is missing the previous batterylevel is kept; it starts at -1, which
		// matches no band, so no icon is drawn until a reading arrives.
		if (rawlevel >= 0 && rawscale > 0) {  
		    batterylevel = (rawlevel * 100) / rawscale;  
		}
		// Bands map the percentage to icons 0 to 6: 45 falls in 43 < level <= 57 and picks the
		// fourth. The icon top is set so its middle sits at the vertical middle of the percentage
		// text.
		if (batterylevel >=0 && batterylevel <= 15) {
			c.drawBitmap(batterybmps[0], marginWidth, mScreenheight - nPercentHeight/2 - marginHeight/2 - batteryH / 2, DrawInfoPaint); 
		}else if (batterylevel >15 && batterylevel <= 28) {
			c.drawBitmap(batterybmps[1], marginWidth, mScreenheight - nPercentHeight/2 - marginHeight/2 - batteryH / 2, DrawInfoPaint); 
		}else if (batterylevel > 28 && batterylevel <= 43) {
			c.drawBitmap(batterybmps[2], marginWidth, mScreenheight - nPercentHeight/2 - marginHeight/2 - batteryH / 2, DrawInfoPaint); 
		}else if (batterylevel >43 && batterylevel <= 57) {
			c.drawBitmap(batterybmps[3], marginWidth, mScreenheight - nPercentHeight/2 - marginHeight/2 - batteryH / 2, DrawInfoPaint); 
		}else if (batterylevel >57 && batterylevel <= 71) {
			c.drawBitmap(batterybmps[4], marginWidth, mScreenheight - nPercentHeight/2 - marginHeight/2 - batteryH / 2, DrawInfoPaint); 
		}else if (batterylevel >71 && batterylevel <= 95) {
			c.drawBitmap(batterybmps[5], marginWidth, mScreenheight - nPercentHeight/2 - marginHeight/2 - batteryH / 2, DrawInfoPaint); 
		}else if (batterylevel >95 && batterylevel <= 100) {
			c.drawBitmap(batterybmps[6], marginWidth, mScreenheight - nPercentHeight/2 - marginHeight/2 - batteryH / 2, DrawInfoPaint); 
		}
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");// 获取短时间格式的时间数据
		strCurTime = sdf.format(new Date());// 利用格式化来获得系统事件
		// The time goes 8 pixels to the right of the icon, on the percentage's baseline.
		c.drawText(strCurTime, marginWidth+ batteryW + 8, mScreenheight - marginHeight  / 2, DrawInfoPaint);
		// getTxtTitle gives "section:chapter", split at the first ':'. An empty section part
		// leaves strTitleName empty so the chapter is shown, and a result without ':' keeps the
		// names found by pageDown.
		if (bChapterData) {
			String StrTitleTmp = getTxtTitle(m_bBufBegin);
			int pos = StrTitleTmp.indexOf(":");
			if (pos != -1) {
				strTitleName = StrTitleTmp.substring(0,pos);
				strChapterName = StrTitleTmp.substring(pos + 1, StrTitleTmp.length());
			}
		}
		String strCurChapter = "";
		// Preference is section, then chapter, then the file name, cut to 10 chars plus "..." when
		// longer.
		if (!strTitleName.equals("")) {
			strCurChapter = strTitleName;
		}else if (!strChapterName.equals("")) {
			strCurChapter = strChapterName;
		}else {
			strCurChapter = mstrFileName;
		}
		if (strCurChapter.length() > 10) {
			strCurChapter = strCurChapter.substring(0, 10) + "...";
		}
		
		c.drawText(strCurChapter, marginWidth, marginHeight  / 2 + nPercentHeight, DrawInfoPaint);

	}
	// テキストの色設定
	protected void SetTextColor(int TextColor) {
		// Applies the colour to the paint at once and saves it, but only when a settings map with
		// a "color" key was loaded.
		m_textColor = TextColor;
		DrawTextPaint.setColor(TextColor);
		if (textSetInfo != null) {
			if (textSetInfo.get("color") != null) {
				Map<String, String> textColor = new HashMap<>();
				textColor.put("color", String.valueOf(m_textColor));
				mTxtSettingsDao.update(textColor);
			}
		}
	}
	// 背景色の設定
	protected void SetBackGroundColor(int BackGroundColor) {
		// Only stored; the colour shows on the next DrawText, which fills the canvas with
		// m_backColor.
		m_backColor = BackGroundColor;
		if (textSetInfo != null) {
			if (textSetInfo.get("background") != null) {
				Map<String, String> backColor = new HashMap<>();
				backColor.put("background",String.valueOf(m_backColor));
				mTxtSettingsDao.update(backColor);
			}
		}
	}
	// 行間隔の設定
	protected void setSpaceDistance(int SpaceDistance) {
		// The line count changes at once, but stored page pairs keep their offsets until a page is
		// laid out again.
		m_spaceDistance = SpaceDistance;
		mLineCount = (int) ((mVisibleHeight-m_fontSize) / (m_fontSize + m_spaceDistance)); // 1ページあたりのライン数を通したときに行間の高さ変更
		if (textSetInfo != null) {
			if (textSetInfo.get("style") != null) {
				Map<String, String> textspaceDistance = new HashMap<>();
				textspaceDistance.put("style", String.valueOf(m_spaceDistance));
				mTxtSettingsDao.update(textspaceDistance);
			}
		}
	}
	// フォントの設定
	protected int setTextSize(boolean setTextSizeMode) {
		// Steps the size by 5 within m_initfontSize to m_initfontSize + 15 and returns -1 when
		// already at the limit in that direction, else 0. With a base of 53 and size 65, an
		// increase gives 70, clamped to 68; the next increase returns -1.
		int fontszietmp;
		if (setTextSizeMode == true) {//增加字体
			if (m_fontSize == (m_initfontSize + 15)) {
				return -1;
			}
			fontszietmp = m_fontSize+5;
			if (fontszietmp > (m_initfontSize + 15)) {
				m_fontSize = m_initfontSize+15;
			}else {
				m_fontSize = fontszietmp;
			}
		}else{//降低字体
			if (m_fontSize == (m_initfontSize)) {
				return -1;
			}
			fontszietmp = m_fontSize-5;
			if (fontszietmp < (m_initfontSize)) {
				m_fontSize = m_initfontSize;
			}else {
				m_fontSize = fontszietmp;
			}
		}
		DrawTextPaint.setTextSize(m_fontSize);
		mLineCount = (int) ((mVisibleHeight-m_fontSize) / (m_fontSize + m_spaceDistance)); // 1ページあたりのライン数を通過したときに行間の計算をしなおす
		if (textSetInfo != null) {
			if (textSetInfo.get("fontSize") != null) {
				Map<String, String> textSize = new HashMap<>();
				textSize.put("fontSize",String.valueOf(m_fontSize));
				mTxtSettingsDao.update(textSize);
			}
		}
		return 0;
	}
	protected int GetPrevPageFirstWordPos() {
		return PrevPagePos[0];
	}
	protected int GetPrevPageLastWordPos() {
		return PrevPagePos[1];
	}	
	protected int GetCurPageFirstWordPos() {
		return CurPagePos[0];
	}
	protected int GetCurPageLastWordPos() {
		return CurPagePos[1];
	}
	protected int GetNextPageFirstWordPos() {
		return NextPagePos[0];
	}
	protected int GetNextPageLastWordPos() {
		return NextPagePos[1];
	}
	public boolean isfirstPage(){
		return m_isfirstPage;
	}
	public boolean islastPage(){
		return m_islastPage;
	}

	public void setBufBegin(int bBufBegin) {
		m_bBufBegin = bBufBegin;
	}
	public void setBufEnd(int m_bBufEnd) {
		this.m_bBufEnd = m_bBufEnd;
	}
	protected int getBufBegin(){
		return m_bBufBegin;
	}
	protected int getBufEnd(){
		return m_bBufEnd;
	}
	protected int GetLineCount(){
		return mLineCount;
	}
	protected int GetBufLen(){
		return m_bBufLen;
	}
	protected List<Map<String, Object>> GetOutLineData()
	{
		return TextOutLineDataItem;
	}
	protected void setCurStartPos(String wordpos)//在读取txt后，输入去读取上次读取到的位置的pos
	{
		// Restores a saved start given as a decimal string; only the start is set, and parseInt
		// throws on text that is not a number.
		int FirstWorPos = Integer.parseInt(wordpos);
		CurPagePos[0] = FirstWorPos;
	}
	protected void setPrevStartPoss(String wordpos)//在读取txt后，输入去读取上次读取到的位置的pos
	{
		int FirstWorPos = Integer.parseInt(wordpos);
		PrevPagePos[0] = FirstWorPos;
	}
	protected int getTxtInfo(int wordstartpos, int LineCount, int BufLen)
	{
		int mLineCountTmp = 0; //遍历行数
		int mwordendstartpos = wordstartpos; //下一页的起始位置
		while (mLineCountTmp < LineCount && mwordendstartpos < BufLen) {
			int PosTmp = m_strBuf.indexOf("\n", mwordendstartpos);
			String strParagraph = m_strBuf.substring(mwordendstartpos, PosTmp+1);
			mwordendstartpos += strParagraph.length();
			// For a marker line the scan counts chars until it has seen the marker's '§' signs,
			// with the index raised before each test: for "§§§Title\n" at offset s the stored
			// pagenum is s + 4, and for "§§Name\n" it is s + 3.
			if (strParagraph.indexOf("§§§") >= 0) {
				int WordCount = 0;
				int StartTextIndex =  mwordendstartpos - strParagraph.length();
				String word = "";
				for (int i = 0; i < strParagraph.length(); i++) {
					word = strParagraph.substring(i, i + 1);
					StartTextIndex  += 1;
					
					if (WordCount == 3) {
							break;
					}
					
					if  (word.equals("§") ) 
					{
						WordCount += 1;
					} 
					
				}

				Map<String, Object> outlineTitle = new HashMap<String, Object>();
				outlineTitle.put("isparent", 0);//1:章节   0:标题
				outlineTitle.put("title",strParagraph.substring(3, strParagraph.length()));
				outlineTitle.put("pagenum", String.valueOf(StartTextIndex));
				TextOutLineDataItem.add(outlineTitle);

				
			}
			else if (strParagraph.indexOf("§§") >= 0) {
				int WordCount = 0;
				int StartTextIndex =  mwordendstartpos - strParagraph.length();
				String word = "";
				for (int i = 0; i < strParagraph.length(); i++) {
					word = strParagraph.substring(i, i + 1);
					StartTextIndex  +=1;
					
					if (WordCount == 2) {
							break;
					}
					
					if  (word.equals("§") ) 
					{
						WordCount += 1;
					} 
					
				}

				Map<String, Object> outlineTitle = new HashMap<String, Object>();
				outlineTitle.put("isparent", 1);//1:章节   0:标题
				outlineTitle.put("title",strParagraph.substring(2, strParagraph.length()));
				outlineTitle.put("pagenum", String.valueOf(StartTextIndex));
				TextOutLineDataItem.add(outlineTitle);

			}
			String strReturn = "";
			if (strParagraph.indexOf("\r\n") != -1) {
				 strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			if (strParagraph.length() == 0) {
				mLineCountTmp++;
			}
			int nSize = 0;
			// Lines are only counted here; a tail that does not fit is handed back as in pageDown,
			// so the returned offset points at the first char of the next page.
			while (strParagraph.length() > 0) {
				nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth,
						null);
				if (strParagraph.length() == nSize) {
					mLineCountTmp++;
				}else {
					mLineCountTmp++;
				}

				strParagraph = strParagraph.substring(nSize);

				if (mLineCountTmp >= LineCount) {
					break;
				}
			}
			if (strParagraph.length() != 0) {
				mwordendstartpos -= (strParagraph + strReturn).length();
			}
		}

		m_MaxPage += 1;
		return mwordendstartpos;

	}	
	protected int SearchWord(String strWord,int wordstartpos) 
	{
		mStrWord = strWord;
		bSearchMode = true;
		bIsSearchOk = false;
		int mLineCountTmp = 0;
		int mwordendstartpos = wordstartpos; //Next page  page start position
		while (mLineCountTmp < mLineCount && mwordendstartpos < m_bBufLen) {
			int PosTmp = m_strBuf.indexOf("\n", mwordendstartpos);
			String strParagraph = m_strBuf.substring(mwordendstartpos, PosTmp == -1 ? m_bBufLen : PosTmp+1);
			mwordendstartpos += strParagraph.length();
			String strReturn = "";
			if (strParagraph.indexOf("\r\n") != -1) {
				 strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			if (strParagraph.length() == 0) {
				//空行処理
				mLineCountTmp++;
			}
			int nSize;
			while (strParagraph.length() > 0) {
				nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth,
						null);
				String strWords = "";
				if (strParagraph.length() == nSize) {
					strWords = strParagraph.substring(0, nSize) + strReturn;
					mLineCountTmp++;
				}else {
					strWords = strParagraph.substring(0, nSize);
					mLineCountTmp++;
				}
				// Each wrapped line is tested on its own, together with any line ending it keeps,
				// so only a word lying within one display line is found.
				if (strWords.indexOf(strWord) != -1) {
					bIsSearchOk = true;
					return wordstartpos;
				}
				strParagraph = strParagraph.substring(nSize);

				if (mLineCountTmp >= mLineCount) {
					break;
				}
			}
			if (strParagraph.length() != 0) {
				mwordendstartpos -= (strParagraph + strReturn).length();
			}
		}
		wordstartpos = mwordendstartpos;
		return wordstartpos;
	}		
	protected int SearchPrevPos(int bufbegin) {
		// Same backward walk as pageUp, but on a local offset and without touching the page state:
		// returns where the page that ends at bufbegin starts.
		if (bufbegin < 0) {
			bufbegin = 0;
		}
		Vector<String> lines = new Vector<String>();

		while (lines.size() < mLineCount && bufbegin > 0) {
			
			Vector<String> paraLines = new Vector<String>();
			int i;
			for (i = bufbegin - 1; i > 0; i--) {
				if (m_strBuf.substring(i, i + 1).equals("\n")&& i != bufbegin-1) {
					i++;
					break;
				}
			}

			String strParagraph = m_strBuf.substring(i, bufbegin);
			bufbegin -= strParagraph.length();
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");


			if ( strParagraph.length() == 0) {
				//空行処理
				paraLines.add(strParagraph);
			}
			int nSize;
			while (strParagraph.length() > 0) {
				nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth,
						null);
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			lines.addAll(0, paraLines);
		}
		while (lines.size() > mLineCount) {
			bufbegin += lines.get(0).length();

			lines.remove(0);
		}
		return bufbegin;
	}	
	protected boolean IsSearchOk(){
		return bIsSearchOk;
	}
	protected void SetSearchCancel (){
		// Highlighting stops on the next DrawText; mStrWord keeps the last word.
		bSearchMode = false;
	}
	protected String GetCurPageText(){
		// Returns the raw text of the current pair, with '§' shown as spaces as on screen.
		String TextContentTmp = "";
		int StartPostmp = GetCurPageFirstWordPos();
		int EndPostmp = GetCurPageLastWordPos();
		TextContentTmp = m_strBuf.substring(StartPostmp, EndPostmp);
		TextContentTmp = TextContentTmp.replace("§", " ");//将§替换为空格
		return TextContentTmp;
	}
		
	protected void getTxtOutLine(){
		// Builds the outline in one pass: each "§§" starts an entry, a third '§' makes it a
		// section (isparent 0) and a three-char step instead of two, the title is the rest of the
		// line with its newline, and pagenum is the marker's own offset.
		int len = 0;
		int strPos = 0;
		while (strPos != -1) {
			// The search resumes after the previous marker, so the "§§" inside a "§§§" is not
			// taken twice; on the first pass strPos + len is 0.
			strPos = m_strBuf.indexOf("§§", strPos + len);
			if (strPos == -1) {
				break;
			}
			if (m_strBuf.substring(strPos + 2, strPos + 3).equals("§")) {
				len = 3;
			}else {
				len = 2;
			}
			int PosTmp = m_strBuf.indexOf("\n", strPos + len);
			String strLine = m_strBuf.substring(strPos + len, PosTmp == -1 ? m_bBufLen : PosTmp+1);
			Map<String, Object> outlineTitle = new HashMap<String, Object>();
			if (len == 2) {
				outlineTitle.put("isparent", 1);//1:章节   0:标题
			}else if (len == 3) {
				outlineTitle.put("isparent", 0);//1:章节   0:标题
			}
			outlineTitle.put("title",strLine);
			outlineTitle.put("pagenum", String.valueOf(strPos));
			TextOutLineDataItem.add(outlineTitle);
		}

	}		
	
	/**
	 * Splits the buffer into chapters at each "§§" not followed by a third '§'. Section markers
	 * ("§§§") are stepped over with offset 3 and stay inside their chapter. For
	 * "ab§§C1\n§§§S\n§§C2\n" (17 chars) the entries are "0:2", "2:12" and "12:17". The leading
	 * "0:nEnd" entry is added only when text precedes the first marker. With no marker at all the
	 * whole text is the one entry "0:len", so Paging finds a chapter at every offset.
	 */
	private void GetChapter(){
		
		mTextChapterDatalist = new ArrayList<Map<String, Object>>();
		int nStart = 0;
		// Distance past the last match for the next search: 2 after a chapter marker, 3 after a
		// section marker so its first two '§' are not found again.
		int offset = 2;
		nStart = m_strBuf.indexOf("§§", nStart);
		int nEnd = nStart;
		while (true) {
			if (nStart == -1) {
				break;
			}
			nStart = m_strBuf.indexOf("§§", nStart + offset);

			Map<String, Object> MapData = new HashMap<String, Object>();
			if (nStart == -1) {
				MapData.put("index", nEnd + ":" + m_strBuf.length());
				MapData.put("content", m_strBuf.substring(nEnd, m_strBuf.length()));
			}else {
				// A section marker adds nothing and leaves nEnd where it was, so the section text
				// stays inside the current chapter.
				if (m_strBuf.charAt(nStart+2) == '§') {
					offset = 3;
					continue;
				}else {
					if (mTextChapterDatalist.size() == 0 && nEnd != 0) {
						MapData.put("index", "0" + ":" + nEnd);
						MapData.put("content", m_strBuf.substring(0, nEnd));
						mTextChapterDatalist.add(MapData);
						MapData = new HashMap<String, Object>();
					}
					offset =2;
					MapData.put("index", nEnd + ":" + nStart);
					MapData.put("content", m_strBuf.substring(nEnd, nStart));
				}
			}
			
			mTextChapterDatalist.add(MapData);
			// The next chapter starts at the marker just found; on the last pass nStart is -1 and
			// ends the loop.
			nEnd = nStart;
			
		}
		// The loop adds the leading entry only when a second chapter follows. Text before a lone
		// chapter, or a text with no marker, gets it here.
		int nFirst = m_strBuf.indexOf("§§") == -1 ? m_strBuf.length() : m_strBuf.indexOf("§§");
		if (nFirst != 0 && mTextChapterDatalist.size() <= 1) {
			Map<String, Object> MapData = new HashMap<String, Object>();
			MapData.put("index", "0" + ":" + nFirst);
			MapData.put("content", m_strBuf.substring(0, nFirst));
			mTextChapterDatalist.add(0, MapData);
		}

	}
	private String GetStrContent(int index)
	{
		// Finds the chapter whose start:end range holds index, end excluded, returns its content
		// and sets ContentOffset to its start. When no range matches it returns "" and leaves
		// ContentOffset unchanged.
		String strContent = "";
		for (int i = 0; i < mTextChapterDatalist.size(); i++) {
			String StrIndex = mTextChapterDatalist.get(i).get("index").toString();
			int pos = StrIndex.indexOf(":");
			int nStart = Integer.parseInt(StrIndex.substring(0, pos));
			int nEnd = Integer.parseInt(StrIndex.substring(pos + 1, StrIndex.length()));
			if (index >= nStart && index < nEnd) {
				strContent = mTextChapterDatalist.get(i).get("content").toString();
				ContentOffset = nStart;
				break;
			}
		}	
		return strContent;
	}
	protected void Paging(){
		// Lays out the whole text once, chapter by chapter, and records each page as a "start:end"
		// string in one PagingClass per chapter, along with chapter and section title positions.
		// Lines are cut as pageDown cuts them, but from the chapter's own content.
		mListPagingClass = new ArrayList<PagingClass>();
		PagingClass mPagingClass = new PagingClass();
		int maxPage = 0;
		int BufOffSet = 0;
		Vector<String> lines = new Vector<String>();
		String strBuf = "";
		while (BufOffSet <= m_bBufLen ) {
			// At the end of the text the open chapter is closed; its last piece runs from the end
			// of its last recorded page to the text end and is added only when the chapter already
			// holds a page.
			if (BufOffSet == m_bBufLen) {
				List<String> ListPagingIndex = mPagingClass.GetListPagingIndex();
				if (ListPagingIndex.size() > 0) {
					String strPageIndex = ListPagingIndex.get(ListPagingIndex.size() - 1);
					int pos = strPageIndex.indexOf(":");
					String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
					mPagingClass.SetPagingsIndex(StrEnd + ":" + BufOffSet);
				}
				mPagingClass.SetMaxPage(maxPage);
				mPagingClass.SetChapterIndex(mListPagingClass.size());
				mListPagingClass.add(mPagingClass);						
				break;
			}
			strBuf = GetStrContent(BufOffSet);
			// Reaching the start of a chapter other than the first closes the open one: its last
			// partial page runs from the previous page end, or the previous chapter's last end, or
			// 0, to this offset. maxPage is never reset, so each SetMaxPage gets the running total
			// of full pages.
			if (ContentOffset != 0 && (BufOffSet - ContentOffset) == 0) {
				List<String> ListPagingIndex = mPagingClass.GetListPagingIndex();
				if (ListPagingIndex.size() > 0) {
					String strPageIndex = ListPagingIndex.get(ListPagingIndex.size() - 1);
					int pos = strPageIndex.indexOf(":");
					String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
					mPagingClass.SetPagingsIndex(StrEnd + ":" + BufOffSet);
				}else if (ListPagingIndex.size() == 0) {
					if (mListPagingClass.size() > 0 ) {
						PagingClass PagingClassTmp = mListPagingClass.get(mListPagingClass.size() - 1);
						int sizetmp = PagingClassTmp.GetListPagingIndex().size();
						String strPageIndex = PagingClassTmp.GetPagingIndex(sizetmp - 1);
						int pos = strPageIndex.indexOf(":");
						String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
						mPagingClass.SetPagingsIndex(StrEnd + ":" + BufOffSet);
					}else if (mListPagingClass.size() == 0) {
						mPagingClass.SetPagingsIndex("0" + ":" + BufOffSet);
					}
				}
				mPagingClass.SetMaxPage(maxPage);
				mPagingClass.SetChapterIndex(mListPagingClass.size());
				mListPagingClass.add(mPagingClass);
				mPagingClass = new PagingClass();
			}
			// Offsets inside the chapter content are buffer offsets minus ContentOffset: for a
			// chapter "12:17", buffer offset 12 is index 0 of its content.
			int PosTmp = strBuf.indexOf("\n", BufOffSet - ContentOffset);
			String strParagraph = strBuf.substring(BufOffSet - ContentOffset, PosTmp == -1 ? strBuf.length() : PosTmp+1);

			// Titles are stored as "title:offset" with the buffer offset of the marker line;
			// getTxtTitle reads the number after the ':'.
			if (strParagraph.indexOf("§§§") >= 0) {
				String StrSectiontitle = strParagraph.substring(3, strParagraph.length());
				mPagingClass.SetStrSectiontitle(StrSectiontitle + ":" + BufOffSet);
			}else if (strParagraph.indexOf("§§") >= 0) {
				String StrChaptertitle = strParagraph.substring(2, strParagraph.length());
				mPagingClass.setStrChaptertitle(StrChaptertitle + ":" + BufOffSet);
			}

			strParagraph = strParagraph.replace("§", " ");

			BufOffSet += strParagraph.length();
			String strReturn = "";

			if (strParagraph.indexOf("\r\n") != -1) {
				 strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			if (strParagraph.length() == 0) {
				// 空行の処理
				lines.add(strParagraph + strReturn);
			}

			while (strParagraph.length() > 0) {
				int nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				if (strParagraph.length() == nSize) {
					lines.add(strParagraph.substring(0, nSize) + strReturn);
				} else {
					lines.add(strParagraph.substring(0, nSize));

				}

				strParagraph = strParagraph.substring(nSize);

				if (lines.size() >= mLineCount) {
					break;
				}
			}
			if (strParagraph.length() != 0) {
				BufOffSet -= (strParagraph + strReturn).length();
			}
			// A full page runs from the end of the previous page to BufOffSet, e.g. "0:840" for a
			// first page ending at 840 and then "840:..."; a chapter's first page continues from
			// the previous chapter's last end.
			if (lines.size() >= mLineCount) {
				List<String> ListPagingIndex = mPagingClass.GetListPagingIndex();
				maxPage += 1;
				if (ListPagingIndex.size() == 0) {
					if (mListPagingClass.size() > 0 ) {
						PagingClass PagingClassTmp = mListPagingClass.get(mListPagingClass.size() - 1);
						int sizetmp = PagingClassTmp.GetListPagingIndex().size();
						String strPageIndex = PagingClassTmp.GetPagingIndex(sizetmp - 1);
						int pos = strPageIndex.indexOf(":");
						String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
						mPagingClass.SetPagingsIndex(StrEnd + ":" + BufOffSet);
					}else if (mListPagingClass.size() == 0) {
						mPagingClass.SetPagingsIndex("0" + ":" + BufOffSet);
					}
				}else {
					String strPageIndex = ListPagingIndex.get(ListPagingIndex.size() - 1);
					int pos = strPageIndex.indexOf(":");
					String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
					mPagingClass.SetPagingsIndex(StrEnd + ":" + BufOffSet);
				}
				lines.clear();
			}

		}
	}
	
	private String getTxtTitle(int index) {

		for (int i = 0; i < mTextChapterDatalist.size(); i++) {
			String StrIndex = mTextChapterDatalist.get(i).get("index").toString();
			int pos = StrIndex.indexOf(":");
			int nStart = Integer.parseInt(StrIndex.substring(0, pos));
			int nEnd = Integer.parseInt(StrIndex.substring(pos + 1, StrIndex.length()));
			if (index >= nStart && index < nEnd) {
				PagingClass PagingClassTmp = mListPagingClass.get(i);
				if (PagingClassTmp == null) {
					continue;
				}
				String StrChaptertitleTmp= "";
				// The chapter name is the text before the ':' of the first chapter title recorded
				// for that chapter, or "" when there is none.
				List<String> ChaptertitleTmp = PagingClassTmp.GetStrChaptertitle();
				if (ChaptertitleTmp != null) {
					if (ChaptertitleTmp.size() != 0) {
						String StrChaptertitle = ChaptertitleTmp.get(0);
						int Chaptertitleindex = StrChaptertitle.indexOf(":");
						StrChaptertitleTmp = StrChaptertitle.substring(0, Chaptertitleindex);
					}

				}
				List<String> SectiontitleTmp = PagingClassTmp.GetStrSectiontitle();
				int n = 0;
				if (SectiontitleTmp != null) {
					int SectiontitleTmpSize = SectiontitleTmp.size();
					int nIndexNext = -1;
					int nIndexCur = -1;
					if (SectiontitleTmpSize > 0) {
						// Section positions are in reading order, as Paging met them. With
						// sections at 100 and 500, index 50 gives an empty section part, 300 the
						// first section and 700 the second, since the last section covers
						// everything after it.
						for (; n< SectiontitleTmpSize ; n++) {
							String strSectiontitleCur = SectiontitleTmp.get(n);
							int postmpcur = strSectiontitleCur.indexOf(":");
							nIndexCur = Integer.parseInt(strSectiontitleCur.substring(postmpcur + 1, strSectiontitleCur.length()));
							if (index >= 0 && index < nIndexCur) {   //第一个小节
								return ":" + StrChaptertitleTmp;
							}
							if (n + 1 > (SectiontitleTmpSize -1)) {  //剩余的所有小节
								return strSectiontitleCur.substring(0, postmpcur) + ":" + StrChaptertitleTmp;
							}

							String strSectiontitleNext = SectiontitleTmp.get(n + 1);
							int postmpnext = strSectiontitleNext.indexOf(":");
							nIndexNext = Integer.parseInt(strSectiontitleNext.substring(postmpnext + 1, strSectiontitleNext.length()));
							if (index >= nIndexCur && index < nIndexNext) {
								return strSectiontitleCur.substring(0, postmpcur) + ":" + StrChaptertitleTmp;
							}
						}
					
					}else {
						// A chapter whose section list is empty gives only the chapter name.
						return ":" + StrChaptertitleTmp;
					}
				}
			
			}

		}

		return "";
	
		
	}
}
