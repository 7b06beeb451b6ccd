package com.zalratec;

import android.app.Application;

import com.pellato.data.dao.SysConfigDao;
import com.pellato.data.util.DBOpenHelper;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.LoginUtil;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import server.LibraryServer;

/** Base of the app's tests: each test starts with an empty database and ROOT_PATH; a server it starts is stopped. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected final Application context = RuntimeEnvironment.getApplication();
	protected LibraryServer server;

	/** Starts the library server and saves its address with the given account, as the login page does. */
	protected void startServer(String account, String password) throws Exception {
		server = LibraryServer.start(0);
		new SysConfigDao(context).add("127.0.0.1:" + server.port(), account, password);
	}

	protected void startServerAndLogin() throws Exception {
		startServer("reader", "123456");
		if (LoginUtil.login(context) != 1)
			throw new AssertionError("login failed");
	}

	@After
	public void resetAppState() throws Exception {
		if (server != null)
			server.stop();
		Field field = DBOpenHelper.class.getDeclaredField("instance");
		field.setAccessible(true);
		DBOpenHelper helper = (DBOpenHelper) field.get(null);
		if (helper != null)
			helper.close();
		field.set(null, null);
		FileUtil.delete(new File(FileUtil.ROOT_PATH));
	}
}
