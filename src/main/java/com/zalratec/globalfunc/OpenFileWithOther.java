/*
 * Asks the system to open a file in another app with a VIEW intent, using a MIME type looked up
 * from the file name's extension.
 */
package com.zalratec.globalfunc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 用其他应用打开文件
 */
public class OpenFileWithOther {

	private Context context;

	public OpenFileWithOther(Context context) {
		this.context = context;
	}

	public void openFile(File file) {
		String name = file.getName();
		// The text after the last dot is the extension. With no dot, lastIndexOf gives -1, so the
		// whole lowercased name is looked up.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf(".") + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		context.startActivity(intent);
	}
}
