package com.rentaza.mclient.dao;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 发送用户登录信息（表单串 partyId=&userId=&serverAddress=&imei=&imsi=&series=&version=），不关心结果.
 */
public class AsyncLoginInfoTask extends AsyncTask<String, String, Void> {

	DAOAsyncListener listener = null;

	@Override
	protected Void doInBackground(String... params) {
		try {
			String url = MServerSettingInfoDAO.getInstance().getUrl() + "/beapp/loginInfo";
			Log.i("URL", url);

			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(params[0], HTTP.UTF_8));
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			if (MServerJsonDAO.getCookieStore() != null) {
				localContext.setAttribute(ClientContext.COOKIE_STORE, MServerJsonDAO.getCookieStore());
			}
			HttpResponse response = httpclient.execute(httpPost, localContext);
			EntityUtils.consume(response.getEntity());
			Log.i("AsyncLoginInfoTask", response.getStatusLine().toString());
		} catch (Exception ex) {
			Log.e("AsyncLoginInfoTask", "发送登录信息出错!", ex);
		}
		return null;
	}
}
