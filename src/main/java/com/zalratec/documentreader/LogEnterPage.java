/*
 * Login screen that prefills server, account and password from the stored config. When the login
 * button is pressed, it validates and saves the entered values, then runs LoginUtil.login on a
 * background thread. The result text comes back through handler on the main thread, which compares
 * the server captured on click (oldServer) with the newly saved one. On a server change it clears
 * local tables and files after a success, or restores the old config after a failure. A success
 * starts CacheDataService and ReaderMainPage and finishes; a QR scan can fill the server and
 * account fields through onActivityResult.
 */
package com.zalratec.documentreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qrcode.main.QrCodeCapture;
import com.pellato.data.dao.BaseDao;
import com.pellato.data.dao.SysConfigDao;
import com.pellato.data.service.CacheDataService;
import com.pellato.data.util.FileUtil;
import com.pellato.data.util.LoginUtil;
import com.pellato.data.util.MessageUtil;
import com.pellato.data.util.StringUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEnterPage extends Activity
{
	private SysConfigDao config = null;
	private EditText et_server = null;
	private EditText et_account = null;
	private EditText et_password = null;
	private String account = null;
	private String password = null;
	private String oldServer = null;
	private String oldAccount = null;
	private String oldPassword = null;
	private String newServer = null;
	private int clickRadioButtonId = 0;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logenterpage);

		// The tab to reopen after login, passed on to ReaderMainPage; if the key is missing it
		// falls back to radioBookShelf.
		clickRadioButtonId = getIntent().getExtras().getInt(
				"clickRadioButtonId", R.id.radioBookShelf);

		config = new SysConfigDao(this);
		
		ImageView Ivloginback = (ImageView) findViewById(R.id.iv_titlebarback);
		Ivloginback.setOnClickListener(listener);
		
		ImageView Ivlogenterscancode = (ImageView) findViewById(R.id.iv_logenterscancode);
		Ivlogenterscancode.setOnClickListener(listener);

		et_server = (EditText) findViewById(R.id.et_server);
		et_account = (EditText) findViewById(R.id.et_account);
		et_password = (EditText) findViewById(R.id.et_password);

		Map<String, Object> sysConfig = config.findOne();
		if (sysConfig != null)
		{
			et_server.setText(sysConfig.get("server").toString());
			et_account.setText(sysConfig.get("account").toString());
			et_password.setText(sysConfig.get("password").toString());
		}

		Button btnlogin = (Button) findViewById(R.id.btn_login);
		btnlogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String server = et_server.getText().toString().trim();
				account = et_account.getText().toString().trim();
				password = et_password.getText().toString().trim();

				if (server.equals(""))
				{
					Toast.makeText(getApplicationContext(), "服务器输入不能为空",
							Toast.LENGTH_SHORT).show();
				}
				else if (account.equals(""))
				{
					Toast.makeText(getApplicationContext(), "账号输入不能为空",
							Toast.LENGTH_SHORT).show();
				}
				else if (password.equals(""))
				{
					Toast.makeText(getApplicationContext(), "密码输入不能为空",
							Toast.LENGTH_LONG).show();
				}
				else
				{
					// The old values are captured before the save below overwrites them, so
					// handler can compare servers and restore them if login fails.
					Map<String, Object> sysConfig = config.findOne();
					if (sysConfig != null)
					{
						oldServer = sysConfig.get("server").toString();
						oldAccount = sysConfig.get("account").toString();
						oldPassword = sysConfig.get("password").toString();
					}

					// 修改配置信息
					if (config.count() == 0)
					{
						config.add(server, account, password);
					}
					else
					{
						newServer = server;
						config.update(server, account, password);
					}

					// 关闭键盘显示
					View myView = LogEnterPage.this.getWindow()
							.peekDecorView();
					if (myView != null)
					{
						InputMethodManager inputmanger = (InputMethodManager) LogEnterPage.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(
								myView.getWindowToken(), 0);
					}
					// 登陆
					new Thread(login).start();
				}
			}
		});
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there and can show toasts and
	 * start activities.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			String result = (String) msg.getData().get("result");
			Toast.makeText(LogEnterPage.this, result, Toast.LENGTH_SHORT)
					.show();
			// On a server switch, a success wipes the four local tables and the FileUtil.ROOT_PATH
			// tree. A failure writes the old server, account and password back, so the stored
			// config returns to its previous values.
			if (changeServer(oldServer, newServer))
			{
				if (result.equals("登录成功"))
				{
					BaseDao baseDao = new BaseDao(LogEnterPage.this);
					baseDao.detele("t_book_bookinfo", "");
					baseDao.detele("t_book_bookmark", "");
					baseDao.detele("t_peronage_message", "");
					baseDao.detele("t_txt_settings", "");

					File file = new File(FileUtil.ROOT_PATH);
					FileUtil.delete(file);
				}
				else
				{
					SysConfigDao configDao = new SysConfigDao(
							LogEnterPage.this);
					configDao.update(oldServer, oldAccount, oldPassword);
				}
			}

			if (result.equals("登录成功"))
			{
				Intent intent = new Intent(LogEnterPage.this,
						CacheDataService.class);
				startService(intent);

				// The caller gets result code 1 with extra "result" set to 1 here. The back paths
				// also use code 1 but set the extra to 0, so callers tell them apart by the extra.
				Intent resultIntent = getIntent();
				resultIntent.putExtra("result", 1);
				setResult(1, resultIntent);
				Intent mainIntent = new Intent(LogEnterPage.this,
						ReaderMainPage.class);
				mainIntent.putExtra("clickRadioButtonId", clickRadioButtonId);
				startActivity(mainIntent);
				finish();
			}
		}
	};

	private Runnable login = new Runnable()
	{
		@Override
		public void run()
		{
			// Code 1 maps to the success text that handler checks for, and 0 to the wrong server,
			// user or password text. Any other value maps to a general failure text.
			int code = LoginUtil.login(LogEnterPage.this);
			if (code == 1)
			{
				MessageUtil.sendMsg(handler, "result", "登录成功");
			}
			else if (code == 0)
			{
				MessageUtil.sendMsg(handler, "result", "服务器地址,用户名或密码错误");
			}
			else
			{
				MessageUtil.sendMsg(handler, "result", "登录失败");
			}
		}
	};
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.iv_titlebarback:
				Intent intent=getIntent();
				intent.putExtra("result", 0);
				setResult(1,intent);
				finish();
				break;
			// Opens the scanner in login mode with request code 1; its reply arrives in
			// onActivityResult.
			case R.id.iv_logenterscancode:
				Intent loginIntent = new Intent();
				loginIntent.setClass(LogEnterPage.this, QrCodeCapture.class);
				loginIntent.putExtra("scancodetype", "login");
				startActivityForResult(loginIntent, 1);
				break;
			default:
				break;
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key behaves like the title bar back button and reports result 0.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent=getIntent();
			intent.putExtra("result", 0);
			setResult(1,intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.login_page, menu);
		return true;
	}

	private boolean changeServer(String oldServer, String newServer)
	{
		if (StringUtils.isBlank(oldServer)
				|| oldServer
						.replace("http://", "")
						.replace("/", "")
						.equals(newServer.replace("http://", "").replace("/",
								"")))
		{
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// Scanner replies are either JSON holding server and user, or a plain URL; with no data
		// Intent nothing changes.
		if (data != null)
		{
			Bundle extras = data.getExtras();
			String resultString = extras.getString("result");
			if (resultString == null || resultString.length() <= 0)
			{
				Toast.makeText(getApplicationContext(), "扫描获取个人信息失败",
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// contains only checks for substrings. If the JSON parse or a getString fails, the
				// strings stay empty and the failure toasts appear.
				if (resultString.contains("server")
						&& resultString.contains("user"))
				{
					String strServer = "";
					String strUser = "";
					try
					{
						JSONObject jobj = new JSONObject(resultString);
						strServer = jobj.getString("server");
						strUser = jobj.getString("user");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					if (strServer != null && strServer.length() > 0)
					{
						et_server.setText(strServer);
					}
					else
					{
						Toast.makeText(getApplicationContext(), "服务器地址获取失败",
								Toast.LENGTH_SHORT).show();
					}

					if (strUser != null && strUser.length() > 0)
					{
						et_account.setText(strUser);
					}
					else
					{
						Toast.makeText(getApplicationContext(), "用户名获取失败",
								Toast.LENGTH_SHORT).show();
					}

				}
				else
				{
					String strServer = "";
					URL url;
					try
					{
						url = new URL(resultString);
						strServer = url.getAuthority();
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					if (strServer != null && strServer.length() > 0)
					{
						et_server.setText(strServer);
					}
					else
					{
						Toast.makeText(getApplicationContext(), "服务器地址获取失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
}
