package com.rentaza.mclient.dao;

import android.os.AsyncTask;
import android.util.Log;

import com.rentaza.mclient.common.JsonUtil;
import com.rentaza.mclient.common.MClientException;
import com.rentaza.mclient.common.MClientFunction;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 数字证书认证：提交证书PIN码，成功后保存服务器下发的对称密钥.
 * 请求 {"pin","hasImportCert"}，应答 {"code","msg","res":{"key":Base64密钥}}.
 */
public class AsyncAuthTask extends AsyncTask<Map<String, Object>, String, DAOReturnObject> {

	DAOAsyncListener listener = null;
	private static String DEFAULT_ENCODING = "UTF-8";

	@Override
	protected DAOReturnObject doInBackground(Map<String, Object>... params) {
		DAOReturnObject object = null;
		try {
			publishProgress("处理中...");
			String url = MServerSettingInfoDAO.getInstance().getUrl() + "/beapp/auth";
			Log.i("URL", url);

			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new ByteArrayEntity(JsonUtil.object2Json(params[0]).toString().getBytes(DEFAULT_ENCODING)));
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
			String resStr = EntityUtils.toString(response.getEntity(), DEFAULT_ENCODING);
			if (MServerJsonDAO.getCookieStore() == null) {
				MServerJsonDAO.setCookieStore(httpclient.getCookieStore());
			}
			Log.d("M-Client", "response JSON:\n" + resStr);

			Map<String, Object> valMap = (Map<String, Object>) JsonUtil.json2Object(new JSONObject(resStr));
			object = new DAOReturnObject(Integer.parseInt((String) valMap.get("code")), (String) valMap.get("msg"), valMap.get("res"));
			if (object.getReturnCode() == 0) {
				Map<String, Object> res = (Map<String, Object>) object.getReturnObject();
				MClientFunction.setPbSymmKey(Base64.decodeBase64(((String) res.get("key")).getBytes(DEFAULT_ENCODING)));
			}
		} catch (Exception ex) {
			Log.e("M-Client", "证书认证出错!", ex);
			object = new DAOReturnObject(99, ex.getMessage(), null);
		}
		return object;
	}

	@Override
	protected void onProgressUpdate(String... p) {
		listener.setProgressMessage(p[0]);
	}

	@Override
	protected void onPostExecute(DAOReturnObject result) {
		if (isCancelled()) {
			Log.i("AsyncAuthTask", "has cancle");
		} else if (result.getReturnCode() == 0) {
			listener.onSuccess(result);
		} else {
			listener.onError(result);
		}
	}
}
