/*
 * Logs in with the saved account and password, checks the saved token against the server, and logs
 * out, all through HttpUtil. A server "result" of "0" means success. A successful login stores the
 * returned token, which HttpUtil then attaches to later requests.
 */
package com.pellato.data.util;

import android.content.Context;

import com.pellato.data.dao.SysConfigDao;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录状态：令牌保存在t_sys_config
 */
public class LoginUtil {

	/**
	 * 用保存的服务器、账号、密码登录
	 * @return 1 成功，0 服务器地址、用户名或密码错误，-1 其他失败
	 */
	public static int login(Context context) {
		SysConfigDao config = new SysConfigDao(context);
		Map<String, Object> settings = config.findOne();
		if (settings == null)
			return -1;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account", settings.get("account"));
		params.put("password", settings.get("password"));
		Map<String, Object> result = HttpUtil.getMapData(context, "appLogin.action", params);
		if (result == null)
			return -1;
		// Compared as the string "0"; a numeric 0 in the JSON would not match.
		if ("0".equals(result.get("result"))) {
			config.update(result.get("token").toString());
			return 1;
		}
		// "1" means bad credentials; a missing result or any other code gives -1.
		return "1".equals(result.get("result")) ? 0 : -1;
	}

	/**
	 * 保存的令牌仍被服务器接受
	 */
	public static boolean isLogin(Context context) {
		Map<String, Object> settings = new SysConfigDao(context).findOne();
		// Skips the network call when no token is stored.
		if (settings == null || StringUtils.isBlank((String) settings.get("token")))
			return false;
		Map<String, Object> result = HttpUtil.getMapData(context, "getUserInfo.action", new HashMap<String, Object>());
		return result != null && "0".equals(result.get("result"));
	}

	public static boolean logout(Context context) {
		Map<String, Object> result = HttpUtil.getMapData(context, "appLogout.action", new HashMap<String, Object>());
		if (result == null || !"0".equals(result.get("result")))
			return false;
		// The local logout runs only after the server confirms.
		new SysConfigDao(context).logout();
		return true;
	}
}
