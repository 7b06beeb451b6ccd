package com.zalratec;

import android.app.Application;

import com.pellato.data.util.DBOpenHelper;
import com.pellato.data.util.FileUtil;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** Base of the app's tests: each test starts with an empty database and an empty ROOT_PATH. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected final Application context = RuntimeEnvironment.getApplication();

	@After
	public void resetAppState() throws Exception {
		Field field = DBOpenHelper.class.getDeclaredField("instance");
		field.setAccessible(true);
		DBOpenHelper helper = (DBOpenHelper) field.get(null);
		if (helper != null)
			helper.close();
		field.set(null, null);
		FileUtil.delete(new File(FileUtil.ROOT_PATH));
	}
}
