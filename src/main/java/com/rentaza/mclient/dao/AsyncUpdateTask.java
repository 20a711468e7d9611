package com.rentaza.mclient.dao;

import android.os.AsyncTask;
import android.util.Log;

import com.rentaza.mclient.common.JsonUtil;
import com.rentaza.mclient.common.MClientException;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 检查客户端更新：提交 series=&version=，应答 {"update":"0"有新版本|"1","url":下载地址,"version":版本号}.
 */
public class AsyncUpdateTask extends AsyncTask<String, String, DAOReturnObject> {

	DAOAsyncListener listener = null;

	@Override
	protected DAOReturnObject doInBackground(String... params) {
		DAOReturnObject object = null;
		try {
			String url = MServerSettingInfoDAO.getInstance().getUrl() + "/beapp/checkUpdate";
			Log.i("URL", url);

			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(params[0], HTTP.UTF_8));
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			if (MServerJsonDAO.getCookieStore() != null) {
				localContext.setAttribute(ClientContext.COOKIE_STORE, MServerJsonDAO.getCookieStore());
			}
			HttpResponse response = httpclient.execute(httpPost, localContext);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new MClientException("接收数据出错:" + response.getStatusLine().toString());
			}
			String resStr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			Log.d("M-Client", "response JSON:\n" + resStr);

			Map<String, Object> map = (Map<String, Object>) JsonUtil.json2Object(new JSONObject(resStr));
			// 版本号按Long返回
			if (map.get("version") instanceof Number) {
				map.put("version", ((Number) map.get("version")).longValue());
			}
			object = new DAOReturnObject(0, "", map);
		} catch (Exception ex) {
			Log.e("M-Client", "检查更新出错!", ex);
			object = new DAOReturnObject(99, ex.getMessage(), null);
		}
		return object;
	}

	@Override
	protected void onPostExecute(DAOReturnObject result) {
		if (isCancelled()) {
			Log.i("AsyncUpdateTask", "has cancle");
		} else if (result.getReturnCode() == 0) {
			listener.onSuccess(result);
		} else {
			listener.onError(result);
		}
	}
}
