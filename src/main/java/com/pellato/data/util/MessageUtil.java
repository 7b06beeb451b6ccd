/*
 * Wraps a string value or a Bundle in a Message obtained from the given Handler and queues it, so
 * a worker thread can report to the Handler's thread.
 */
package com.pellato.data.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 向Handler发送消息
 */
public class MessageUtil {

	public static void sendMsg(Handler handler, String key, String value) {
		Bundle data = new Bundle();
		data.putString(key, value);
		sendMsg(handler, data);
	}

	public static void sendMsg(Handler handler, String value) {
		// Uses the key "result", which the receiving handlers read back.
		sendMsg(handler, "result", value);
	}

	public static void sendMsg(Handler handler, Bundle data) {
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
