/*
 * Every request runs through a fresh HttpContext that carries MServerJsonDAO's shared cookie
 * store, so it joins the logged-in session. URLs are the configured server URL plus a path, and
 * POST bodies are UTF-8 form text. postForJson checks for status 200, reads the body as UTF-8 and
 * may adopt this client's cookies as the session. It always shuts the client down, and only after
 * that parses the text into a Map. Callers of post and execute receive the raw response and read
 * or consume it themselves.
 */
package com.rentaza.mclient.dao;

import android.util.Log;

import com.rentaza.mclient.common.JsonUtil;
import com.rentaza.mclient.common.MClientException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 认证、检查更新、登录信息、下载安装包这几个请求共同的HTTP部分：
 * 请求带上已登录会话的Cookie(MServerJsonDAO.getCookieStore()，没有时不带)，
 * POST的请求体按UTF-8以表单类型发出.
 */
final class MServerHttp {

	private MServerHttp() {
	}

	/**
	 * 带上会话的Cookie执行请求
	 */
	static HttpResponse execute(DefaultHttpClient httpclient, HttpUriRequest request) throws IOException {
		// With no shared store set, HttpClient falls back to the client's own cookie store. That
		// store is what postForJson can later adopt as the session.
		HttpContext localContext = new BasicHttpContext();
		if (MServerJsonDAO.getCookieStore() != null) {
			localContext.setAttribute(ClientContext.COOKIE_STORE, MServerJsonDAO.getCookieStore());
		}
		return httpclient.execute(request, localContext);
	}

	/**
	 * 把 body POST到MServer的 path(如 "/beapp/auth")，acceptJson 时加 Accept: application/json 头
	 */
	static HttpResponse post(DefaultHttpClient httpclient, String path, String body, boolean acceptJson)
			throws IOException {
		// getUrl gives the empty string when no URL is set, which leaves the bare path as the URL.
		String url = MServerSettingInfoDAO.getInstance().getUrl() + path;
		Log.i("URL", url);

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new StringEntity(body, HTTP.UTF_8));
		if (acceptJson) {
			httpPost.setHeader("Accept", "application/json");
		}
		httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
		return execute(httpclient, httpPost);
	}

	/**
	 * POST后把应答的JSON转成Map；应答不是200时抛出 MClientException("接收数据出错:状态行").
	 * keepSession 时，还没有会话就把这次应答的Cookie留作会话.
	 */
	static Map<String, Object> postForJson(String path, String body, boolean keepSession) throws Exception {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		String resStr;
		try {
			HttpResponse response = post(httpclient, path, body, true);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new MClientException("接收数据出错:" + response.getStatusLine().toString());
			}
			resStr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			// Only the first keepSession call made while no session exists adopts a store. Later
			// calls keep the existing store, which already took any new cookies through execute.
			if (keepSession && MServerJsonDAO.getCookieStore() == null) {
				MServerJsonDAO.setCookieStore(httpclient.getCookieStore());
			}
		} finally {
			// Runs even when the status check throws. The body has already been read into resStr,
			// so parsing after shutdown is fine.
			httpclient.getConnectionManager().shutdown();
		}
		Log.d("M-Client", "response JSON:\n" + resStr);
		return (Map<String, Object>) JsonUtil.json2Object(new JSONObject(resStr));
	}
}
