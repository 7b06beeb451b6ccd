/*
 * Places files under a documentreader directory on external storage, with one subdirectory per
 * BookInfoDao type, and checks whether that storage can be read or written. The resumable write
 * path reopens a partial file, cuts it to the size already downloaded, appends the rest of the
 * stream and posts percentage progress to a Handler through MessageUtil. A final "100" message
 * follows once both streams are closed. Errors from the stream reach the caller, and both streams
 * are closed first.
 */
package com.pellato.data.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.pellato.data.dao.BookInfoDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 本地文件：ROOT_PATH下按类型分目录保存书籍、媒体、自主资源和封面
 */
public class FileUtil {

	/**
	 * Computed once at class load from the external storage root; every other path here builds on
	 * it.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/documentreader/";
	public static final String IMAGE_PATH = ROOT_PATH + "images/";
	/**
	 * Any type other than media, school or image falls to the default branch and maps to "book/".
	 */
	public static final String BOOK_PATH = ROOT_PATH + getDirByType(BookInfoDao.TYPE_BOOK);
	public static final String SCHOOL_PATH = ROOT_PATH + getDirByType(BookInfoDao.TYPE_SCHOOL);

	public static String getDirByType(int type) {
		switch (type) {
		case BookInfoDao.TYPE_MEDIA:
			return "media/";
		case BookInfoDao.TYPE_SCHOOL:
			return "school/";
		case BookInfoDao.TYPE_IMAGE:
			return "image/";
		default:
			return "book/";
		}
	}

	/** The extension a cover is cached under: the cover path's own, or ".png" when it has none, as the download services save it. */
	public static String getCoverExtension(String cover) {
		// Example: "covers/a.jpg" gives ".jpg" and "cover" gives ".png".
		return cover.lastIndexOf(".") == -1 ? ".png" : cover.substring(cover.lastIndexOf("."));
	}

	public static boolean checkSDCanUse() {
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as usable for reading; checkSDCanDownload requires a writable
		// mount.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean checkSDCanUse(Context context) {
		boolean canUse = checkSDCanUse();
		if (!canUse)
			Toast.makeText(context, "SD卡不可用", Toast.LENGTH_SHORT).show();
		return canUse;
	}

	public static boolean checkSDCanDownload(Context context) {
		boolean canDownload = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().getUsableSpace() > 0;
		if (!canDownload)
			Toast.makeText(context, "SD卡不可写或空间不足", Toast.LENGTH_SHORT).show();
		return canDownload;
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete fails on a
	 * non-empty directory; listFiles returns null for a plain file, which ends the recursion.
	 */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}

	/**
	 * 将整个流写入 ROOT_PATH+path+name
	 */
	public static void writeToSD(String path, String name, InputStream in, int size) throws Exception {
		// path is relative to ROOT_PATH; mkdirs does nothing when the directory already exists.
		File dir = new File(ROOT_PATH + path);
		dir.mkdirs();
		// FileOutputStream replaces any existing file of that name.
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} finally {
			// Both streams are closed even when a read fails, so the caller gives up ownership of
			// in.
			out.close();
			in.close();
		}
	}

	public static void writeToSD(String path, String name, String bookId, InputStream in,
			long fileSize, long downloadSize, Handler handler) throws Exception {
		write(path, name, bookId, null, in, fileSize, downloadSize, handler);
	}

	public static void writeMediaToSD(String path, String name, String bookId, String mediaId, InputStream in,
			long fileSize, long downloadSize, Handler handler) throws Exception {
		write(path, name, bookId, mediaId, in, fileSize, downloadSize, handler);
	}

	/**
	 * 从downloadSize处续写文件，每过一个百分点发送一次进度，最后总是发送"100"
	 */
	private static void write(String path, String name, String bookId, String mediaId, InputStream in,
			long fileSize, long downloadSize, Handler handler) throws Exception {
		File dir = new File(ROOT_PATH + path);
		dir.mkdirs();
		// Mode "rw" creates the file if it is missing and keeps its existing bytes, which resuming
		// needs.
		RandomAccessFile out = new RandomAccessFile(new File(dir, name), "rw");
		long total = downloadSize;
		try {
			// Drops any bytes past downloadSize, so the new data starts right after exactly
			// downloadSize bytes.
			out.setLength(downloadSize);
			out.seek(downloadSize);
			byte[] buffer = new byte[8192];
			int len, lastRate = -1;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				total += len;
				// Percentage of the whole file, counting bytes from earlier sessions. Example:
				// fileSize 10000, resumed at 4000, one 1000-byte read makes total 5000, giving 50.
				// The long multiplication avoids int overflow. When fileSize is 0 or less the rate
				// stays 0, so a single 0 message is sent before the final 100.
				int rate = fileSize > 0 ? (int) (total * 100 / fileSize) : 0;
				// A message is sent only when the percentage rises, once per value; 100 is held
				// back so it is sent once, after the streams close.
				if (rate > lastRate && rate < 100) {
					lastRate = rate;
					sendProgress(handler, bookId, mediaId, rate, total);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		// Not reached when reading throws, so a "100" message means the whole stream was written.
		sendProgress(handler, bookId, mediaId, 100, total);
	}

	/**
	 * Every value is a string; mediaId is added only for media downloads, which lets the handler
	 * tell the two kinds apart.
	 */
	private static void sendProgress(Handler handler, String bookId, String mediaId, int rate, long size) {
		Bundle data = new Bundle();
		data.putString("downloadRate", String.valueOf(rate));
		data.putString("downloadSize", String.valueOf(size));
		data.putString("bookId", bookId);
		if (mediaId != null)
			data.putString("mediaId", mediaId);
		MessageUtil.sendMsg(handler, data);
	}
}
