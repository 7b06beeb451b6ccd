package com.pellato.data.util;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pellato.data.dao.SysConfigDao;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;

/**
 * 服务器请求：POST表单到 getBaseUrl()+action，应答为JSON
 */
public class HttpUtil {

	public static String getBaseUrl(Context context) {
		return baseUrl(new SysConfigDao(context).findOne());
	}

	private static String baseUrl(Map<String, Object> config) {
		String server = config == null ? "" : config.get("server").toString();
		if (!server.startsWith("http"))
			server = "http://" + server;
		if (!server.endsWith("/"))
			server += "/";
		return server;
	}

	/**
	 * 请求JSON数据，无法连接或应答不是JSON时返回null
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMapData(Context context, String action, Map<String, Object> params) {
		try {
			// Any failure becomes null after the stack trace is printed: a connection error, an
			// error status (getInputStream then throws) or a body that is not JSON.
			HttpURLConnection conn = post(context, action, params);
			try {
				return new ObjectMapper().readValue(conn.getInputStream(), Map.class);
			} finally {
				// Runs after the body has been parsed, or after parsing failed.
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 请求文件流，失败时抛出异常
	 */
	public static HttpEntity getHttpEntity(Context context, String action, Map<String, Object> params) throws Exception {
		HttpURLConnection conn = post(context, action, params);
		// Statuses of 400 and above are rejected before any body is read.
		if (conn.getResponseCode() >= 400)
			throw new IOException("HTTP " + conn.getResponseCode() + " " + action);
		BasicHttpEntity entity = new BasicHttpEntity();
		// The connection stays open: the caller reads the body through the entity. The length is
		// -1 when the server sends none.
		entity.setContent(conn.getInputStream());
		entity.setContentLength(conn.getContentLength());
		return entity;
	}

	private static HttpURLConnection post(Context context, String action, Map<String, Object> params) throws IOException {
		Map<String, Object> config = new SysConfigDao(context).findOne();
		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl(config) + action).openConnection();
		// Timeouts are in milliseconds: 10 s to connect and 30 s between reads.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// A "header" entry is a map of request headers, not a form field; they must be set
			// before getOutputStream starts the request.
			if (param.getKey().equals("header")) {
				for (Map.Entry<?, ?> header : ((Map<?, ?>) param.getValue()).entrySet())
					conn.setRequestProperty(header.getKey().toString(), header.getValue().toString());
			} else if (param.getValue() != null) {
				// Entries whose value is null are left out of the form.
				appendField(form, param.getKey(), param.getValue().toString());
			}
		}
		Object token = config == null ? null : config.get("token");
		// A non-blank saved token is appended after the params; if params also holds "token", both
		// fields are sent.
		if (token != null && !StringUtils.isBlank(token.toString()))
			appendField(form, "token", token.toString());
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return conn;
	}

	private static void appendField(StringBuilder form, String name, String value) throws IOException {
		if (form.length() > 0)
			form.append('&');
		// URLEncoder applies form encoding, so a space becomes "+".
		form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}
}
