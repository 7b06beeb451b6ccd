/*
 * Drives the personal tab end to end under Robolectric against a local server: the message list
 * and its detail page, the account settings (update check, about page, logout) and the profile's
 * edit pages. Each test logs in through openPersonage, which returns only after the page holds the
 * user id and shows new mail, because the later steps rely on both. The app fills its screens from
 * worker threads, so the helpers poll the screen on top with waitUntil and a layout pass instead
 * of asserting at once. Afterwards, results are read back from the server through HttpUtil, not
 * from the app's screens. Tests that hold the lock on the server keep its answer back, which fixes
 * the order in which the user's taps and the answer arrive.
 */
package com.zalratec.personage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellato.data.dao.PersonageMessageDao;
import com.pellato.data.dao.SysConfigDao;
import com.pellato.data.util.HttpUtil;
import com.pellato.data.util.LoginUtil;
import com.zalratec.AppTestCase;
import com.zalratec.documentreader.LogEnterPage;
import com.zalratec.documentreader.R;
import com.zalratec.personage.personageaccountset.AboutUs;
import com.zalratec.personage.personageaccountset.AccountSet;
import com.zalratec.personage.personageaccountset.PerSonageInfoSet;
import com.zalratec.personage.personageaccountset.PersonageInfoSetEmail;
import com.zalratec.personage.personageaccountset.PersonageInfoSetGender;
import com.zalratec.personage.personageaccountset.PersonageInfoSetName;
import com.zalratec.personage.personageaccountset.PersonageInfoSetPassword;
import com.zalratec.personage.personageaccountset.PersonageInfoSetSignature;
import com.zalratec.personage.personagemain.PerSonageFragement;
import com.zalratec.personage.personagemessage.PersonageMessage;
import com.zalratec.personage.personagemessage.PersonageMessageDetailsInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class PersonageAccountTest extends AppTestCase {

	/** Logs in and opens the app on the personal tab, as the launcher does; waits for its user info and messages. */
	private PerSonageFragement openPersonage() throws Exception {
		startServerAndLogin();
		openMain(R.id.radioPersonage);
		final PerSonageFragement page = (PerSonageFragement) top();
		final View mail = page.getView().findViewById(R.id.Iv_email);
		// Both conditions are needed. The private field is set once the user info has arrived, and
		// the mail icon turns to the new-mail drawable once the unread messages in the test data
		// are known. The message and settings tests depend on both being in place.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return field(page, "strPersonageUseId") != null && background(mail) == R.drawable.emailnew;
			}
		});
		return page;
	}

	/** The grid of the screen on top once it holds that many rows, laid out. */
	private AdapterView<?> grid(final int gridId, final int rows) throws Exception {
		// Both the adapter count and the child count must reach the row count. Only laid-out rows
		// exist as children, and callers use getChildAt on them, so layout runs on every poll to
		// create those rows. For example, grid(R.id.gv_PersonageMessageList, 3) returns only once
		// the three messages are bound and three row views exist.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				View view = top().getView();
				AdapterView<?> grid = view == null ? null : (AdapterView<?>) view.findViewById(gridId);
				return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == rows && grid.getChildCount() == rows;
			}
		});
		// The grid is looked up again here because the callback can only return a Boolean. The
		// screen on top is the one the wait just checked.
		return (AdapterView<?>) top().getView().findViewById(gridId);
	}

	private static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	private static int background(View parent, int id) {
		return background(parent.findViewById(id));
	}

	/** Taps the view and waits for the toast the app shows in answer. */
	private void tapForToast(View view, final String toast) throws Exception {
		// Without this reset, a toast with the same text from an earlier tap would end the wait
		// before the app has answered this one.
		ShadowToast.reset();
		view.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(toast);
			}
		});
	}

	/**
	 * Builds an input exactly one character past an edit page's length limit.
	 */
	private static String repeat(char c, int n) {
		char[] text = new char[n];
		Arrays.fill(text, c);
		return new String(text);
	}

	/** The user as the server now holds it. */
	private Map<String, Object> serverUser() {
		// Queries the server directly with an empty form and takes its "user" entry. An assertion
		// on this value therefore proves that an edit reached the server, not only the app's
		// screens.
		return (Map<String, Object>) HttpUtil.getMapData(context, "getUserInfoMore.action", new HashMap<String, Object>()).get("user");
	}

	@Test
	public void messagesAreListedAndOneOpenedIsReadAndShown() throws Exception {
		PerSonageFragement page = openPersonage();
		// The mail icon opens the message list on top.
		page.getView().findViewById(R.id.Iv_email).performClick();
		assertTrue(top() instanceof PersonageMessage);
		AdapterView<?> list = grid(R.id.gv_PersonageMessageList, 3);
		String[] titles = {"系统维护公告", "新书上架通知", "借阅到期提醒"};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], text(list.getChildAt(i), R.id.Tv_messagepubTitle));
			// All three messages start out unread, so every row shows the plain horn icon.
			assertEquals(R.drawable.horn_icon, background(list.getChildAt(i), R.id.Iv_messagepicTip));
		}
		assertEquals("管理员", text(list.getChildAt(0), R.id.Tv_messagepubAuthor));
		assertEquals("2024-06-20 18:00:00", text(list.getChildAt(0), R.id.Tv_messagepubTime));

		// Row 0 holds the message with id 3. Opening it stores that message in the local message
		// table, which is what marks it as read later.
		tap(list, 0);
		assertNotNull(new PersonageMessageDao(context).find("3"));
		final PersonageMessageDetailsInfo details = (PersonageMessageDetailsInfo) top();
		// The detail text arrives asynchronously, so the test waits for it before comparing.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(details.getView(), R.id.MessageDetailConent).length() > 0;
			}
		});
		// The shown content begins with six spaces of indent, and the comparison includes them.
		assertEquals("      本周六晚间系统维护两小时，期间暂停借阅。", text(details.getView(), R.id.MessageDetailConent));
		assertEquals("系统维护公告", text(details.getView(), R.id.MessageDetailTitle));
		// The author and the time are shown in one view, separated by three spaces.
		assertEquals("管理员   2024-06-20 18:00:00", text(details.getView(), R.id.MessageDetailAuthwithSubTime));

		details.getView().findViewById(R.id.iv_personageMessageDetailback).performClick();
		assertTrue(top() instanceof PersonageMessage);
		// Going back rebuilds the list, so the grid and its rows are fetched again before they are
		// checked.
		list = grid(R.id.gv_PersonageMessageList, 3);
		// Only the opened message turns to the read icon. The other two stay unread.
		assertEquals(R.drawable.horn_iconreaded, background(list.getChildAt(0), R.id.Iv_messagepicTip));
		assertEquals(R.drawable.horn_icon, background(list.getChildAt(1), R.id.Iv_messagepicTip));
		assertEquals(R.drawable.horn_icon, background(list.getChildAt(2), R.id.Iv_messagepicTip));
	}

	@Test
	public void accountSettingsUpdateTheAppShowAboutUsAndLogOut() throws Exception {
		PerSonageFragement page = openPersonage();
		page.getView().findViewById(R.id.Iv_setup).performClick();
		final AccountSet settings = (AccountSet) top();
		// The settings page shows the account's display name, which differs from the real name
		// shown on the profile.
		assertEquals("读者", text(settings.getView(), R.id.Tv_Name));
		final ImageView avatar = (ImageView) settings.getView().findViewById(R.id.Iv_personagepic);
		// The avatar starts as the default drawable and changes once the picture has loaded from
		// the server.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.personal;
			}
		});

		// The server's version is newer than the app's: the row says so in red, and the new app is fetched at once.
		AdapterView<?> rows = grid(R.id.gv_PersonageSetAccountList, 3);
		// Row 1 is the update row. Row 0 opens the profile and row 2 opens the about page.
		TextView update = (TextView) rows.getChildAt(1).findViewById(R.id.Tv_PersonageInfoSetAttribute);
		assertEquals("检查软件更新(有版本更新)", update.getText().toString());
		assertEquals(Color.RED, update.getCurrentTextColor());
		// The download starts without any tap, as soon as the settings page sees a newer version.
		waitForToast("更新版本下载完成,点击安装");
		File apk = new File(Environment.getExternalStorageDirectory(), "update/DocumentReader.apk");
		// A byte-for-byte comparison with the server's copy of the app package, which proves the
		// whole file was written to update/DocumentReader.apk on external storage.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/app/DocumentReader.apk").toPath()), Files.readAllBytes(apk.toPath()));
		// Once the download has finished, tapping the row hands the saved file to the package
		// installer through a view intent with the APK MIME type.
		tap(rows, 1);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		tap(rows, 2);
		AboutUs about = (AboutUs) top();
		assertTrue(text(about.getView(), R.id.tv_aboutus).contains("www.shuxiang.example"));
		about.getView().findViewById(R.id.iv_aboutusback).performClick();
		// Going back from the about page returns to the same settings instance rather than a newly
		// built one.
		assertSame(settings, top());

		// The token is kept before logging out, so the test can check afterwards that the server
		// no longer accepts it.
		String token = new SysConfigDao(context).findOne().get("token").toString();
		tapForToast(settings.getView().findViewById(R.id.llypersonageinfosetexit), "注销成功");
		Map<String, Object> config = new SysConfigDao(context).findOne();
		// Logging out blanks the token, the account and the password in the local configuration
		// row.
		assertEquals("", config.get("token"));
		assertEquals("", config.get("account"));
		assertEquals("", config.get("password"));
		Map<String, Object> oldToken = new HashMap<String, Object>();
		oldToken.put("token", token);
		// The old token now gets result "1" from the server, not the "0" that a successful call
		// returns.
		assertEquals("1", HttpUtil.getMapData(context, "getUserInfo.action", oldToken).get("result"));
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LogEnterPage.class.getName(), login.getComponent().getClassName());
		// The login screen is told which tab to open after the next login, and the main activity
		// finishes behind it.
		assertEquals(R.id.radioPersonage, login.getIntExtra("clickRadioButtonId", 0));
		assertTrue(main.isFinishing());
	}

	@Test
	public void anUpdateThatCannotBeSavedIsReportedAsFailedAndItsRowShowsNoWaitDialog() throws Exception {
		// A folder with a file in it stands where the update is saved, so the download cannot write it.
		File apk = new File(Environment.getExternalStorageDirectory(), "update/DocumentReader.apk");
		// Creates update/DocumentReader.apk/old as folders. The update's path is then a folder
		// that is not empty, so the download cannot save its file there.
		assertTrue(new File(apk, "old").mkdirs());
		PerSonageFragement page = openPersonage();
		page.getView().findViewById(R.id.Iv_setup).performClick();
		AdapterView<?> rows = grid(R.id.gv_PersonageSetAccountList, 3);
		waitForToast("版本更新失败");
		// The completion toast never appears when the save fails.
		assertFalse(ShadowToast.showedToast("更新版本下载完成,点击安装"));
		// After a failed update, tapping the row opens no wait dialog, and the latest toast is
		// still the failure text.
		tap(rows, 1);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("版本更新失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEditSavedAndLeftBeforeTheServerAnsweredIsStoredAndTheAnswerChangesNoScreen() throws Exception {
		PerSonageFragement page = openPersonage();
		page.getView().findViewById(R.id.Iv_setup).performClick();
		// Row 0 of the settings list opens the profile page.
		tap(grid(R.id.gv_PersonageSetAccountList, 3), 0);
		View email = edit(1, PersonageInfoSetEmail.class).getView();
		((EditText) email.findViewById(R.id.personageeditSetEmail)).setText("wang@example.com");
		synchronized (server) { // a slow server: it answers once the user went back
			email.findViewById(R.id.btn_setemail).performClick();
			// Waits until the app's request thread is stuck waiting for the server's lock. The
			// back tap therefore lands before any answer.
			waitForBlockedThreads(1);
			tap(email.findViewById(R.id.iv_personageinfosetEmailback));
		}
		// Leaving the synchronized block lets the answer through. The test then waits for the
		// worker threads to end and lays out, so that any screen change the answer posts has
		// already run.
		waitForWorkerThreads();
		layout();
		// The late answer moved no screen: the profile is still on top.
		assertTrue(top() instanceof PerSonageInfoSet);
		assertEquals("wang@example.com", serverUser().get("email"));
	}

	/** Opens the profile row's edit page, which must be of the given class. */
	private <T extends Fragment> T edit(int row, Class<T> page) throws Exception {
		// The profile list has five rows: name, email, signature, gender and password. If a
		// different page opens, the cast throws and the test fails.
		tap(grid(R.id.gv_PersonageSetInfoList, 5), row);
		return page.cast(top());
	}

	/** Waits for the profile, back on top, to show the value in the row. */
	private void profileShows(final int row, final String value) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				layout();
				Fragment top = top();
				// While a page change is still in progress, the top may be the edit page, or a
				// profile whose view does not exist yet. Both cases count as not ready.
				if (!(top instanceof PerSonageInfoSet) || top.getView() == null)
					return false;
				AdapterView<?> rows = (AdapterView<?>) top.getView().findViewById(R.id.gv_PersonageSetInfoList);
				return rows.getChildCount() == 5 && value.equals(text(rows.getChildAt(row), R.id.Tv_PersonageInfoSetItemValue));
			}
		});
	}

	/** Checks an edit page's empty and too-long input, then saves the value through it. */
	private void editText(int row, Class<? extends Fragment> page, int editId, int saveId, int limit, String value) throws Exception {
		// Checks run in a fixed order: an empty input, then one character over the limit, then the
		// real value. With a limit of 20, the test enters 21 characters and expects the error
		// toast to end in 20.
		View view = edit(row, page).getView();
		EditText input = (EditText) view.findViewById(editId);
		input.setText("");
		tapForToast(view.findViewById(saveId), "修改输入内容不能为空");
		input.setText(repeat('字', limit + 1));
		tapForToast(view.findViewById(saveId), "修改失败,输入内容长度大于" + limit);
		input.setText(value);
		tapForToast(view.findViewById(saveId), "修改成功");
		// A successful save returns to the profile, which must then show the new value in the same
		// row.
		profileShows(row, value);
	}

	@Test
	public void theProfileShowsTheUserAndItsEditPagesChangeIt() throws Exception {
		PerSonageFragement page = openPersonage();
		page.getView().findViewById(R.id.Iv_setup).performClick();
		tap(grid(R.id.gv_PersonageSetAccountList, 3), 0);
		assertTrue(top() instanceof PerSonageInfoSet);
		AdapterView<?> rows = grid(R.id.gv_PersonageSetInfoList, 5);
		// Only the first four rows are checked, because the password row shows no value.
		String[] shown = {"张三", "reader@example.com", "读书使人充实", "男"};
		for (int i = 0; i < shown.length; i++)
			assertEquals(shown[i], text(rows.getChildAt(i), R.id.Tv_PersonageInfoSetItemValue));

		View name = edit(0, PersonageInfoSetName.class).getView();
		assertEquals("张三", ((EditText) name.findViewById(R.id.personageeditSetName)).getText().toString());
		// The counter reflects the two-character name already in the field.
		assertEquals("当前已输入2个字符", text(name, R.id.iv_personageeditSetNameCount));
		// Leaves without saving, so the name edit that follows starts from the profile again.
		name.findViewById(R.id.iv_personageinfosetNameback).performClick();
		// The name allows 20 characters, while the email and the signature allow 100 each.
		editText(0, PersonageInfoSetName.class, R.id.personageeditSetName, R.id.btn_setname, 20, "王五");
		editText(1, PersonageInfoSetEmail.class, R.id.personageeditSetEmail, R.id.btn_setemail, 100, "wang@example.com");
		editText(2, PersonageInfoSetSignature.class, R.id.personageeditSetSignature, R.id.btn_setsignature, 100, "开卷有益");

		View gender = edit(3, PersonageInfoSetGender.class).getView();
		// The gender page opens with the current gender, male, already checked.
		assertEquals(R.drawable.btn_check_on, background(gender, R.id.checkMale));
		gender.findViewById(R.id.checkFeMale).performClick();
		tapForToast(gender.findViewById(R.id.btn_setgender), "修改成功");
		profileShows(3, "女");

		// All four edits are read back from the server at once, after the last of them has been
		// saved.
		Map<String, Object> user = serverUser();
		assertEquals("王五", user.get("trueName"));
		assertEquals("wang@example.com", user.get("email"));
		assertEquals("开卷有益", user.get("signature"));
		assertEquals("女", user.get("gender"));

		View password = edit(4, PersonageInfoSetPassword.class).getView();
		EditText old = (EditText) password.findViewById(R.id.et_oldpassword);
		EditText fresh = (EditText) password.findViewById(R.id.et_newpassword);
		EditText again = (EditText) password.findViewById(R.id.et_affirmnewpassword);
		View save = password.findViewById(R.id.btn_setpassword);
		// Each required field is checked in turn: the old password, the new one, and its
		// repetition. The confirmation mismatch comes next, then the wrong old password.
		tapForToast(save, "原始密码不能为空");
		old.setText("000000");
		tapForToast(save, "新密码不能为空");
		fresh.setText("654321");
		tapForToast(save, "第二次输入新密码不能为空");
		again.setText("654320");
		tapForToast(save, "两次输入新密码不一致");
		again.setText("654321");
		tapForToast(save, "旧密码不正确");
		// The account's current password is this value. That is why the earlier attempt with a
		// different old password failed.
		old.setText("123456");
		tapForToast(save, "修改成功");
		// A successful change returns to the profile page.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return top() instanceof PerSonageInfoSet;
			}
		});
		// A fresh login still returns 1, the same result the notes tests get from a successful
		// login at start-up.
		assertEquals(1, LoginUtil.login(context));
		assertEquals("654321", serverUser().get("password"));
	}
}
