/*
 * Stores and reads rows of t_book_bookinfo, where each row carries a type code and a parent value,
 * and parent -1 marks a top-level item. All writes and reads go through BaseDao. add AES-encrypts
 * expiredDate and key, findOne decrypts them, and findLicense returns them still encrypted.
 * getBookState and getSelfResState combine a findOne row with the file on disk and the decrypted
 * expiry time to classify an item as not present, downloading or downloaded.
 */
package com.pellato.data.dao;

import android.content.ContentValues;
import android.content.Context;

import com.pellato.data.util.AESEncryptUtil;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.StringUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 书籍信息
 *
 */
public class BookInfoDao {
	
	/**
	 * Table name used by the write methods; the query strings spell it out literally.
	 */
	private String table = "t_book_bookinfo";
	private BaseDao dao = null;
	public BookInfoDao(Context context) {
		dao = new BaseDao(context);
	}
	
	/**
	 * Values stored in the type column; most methods filter on type, so rows that share a bookId
	 * but differ in type are kept apart.
	 */
	public static final int TYPE_BOOK = 0;
	public static final int TYPE_MEDIA = 1;
	public static final int TYPE_SCHOOL = 2;
	public static final int TYPE_IMAGE = 3;
	
	//书籍状态
	public static final int BOOK_STATE_NOTEXIST = 0;	//未下载
	public static final int BOOK_STATE_DOWNLOADING = 1;	//下载中
	public static final int BOOK_STATE_DOWNLOADED = 2;	//已下载
	
