/*
 * Sends one JSON request to the configured server off the UI thread and turns the reply into a
 * DAOReturnObject for a DAOAsyncListener. doInBackground picks the servlet URL from the server
 * settings and optionally encrypts the body. It then posts the body with any auth and party
 * headers and the shared cookie store, and decrypts and parses the reply. Every failure becomes
 * return code 99 carrying the exception message. onPostExecute routes code 0 to onSuccess and any
 * other code to onError.
 */
package com.rentaza.mclient.dao;

import android.os.AsyncTask;
import android.util.Log;

import com.rentaza.mclient.common.CCITUtil;
import com.rentaza.mclient.common.DES;
import com.rentaza.mclient.common.JsonUtil;
import com.rentaza.mclient.common.MClientException;
import com.rentaza.mclient.common.MClientFunction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncJsonTask extends AsyncTask<JSONObject, String, DAOReturnObject>{
	
	/**
	 * Receives the progress, success and error callbacks; onProgressUpdate and onPostExecute call
	 * it without a null check.
	 */
	DAOAsyncListener listener = null;
	private static String DEFAULT_ENCODING = "UTF-8";
	/**
	 * When both are non-null, authKey is sent as a header name with authId as its value.
	 */
	String authKey = null;
	String authId = null;
	String partyId = null;
	
	@Override
	protected DAOReturnObject doInBackground(JSONObject... json) {
		DAOReturnObject object = null;
		
		try{
			// Published before any network work so the listener can show a busy message on the UI
			// thread while the request is in flight.
			publishProgress("处理中...");

			String serverUrl = MServerSettingInfoDAO.getInstance().getUrl();
			String digitalCert = MServerSettingInfoDAO.getInstance().getDigitalCert();
			// A digitalCert of "1" switches to the SSL servlet, and isCipher then overrides either
			// choice with the security servlet, so cipher mode always decides the URL when set.
			String url = serverUrl + "/beapp/MobileCommunicationServletV4";
			if(digitalCert.equals("1")){
				url = serverUrl + "/beapp/SSLMobileCommunicationServlet";
			}

			 //加密传输
            boolean isCipher = MClientFunction.isCipher;
            if(isCipher){
            	url = serverUrl + "/beapp/SecurityMobileCommunication";
            }
			
			
			HttpPost httpPost = new HttpPost(url);
			
			Log.i("URL", url);
			DES des = new DES(MClientFunction.getCipher_key());
			
			byte[] bs = null;
			ByteArrayEntity reqEntity = null;
			
			try{
				// Only json[0] is sent; any further arguments are ignored.
				bs = json[0].toString().getBytes(DEFAULT_ENCODING);
				
				if(digitalCert.equals("1")){
					bs = CCITUtil.SymEncrypt(MClientFunction.getPbSymmKey(), bs);
					Log.d("M-Client", "SymEncrypt JSON");
				}
				
				if(isCipher){
					// This re-encodes the plain JSON text, so when both flags are set the DES
					// string replaces the SymEncrypt output rather than wrapping it.
					bs = des.encrypt(json[0].toString()).getBytes(DEFAULT_ENCODING);
					Log.d("M-Client", "CBCDes JSON");
				}
				reqEntity = new ByteArrayEntity(bs);
				// The traffic counters record the length of the unencrypted JSON, not the size of
				// bs actually sent.
				MServerSettingInfoDAO.getInstance().setStreamInfo(MClientFunction.getFileDir(),json[0].toString().getBytes(DEFAULT_ENCODING).length,"req");
				MClientFunction.setReqCurrentStream(json[0].toString().getBytes(DEFAULT_ENCODING).length);
			}catch(UnsupportedEncodingException ex){
				ex.printStackTrace();
				throw new MClientException("数据打包出错!");
			}
			Log.d("M-Client", "request JSON:\n"+new String(bs, DEFAULT_ENCODING));
			
			httpPost.setEntity(reqEntity);

			if(authKey != null && authId != null){
				httpPost.setHeader(authKey, authId);			
			}
			if(partyId != null){
				httpPost.setHeader("pid",partyId);
			}
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type","application/x-www-form-urlencoded");
			
			byte[] resBytes = null;
			String resStr = null;
			//post request
			DefaultHttpClient httpclient = new DefaultHttpClient();
			try {
				HttpContext localContext = new BasicHttpContext();
				// The cookie store captured after the first successful response is attached here,
				// so later requests share the server session.
				if(MServerJsonDAO.getCookieStore() != null){
					localContext.setAttribute(ClientContext.COOKIE_STORE, MServerJsonDAO.getCookieStore());
				}
					
				HttpResponse response = httpclient.execute(httpPost,localContext);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    resBytes = EntityUtils.toByteArray(response.getEntity());
                    Log.d("header", ""+response.getAllHeaders().toString());
                    // Response counters use the raw received length, before any decryption.
                    MServerSettingInfoDAO.getInstance().setStreamInfo(MClientFunction.getFileDir(),resBytes.length,"res");
                    MClientFunction.setResCurrentStream(resBytes.length);
                    if(MServerJsonDAO.getCookieStore() == null){
						MServerJsonDAO.setCookieStore(httpclient.getCookieStore());
					}
				}else{
                    // This exception is not one of the two types caught below, so it reaches the
                    // outer catch and becomes code 99 with this message. The finally block still
                    // shuts the client down.
                    throw new MClientException("接收数据出错:" + response.getStatusLine().toString());
				}
				
				Log.d("M-Client", "response JSON:\n"+new String(resBytes, 0, resBytes.length, DEFAULT_ENCODING));
				// Decryption undoes the request steps in reverse order: SymDecrypt on the bytes
				// first, then DES on the resulting text.
				if(digitalCert.equals("1")){
					resBytes = CCITUtil.SymDecrypt(MClientFunction.getPbSymmKey(), resBytes);
					Log.d("M-Client", "SymDecrypt JSON");
				}
				if(isCipher){
					resStr = des.decrypt(new String(resBytes, DEFAULT_ENCODING));
					resBytes = resStr.getBytes(DEFAULT_ENCODING);
					Log.d("M-Client", "CBCDes JSON");
				}
				resStr = new String(resBytes, 0, resBytes.length, DEFAULT_ENCODING);
			}catch (ClientProtocolException ex){
				Log.e("M-Client", "接收数据出错!", ex);
				throw new MClientException("接收数据出错:"+ex.getMessage(), ex);
			}catch (IOException ex){
				Log.e("M-Client", "接收数据出错!", ex);
				throw new MClientException("接收数据出错:"+ex.getMessage(), ex);
			}finally{
				httpclient.getConnectionManager().shutdown();
			}
				
			try{
				JSONObject j = new JSONObject(resStr);
				Map<String, Object> valMap = (Map<String, Object>) JsonUtil.json2Object(j);
				
				// The reply must be an object whose code is a numeric string; a missing or
				// non-string code throws and becomes code 99 below. Example:
				// {"code":"0","msg":"ok","res":{...}} gives return code 0 with res as the payload.
				object = new DAOReturnObject(Integer.parseInt((String)valMap.get("code")), (String)valMap.get("msg"), valMap.get("res"));
			}catch (JSONException ex){
				Log.e("M-Client", "接收数据出错!", ex);
				throw new MClientException("接收数据出错:"+ex.getMessage(), ex);
			}

		}catch(Exception ex){
			// Every exception, including the MClientExceptions thrown above, ends here, so the
			// task returns a result instead of throwing.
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
		Log.i("test", "AsyncJsonTask:"+result.getReturnCode());
		Log.i("test", "AsyncJsonTask:"+result.getReturnObject());
		// A cancelled task calls neither onSuccess nor onError.
		if (isCancelled()) {
	           Log.i("AsyncJsonTask", "has cancle");
	    }else if(result.getReturnCode() == 0){
			listener.onSuccess(result);
		}else{
			listener.onError(result);
		}
	}

}