	/**
	 * 添加一条书籍信息
	 * @param bookId
	 * @param bookName
	 * @param coverType
	 * @param bookSize
	 * @param downloadSize
	 * @param path
	 * @param fileType
	 * @param pageNum
	 * @param totalPage
	 * @param author
	 * @param expiredDate
	 * @param key
	 */
	public void add(String bookId, String bookName, String coverType, long bookSize,
			long downloadSize, String path, String fileType, int pageNum,
			int totalPage, String author, String expiredDate, String key, 
			int type, int parent, int duration, int totalSectionCount, String reciter, String remark, int index){
		// Each argument goes to the column of the same name, except index, which is stored in seq;
		// parent is stored as given, and the read methods treat only -1 as top-level.
		ContentValues values = new ContentValues();
		values.put("bookId", bookId);
		values.put("bookName", bookName);
		values.put("coverType", coverType);
		values.put("bookSize", bookSize);
		values.put("downloadSize", downloadSize);
		values.put("path", path);
		values.put("fileType", fileType);
		values.put("pageNum", pageNum);
		values.put("totalPage", totalPage);
		values.put("author", author);
		values.put("type", type);
		values.put("parent", parent);
		values.put("duration", duration);
		values.put("totalSectionCount", totalSectionCount);
		values.put("reciter", reciter);
		values.put("remark", remark);
		values.put("seq", index);
		// If either encryption throws, the exception is only printed and the insert below still
		// runs, lacking whichever encrypted value was not yet put; expiredDate is put first.
		try {
			values.put("expiredDate", AESEncryptUtil.encrypt(expiredDate, "YOUR_AES_KEY_PLACEHOLDER"));
			values.put("key", AESEncryptUtil.encrypt(key, "YOUR_AES_KEY_PLACEHOLDER"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty nullColumnHack is passed; values is never empty here, so SQLite does not use
		// it.
		dao.add(table, "", values);
	}
	
	/**
	 * 更新下载文件已下载大小
	 * @param bookId
	 * @param downloadSize
	 */
	public void updateDownloadsize(String bookId, long downloadSize){
		ContentValues values = new ContentValues();
		values.put("downloadSize", downloadSize);
		// This overload without a type only touches TYPE_BOOK rows, and it matches any parent, so
		// child rows with the same bookId are updated too.
		dao.update(table, values, "bookId = ? and type = ?", bookId, String.valueOf(TYPE_BOOK));
	}
	
	public void updateDownloadsize(String bookId, long downloadSize, int type){
		ContentValues values = new ContentValues();
		values.put("downloadSize", downloadSize);
		dao.update(table, values, "bookId = ? and type = ?", bookId, String.valueOf(type));
	}
	
	public void updateDownloadsize(String parent, String bookId, long downloadSize, int type){
		ContentValues values = new ContentValues();
		values.put("downloadSize", downloadSize);
		// Adding parent to the filter limits the update to the child row under that parent item.
		dao.update(table, values, "bookId = ? and type = ? and parent = ?", bookId, String.valueOf(type), parent);
	}
	
	/**
	 * 更新文件大小
	 * @param bookId
	 * @param bookSize
	 */
	public void updateFileSize(String bookId, long bookSize){
		ContentValues values = new ContentValues();
		values.put("bookSize", bookSize);
		// Defaults to TYPE_BOOK, like the other overloads that take no type.
		dao.update(table, values, "bookId = ? and type = ?", bookId, String.valueOf(TYPE_BOOK));
	}
	
	public void updateFileSize(String bookId, long bookSize, int type){
		ContentValues values = new ContentValues();
		values.put("bookSize", bookSize);
		dao.update(table, values, "bookId = ? and type = ?", bookId, String.valueOf(type));
	}
	
	/**
	 * 更新阅读记录，包括阅读时间、页码
	 * @param bookId
	 * @param lastreadTime
	 */
	public void updateReadRecord(String bookId, long lastreadTime, int pageNum){
		ContentValues values = new ContentValues();
		values.put("lastreadTime", lastreadTime);
		values.put("pageNum", pageNum);
		// Only the top-level row (parent = -1) records reading progress; child rows are left
		// unchanged.
		dao.update(table, values, "bookId = ? and parent = -1 and type = ?", bookId, String.valueOf(TYPE_BOOK));
	}
	
	/**
	 * 更新阅读记录，包括阅读时间、页码、总页码
	 * @param bookId
	 * @param lastreadTime
	 * @param pageNum
	 * @param totalPage
	 */
	public void updateReadRecord(String bookId, long lastreadTime, int pageNum, int totalPage, int type){
		ContentValues values = new ContentValues();
		values.put("lastreadTime", lastreadTime);
		values.put("pageNum", pageNum);
		values.put("totalPage", totalPage);
		dao.update(table, values, "bookId = ? and parent = -1 and type = ?", bookId, String.valueOf(type));
	}
	
	public void updateReadTime(String bookId, long lastreadTime, int type){
		ContentValues values = new ContentValues();
		values.put("lastreadTime", lastreadTime);
		dao.update(table, values, "bookId = ? and parent = -1 and type = ?", bookId, String.valueOf(type));
	}
	
	/**
	 * 更新阅读页码
	 * @param bookId
	 * @param pageNum			//阅读页码
	 */
	public void updateReadPage(String bookId, int pageNum){
		ContentValues values = new ContentValues();
		values.put("pageNum", pageNum);
		dao.update(table, values, "bookId = ? and parent = -1 and type = ?", bookId, String.valueOf(TYPE_BOOK));
	}
	
	public void updateReadPage(String bookId, int pageNum, int type){
		ContentValues values = new ContentValues();
		values.put("pageNum", pageNum);
		dao.update(table, values, "bookId = ? and parent = -1 and type = ?", bookId, String.valueOf(type));
	}
	
	/**
	 * 删除
	 * @param bookId
	 */
	public void delete(String bookId){
		// Removes the top-level row of bookId together with every row whose parent equals bookId,
		// limited to TYPE_BOOK; for example, bookId "12" deletes the row with bookId 12 and parent
		// -1 plus all rows with parent 12.
		dao.detele(table, "((bookId = ? and parent = -1) or parent = ?) and type = ?", bookId, bookId, String.valueOf(TYPE_BOOK));
	}
	
	public void delete(String bookId, int type){
		dao.detele(table, "((bookId = ? and parent = -1) or parent = ?) and type = ?", bookId, bookId, String.valueOf(type));
	}
	
	/**
	 * 查询书籍信息
	 * @param bookId
	 * @return
	 */
	@Deprecated
	public Map<String, Object> findOne(String bookId){
		String sql = "select * from t_book_bookinfo where bookId = ? and parent = -1 and type = ?";
		Map<String, Object> map = dao.findOne(sql, bookId, String.valueOf(TYPE_BOOK));
		if (map != null)
		{
			try {
				// The stored values are encrypted, so they are replaced in the map by their
				// decrypted form; a failure, including a null column, is only printed, and any
				// value already replaced stays replaced.
				map.put("expiredDate", AESEncryptUtil.decrypt(map.get("expiredDate").toString(), "YOUR_AES_KEY_PLACEHOLDER"));
				map.put("key", AESEncryptUtil.decrypt(map.get("key").toString(), "YOUR_AES_KEY_PLACEHOLDER"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	public Map<String, Object> findOne(String bookId, int type){
		String sql = "select * from t_book_bookinfo where bookId = ? and parent = -1 and type = ?";
		Map<String, Object> map = dao.findOne(sql, bookId, String.valueOf(type));
		if (map != null)
		{
			try {
				map.put("expiredDate", AESEncryptUtil.decrypt(map.get("expiredDate").toString(), "YOUR_AES_KEY_PLACEHOLDER"));
				map.put("key", AESEncryptUtil.decrypt(map.get("key").toString(), "YOUR_AES_KEY_PLACEHOLDER"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * 查询最近阅读书籍信息
	 * @return
	 */
	public List<Map<String, Object>> findLastRead(int type){
		// Returns at most the 4 most recently read top-level items of the type; lastreadTime > 0
		// skips items never opened, and the result is null when none qualify.
		String sql = "select * from t_book_bookinfo where lastreadTime > 0 and type = ? and parent = -1 order by lastreadTime desc limit 4";
		return dao.findList(sql, String.valueOf(type));
	}
	
	/**
	 * 根据bookId查询书籍路径
	 * @param ids
	 * @return
	 */
	@Deprecated
	public List<Map<String, Object>> findListByIds(List<String> ids){
		// Each id gets its own ? placeholder and the type is bound last; for example, ids
		// ["a","b"] give in (?,?) with args [a, b, 0]. A null or empty list gives in (), which
		// matches no row.
		List<String> args = toArgs(ids);
		String idPlaceholders = placeholders(args.size());
		args.add(String.valueOf(TYPE_BOOK));
		// Unlike the typed overload, this one selects only bookId, path and fileType.
		String sql = "select bookId, path, fileType "
				+ " from t_book_bookinfo where bookId in ("+idPlaceholders +") and parent = -1 and type = ?";
		return dao.findList(sql, args.toArray(new String[args.size()]));
	}
	
	public List<Map<String, Object>> findListByIds(List<String> ids, int type){
		List<String> args = toArgs(ids);
		String idPlaceholders = placeholders(args.size());
		args.add(String.valueOf(type));
		String sql = "select * from t_book_bookinfo " +
				"where bookId in ("+idPlaceholders +") and parent = -1 and type = ?";
		return dao.findList(sql, args.toArray(new String[args.size()]));
	}
	
	// 将id列表转为查询参数，null视为空串
	private List<String> toArgs(List<String> ids){
		List<String> args = new ArrayList<String>();
		// Null ids become empty strings, so no null element reaches rawQuery's bind arguments.
		if(ids != null){
			for(String id : ids)
				args.add(id == null ? "" : id);
		}
		return args;
	}
	
	// 生成in查询所需的占位符
	private String placeholders(int count){
		// Joins count question marks with commas; for example, 3 gives "?,?,?" and 0 gives an
		// empty string.
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++){
			if(i > 0) sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}
	
	/**
	 * 查询全部书籍信息
	 * @return
	 */
	public List<Map<String, Object>> findList(int type){
		// Only top-level items of the type, newest id first.
		String sql = "select * from t_book_bookinfo where type = ? and parent = -1 order by id desc";
		return dao.findList(sql, String.valueOf(type));
	}
	
	public List<Map<String, Object>> findListWithOrder(String order, int type){
		List<Map<String, Object>> list;
		// A non-blank order is appended as written after ORDER BY, for example "lastreadTime
		// desc"; otherwise the query falls back to findList(type), which sorts by id desc.
		if(StringUtils.isNoneBlank(order)){
			String sql = "select * from t_book_bookinfo where type = ? and parent = -1 order by "+order;
			list = dao.findList(sql, String.valueOf(type));
		}else{
			list = findList(type);
		}
		return list;
	}
	
	/**
	 * 查询书籍授权信息
	 * @param bookId
	 * @return
	 */
	@Deprecated
	public Map<String, Object> findLicense(String bookId){
		// Returns expiredDate and key as stored, still encrypted, and matches any parent, so when
		// several rows match only the first row the query yields is used.
		String sql = "select bookId, expiredDate, key from t_book_bookinfo where bookId = ? and type = ?";
		return dao.findOne(sql, bookId, String.valueOf(TYPE_BOOK));
	}
	
	public Map<String, Object> findLicense(String bookId, int type){
		String sql = "select bookId, expiredDate, key from t_book_bookinfo where bookId = ? and type = ?";
		return dao.findOne(sql, bookId, String.valueOf(type));
	}
	
	/**
	 * 模糊搜索书籍信息
	 * @param bookName
	 * @return
	 */
	public List<Map<String, Object>> findList(String bookName){
		String sql = "select * from t_book_bookinfo where bookName like ? and parent = -1 order by id desc";
		// Wraps the name in % wildcards for a substring match across all types; any % or _ inside
		// bookName also acts as a wildcard.
		return dao.findList(sql, "%"+bookName+"%");
	}
	
	/**
	 * 查询所有视频、有声信息
	 * @param parent
	 * @param type
	 * @return
	 */
	public List<Map<String, Object>> findMediaFiles(String parent, int type, String selfId){
	  // Lists the child rows of one parent and type in id order; a non-null selfId narrows this to
	  // the child with that bookId, and the bind arguments are chosen to match the placeholders
	  // added.
	  String sql = "select * from t_book_bookinfo where parent = ? and type = ?";
	  if(selfId != null)  sql += " and bookId = ?";
	  sql += " order by id";
	  if(selfId != null) return dao.findList(sql, parent, String.valueOf(type), selfId);
	  return dao.findList(sql, parent, String.valueOf(type));
	}
	
	/**
	 * 获取书籍状态
	 * @param bookId
	 * @return
	 */
	public int getBookState(String bookId, int type){
		// Stays at not present unless a top-level row exists, its file exists and the item is not
		// expired.
		int state = BOOK_STATE_NOTEXIST;
		Map<String, Object> map = findOne(bookId, type);
		if(map == null)
			return state;
		String root = FileUtil.ROOT_PATH;
		
		// The path is ROOT_PATH, then the path column, then bookId, a dot and the fileType column;
		// for example, path "books/", bookId "12" and fileType "pdf" end in books/12.pdf.
		String path = root+map.get("path").toString()+bookId
				+"."+map.get("fileType").toString();
		File file = new File(path);
		if(file.exists()){
			String expiredDate = map.get("expiredDate").toString();
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// An expired item reports not present even though its file is on disk.
			if(!isExpired(expiredDate, new Date(), df)){
				long downloadSize = Long.valueOf(map.get("downloadSize").toString());
				long bookSize = Long.valueOf(map.get("bookSize").toString());
				// The item counts as downloaded only when both sizes are equal; for example, 500
				// of 1000 gives downloading. Both sizes are parsed from text columns, so a null
				// column makes this throw.
				state = (downloadSize == bookSize) ? BOOK_STATE_DOWNLOADED: BOOK_STATE_DOWNLOADING;
			}
		}
		return state;
	}
	
	/**
	 * 获取自定义书籍资源状态
	 * @param selfId
	 * @return
	 */
	public int getSelfResState(String selfId){
		int result = BOOK_STATE_NOTEXIST;
		// Self-made resources are looked up by selfId under TYPE_SCHOOL.
		Map<String, Object> map = findOne(selfId, TYPE_SCHOOL);
		if(map == null)
			return result;
	
		String root = FileUtil.ROOT_PATH;
		// The extension is the part of the reciter column after its last dot; for example,
		// "a/b/song.mp3" gives selfId + ".mp3". With no dot, lastIndexOf gives -1 and the whole
		// value is used.
		String path = root+map.get("path").toString()+selfId+"."
				+map.get("reciter").toString().
				substring(map.get("reciter").toString().lastIndexOf(".")+1);
		File file = new File(path);
		if(!file.exists()) return result;
		String expiredDate = map.get("expiredDate").toString();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(isExpired(expiredDate, new Date(), df))
			return result;
		long downloadSize = Long.valueOf(map.get("downloadSize").toString());
		long bookSize = Long.valueOf(map.get("bookSize").toString());
		result = (downloadSize == bookSize) ? BOOK_STATE_DOWNLOADED: BOOK_STATE_DOWNLOADING;
		return result;
	}
	
	/**
	 * Parses the expiry with df (yyyy-MM-dd HH:mm:ss) and reports expired only when currentDate is
	 * after it; an empty string means no expiry, and a parse failure or null value is printed and
	 * treated as not expired.
	 */
	private boolean isExpired(String expiredDate, Date currentDate, DateFormat df){
		boolean isExpired = false;
		try {
			if(!expiredDate.equals("") && currentDate.after(df.parse(expiredDate)))
				isExpired = true;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExpired;
	}

}
