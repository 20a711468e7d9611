/*
 * Sends client requests to the server and returns replies. Most operations put their arguments
 * into a small map and wrap it as JSON with "opt" (operation name) and "req" (arguments). The JSON
 * goes to an AsyncJsonTask together with the caller's listener, while getFormData posts it
 * synchronously and turns the "code", "msg" and "res" reply into a DAOReturnObject. File transfer
 * uses HttpURLConnection directly, with a Base64 "File-Action" header and a RANGE header, and
 * moves file windows through RandomAccessFile. The static cookie store is filled by the first
 * successful HttpClient reply and reused by later requests, while the static fileLength byte
 * counter is reset by getInstance and reported as traffic after each transfer.
 */
package com.rentaza.mclient.dao;

import android.util.Log;

import com.rentaza.mclient.common.JsonUtil;
import com.rentaza.mclient.common.MClientException;
import com.rentaza.mclient.common.MClientFunction;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类实现通过JSON方式与服务通信的DAO.
 * 
 */
public class MServerJsonDAO implements MServerDAOInterface {
	/**
	 * Log tag used by the upload retry paths when the retry limit is reached.
	 */
	private final String TAG = getClass().getName().toString();
	// 创建一个cookieStore用于存放cookie的值，以保证其值的统一
	private static CookieStore cookieStore = null;
	/**
	 * The single shared instance, created lazily by getInstance and never replaced afterwards.
	 */
	private static MServerJsonDAO instance = null;
	/**
	 * Base address that every request path is appended to; getInstance overwrites it with the URL
	 * held by MServerSettingInfoDAO, so the configured value only applies after a getInstance
	 * call.
	 */
	private static String serverUrl = "http://server.example";
	/**
	 * Running byte count for file transfers, shared by all calls because it is static. It grows
	 * across windows, chunks and retries until getInstance sets it back to zero, and each transfer
	 * reports the current total in its finally block.
	 */
	private static int fileLength = 0;
	/**
	 * Retry bound for chunk uploads: a retry is only made while reconnectNumber is below 3, so a
	 * first call made with 0 gets at most four attempts in all.
	 */
	private static final int MAX_RECONNECT = 3;
	
	/**
	 * 异步消息处理类.
	 */
	private AsyncJsonTask asyncJsonTask;
	
	/**
	 * 获取MServerJsonDAO的单例.
	 * 
	 * @return MServerJsonDAO实例
	 */
	public static synchronized MServerJsonDAO getInstance() {
		// Creation is lazy and guarded by the synchronized modifier, so concurrent first callers
		// still end up sharing one instance.
		if (instance == null) {
			instance = new MServerJsonDAO();
		}
		// Both the counter reset and the URL refresh run on every call, not only on creation, so
		// each caller starts with a zero byte count and the currently configured server address.
		fileLength = 0;
		serverUrl = MServerSettingInfoDAO.getInstance().getUrl();
		return instance;
	}
	
	/**
	 * 获取CookieStore.
	 * 
	 * @return CookieStore
	 */
	public static CookieStore getCookieStore(){
		// Stays null until setCookieStore or the first successful HttpClient reply stores one, and
		// callers must handle that null.
		return cookieStore;
	};
	
	/**
	 * 设置CookieStore.
	 * 
	 * @param cookieStore
	 *            CookieStore
	 */
	public static void setCookieStore(CookieStore cookieStore){
		// Replaces the store shared by all requests; setting null makes the next successful
		// HttpClient reply adopt that client's store instead.
		MServerJsonDAO.cookieStore = cookieStore;
	};
	
	/**
	 * Only the most recent async task can be cancelled, because each sendAsyncJsonMessage
	 * overwrites the field; clearing it afterwards makes a repeated call do nothing.
	 */
	public void mServerCancle(){
		if(asyncJsonTask != null){
			Log.i("MServerJsonDAO", "mServerCancle");
			asyncJsonTask.cancel(true);
			asyncJsonTask = null;
			
			System.gc();
		}
	}
	
	/**
	 * 发送异步消息.
	 * 
	 * @param operation
	 *            操作名
	 * @param requestMap
	 *            请求数据Map
	 * @param authKey
	 *            授权Key
	 * @param authId
	 *            授权Id
	 * @param listener
	 *            服务器通信后执行代码接口
	 */
	private void sendAsyncJsonMessage(String operation, Map requestMap,
			String authKey, String authId, DAOAsyncListener listener) {
		// The envelope is {"opt": operation, "req": request map converted by JsonUtil}; the same
		// shape is built in sendSyncJsonMessage.
		JSONObject requestJsonObject = new JSONObject();
		try {
			requestJsonObject.put("opt", operation);
			Log.i("MServerJsonDAO", "methodName:"+operation);
			requestJsonObject.put("req", JsonUtil.object2Json(requestMap));
		} catch (JSONException e) {
			e.printStackTrace();
			// A packing failure surfaces as MClientException, so callers only have to handle that
			// one unchecked type.
			throw new MClientException("数据打包出错!");
		}
		// A fresh task is created for each send, and the field keeps only the latest one for
		// mServerCancle.
		asyncJsonTask = new AsyncJsonTask();
		asyncJsonTask.listener = listener;
		// The party id is read now on the calling thread, so a later change to the current party
		// does not affect this request.
		asyncJsonTask.partyId = MClientFunction.getCurrentPartyId();
		asyncJsonTask.execute(requestJsonObject);
	}
	
	/**
	 * 发送同步消息.
	 * 
	 * @param operation
	 *            操作名
	 * @param requestMap
	 *            请求数据Map
	 * 
	 * @return DAOReturnObject
	 */
	private DAOReturnObject sendSyncJsonMessage(String operation,
			Map requestMap) {
		// Runs entirely on the calling thread and blocks it until the reply has been read and
		// parsed.
		HttpPost httpPost = new HttpPost(serverUrl + "/beapp/MobileCommunicationServletV4");
		JSONObject requestJsonObject = new JSONObject();
		try {
			requestJsonObject.put("opt", operation);
			requestJsonObject.put("req", JsonUtil.object2Json(requestMap));

		} catch (JSONException e) {
			e.printStackTrace();
			throw new MClientException("数据打包出错!");
		}
		StringEntity se = null;

		/** Add request parameters */
		try {
			// The body is the JSON text itself, encoded as UTF-8.
			se = new StringEntity(requestJsonObject.toString(), HTTP.UTF_8);
			// The request size is recorded in UTF-8 bytes, not characters; for example ten ASCII
			// characters plus one Chinese character count as 13 bytes.
			MServerSettingInfoDAO.getInstance().setStreamInfo(MClientFunction.getFileDir(), requestJsonObject.toString().getBytes("UTF-8").length,"req");
			MClientFunction.setReqCurrentStream(requestJsonObject.toString().getBytes("UTF-8").length);	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new MClientException("数据打包出错!");
		}

		Log.d("M-Client", "request JSON:\n" + requestJsonObject);

		/** Set media type and encoding format */
		httpPost.setEntity(se);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type",
				"application/x-www-form-urlencoded");

		/** Create an HttpClient object */
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {

			/**
			 * Create a local execution context and set cookiestore to local
			 * content
			 */
			HttpContext localContext = new BasicHttpContext();
			// Attaching the shared store sends the session cookies kept from earlier replies;
			// without it every call would start a new server session.
			if (cookieStore != null) {
				localContext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);
			}
			HttpResponse response = httpclient.execute(httpPost,
					localContext);

			// Any status other than 200 aborts before the body is read; the finally block still
			// shuts the client down.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				throw new MClientException("接收数据出错:" + response.getStatusLine().toString());
			}

			String result = EntityUtils.toString(response.getEntity(),
					HTTP.UTF_8);
			// The reply size is recorded the same way as the request size, in UTF-8 bytes.
			MServerSettingInfoDAO.getInstance().setStreamInfo(MClientFunction.getFileDir(), result.getBytes("UTF-8").length,"res");
			MClientFunction.setResCurrentStream(result.getBytes("UTF-8").length);	
			/** Save cookie values */
			if (cookieStore == null) {
				// Only the first successful reply adopts this client's store; later calls pass
				// that same store through localContext, so cookies the server sets later are added
				// to it.
				cookieStore = httpclient.getCookieStore();
			}

			Log.d("M-Client", "response JSON:\n" + result);
			Log.d("M-Client****", "response JSON:"+result);

			JSONObject jsRres;
			try {
				jsRres = new JSONObject(result);
				
				// The reply must carry "code" as a String of digits. A missing or non-numeric code
				// throws NumberFormatException and a non-String code throws ClassCastException;
				// neither is caught below, so they reach the caller unwrapped.
				Map<String, Object> resultMap = (Map)JsonUtil.json2Object(jsRres);
				
				// For example {"code":"0","msg":"ok","res":{...}} yields DAOReturnObject(0, "ok",
				// res map).
				return new DAOReturnObject(Integer
						.parseInt((String) resultMap.get("code")), (String) resultMap.get("msg"), resultMap.get("res"));
			} catch (JSONException e) {
				Log.e("M-Client", "接收数据出错!", e);
				throw new MClientException("接收数据出错!", e);
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is itself an IOException, so both handlers wrap the cause in
			// the same MClientException message.
			Log.e("M-Client", "接收数据出错!", e);
			throw new MClientException("接收数据出错!", e);
		} catch (IOException e) {
			Log.e("M-Client", "接收数据出错!", e);
			throw new MClientException("接收数据出错!", e);
		} finally {
			// Each synchronous call owns its client and releases its connections here; the cookie
			// store survives because the static field still refers to it.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void loginAsync(String partyId, String login, String pwd, String imei,
			String imsi, String authCode, DAOAsyncListener listener) {
		Map<String,String> requestMap = new HashMap<String, String>();
		requestMap.put("pid", partyId);
		requestMap.put("uid", login);
		requestMap.put("pwd", pwd);
		// Empty optional values are left out of the request entirely; a null imei, imsi or
		// authCode throws NullPointerException here.
		if (!imei.equals("")) requestMap.put("imei", imei);
		if (!imsi.equals("")) requestMap.put("imsi", imsi);
		if (!authCode.equals("")) requestMap.put("acode", authCode);
		
		sendAsyncJsonMessage("login", requestMap, null, null, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void logout(DAOAsyncListener listener) {
		Map requestMap = new HashMap();
		
		sendAsyncJsonMessage("logout", requestMap, null, null, listener);
	}

	@Override
	public DAOReturnObject getMenuOfApp(String menuId) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getMenuOfAppAsync(String menuId, DAOAsyncListener listener) {
		Map<String,String> requestMap = new HashMap<String, String>();
		requestMap.put("id", menuId);
		
		// The menu id doubles as the authorisation id under the key "app"; getSubMenuAsync does
		// the same under "menu".
		sendAsyncJsonMessage("getMenuOfApp", requestMap, "app", menuId, listener);
	}

	@Override
	public DAOReturnObject getSubMenu(String menuId) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getSubMenuAsync(String menuId, DAOAsyncListener listener) {
		Map<String,String> requestMap = new HashMap<String, String>();
		requestMap.put("id", menuId);
		
		sendAsyncJsonMessage("getSubMenu", requestMap, "menu", menuId, listener);
		
	}

	@Override
	public DAOReturnObject getListConfig(String dto, String layout) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getListConfigAsync(String dto, String layout, String authKey,
			String authId, DAOAsyncListener listener) {
		Map<String,String> requestMap = new HashMap<String, String>();

		requestMap.put("dto", dto);
		requestMap.put("layout", layout);
		
		sendAsyncJsonMessage("getListConfig", requestMap, authKey, authId, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getListDataAsync(String dto, String layout, List ft, int p,
			DAOAsyncListener listener) {
		Map<String,Object> requestMap = new HashMap<String, Object>();
		
		requestMap.put("dto", dto);
		requestMap.put("layout", layout);
		
		// Filters are sent only when the list has entries, so null and an empty list both leave
		// "ft" out.
		if (ft != null && ft.size() > 0) requestMap.put("ft", ft);

		// The page number goes out as a String, for example 3 as "3"; getCustomListAsync sends it
		// as a number instead.
		requestMap.put("p", Integer.toString(p));
		sendAsyncJsonMessage("getListData", requestMap, null, null, listener);
	}

	@Override
	public DAOReturnObject getFormConfig(String dto, String layout, String e) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getFormConfigAsync(String dto, String layout, String e,
			String authKey, String authId, DAOAsyncListener listener) {
		Map<String,String> requestMap = new HashMap<String, String>();
		
		requestMap.put("dto", dto);
		requestMap.put("layout", layout);
		
		// The "e" flag is only included when it is exactly "1"; any other value leaves the key
		// out, and null throws NullPointerException.
		if(e.equals("1")) requestMap.put("e", e);
		
		sendAsyncJsonMessage("getFormConfig", requestMap, authKey, authId, listener);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public DAOReturnObject getFormData(String dto, String layout, String key, String e) {
		Map<String,String> requestMap = new HashMap<String, String>();

		requestMap.put("dto", dto);
		requestMap.put("layout", layout);
		// A null key is sent as an empty string, so "key" is always present in the request.
		requestMap.put("key", key == null ? "" : key);
		if(e.equals("1")) requestMap.put("e", e);
		
		// The only caller of the synchronous path; failures reach the caller as MClientException
		// rather than through a listener.
		return sendSyncJsonMessage("getFormData", requestMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getFormDataAsync(String dto, String layout, String key, String e, DAOAsyncListener listener) {
		Map<String,String> requestMap = new HashMap<String, String>();

		requestMap.put("dto", dto);
		requestMap.put("layout", layout);
		requestMap.put("key", key == null ? "" : key);
		if(e.equals("1")) requestMap.put("e", e);
		
		sendAsyncJsonMessage("getFormData", requestMap, null, null, listener);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteDataAsync(String bid, String bty, String authKey, String dto, List keys,
			DAOAsyncListener listener) {
		Map<String,Object> requestMap = new HashMap<String, Object>();
		requestMap.put("bid", bid);
		requestMap.put("bty", bty);
		requestMap.put("dto", dto);
		requestMap.put("keys", keys);
		
		// The business id is also passed as the authorisation id for the delete.
		sendAsyncJsonMessage("deleteData", requestMap, authKey, bid, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void saveFormDataAsync(String bid, String bty, String authKey, String dto, Map r,
			DAOAsyncListener listener) {
		Map<String,Object> requestMap = new HashMap<String, Object>();
		requestMap.put("bid", bid);
		requestMap.put("bty", bty);
		requestMap.put("dto", dto);
		requestMap.put("r", r);
		
		sendAsyncJsonMessage("saveFormData", requestMap, null, null, listener);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doServiceByRecordAsync(String bid, String bty, String authKey, String dto,
			List r, String serviceDefId, DAOAsyncListener listener) {
		Map<String,Object> requestMap = new HashMap<String, Object>();
		// Null bid, dto and r are replaced by an empty string or an empty list, so those keys
		// always reach the server.
		requestMap.put("bid", bid == null ? "" : bid);
		requestMap.put("bty", bty);
		requestMap.put("dto", dto == null ? "" : dto);
		requestMap.put("r", r == null ? new ArrayList() : r);
		
		requestMap.put("sid", serviceDefId);
		
		sendAsyncJsonMessage("doServiceByRecord", requestMap, authKey, bid, listener);
	}

	@Override
	public void downloadAsync(String at, String df, Map fp,
			DAOAsyncListener listener) {
		Map<String,Object> requestMap = new HashMap<String, Object>();
		requestMap.put("at", at);
		requestMap.put("df", df);
		requestMap.put("fp", fp);

		sendAsyncJsonMessage("download", requestMap, null, null, listener);
		
	}

	@Override
	public void uploadAsync(String data, DAOAsyncListener listener) {
		Map<String,String> requestMap = new HashMap<String, String>();
		requestMap.put("data", data);

		sendAsyncJsonMessage("upload", requestMap, null, null, listener);
	}

	@Override
	public DAOReturnObject getReportConfig(String name) {
		return null;
	}
	
	@Override
	public void getReportConfigAsync(String name, DAOAsyncListener listener) {
		Map<String,String> requestMap = new HashMap<String, String>();
		requestMap.put("name", name);
		
		sendAsyncJsonMessage("getReportConfig", requestMap, null, null, listener);
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public void getTreeAsync(String id, List ft, String authKey, String authId, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("id", id);
		
		if(ft != null && ft.size() > 0) requestMap.put("ft",ft);

		sendAsyncJsonMessage("getTree", requestMap, authKey, authId, listener);
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void getNodeAsync(String nid, String nodeType, List ft, Map fp, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		
		requestMap.put("nid", nid);
		requestMap.put("id", nodeType);
		
		if(ft != null && ft.size() > 0) requestMap.put("ft",ft);
		if(fp != null && fp.size() > 0) requestMap.put("fp",fp);

		sendAsyncJsonMessage("getNode", requestMap, null, null, listener);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getFileListAsync(String at, String df, Map fp, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("at", at);
		requestMap.put("df", df);
		
		requestMap.put("fp",fp);
		
		sendAsyncJsonMessage("getFileList", requestMap, null, null, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getHDFileListAsync(String type, String dn, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("type", type);
		// The folder name is sent only when it is non-null and non-empty.
		if(dn != null && !dn.equals(""))
			requestMap.put("name", dn);
		
		sendAsyncJsonMessage("getHDFileList", requestMap, null, null, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void uploadHDFileAsync(String fn, String json, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("name", fn);
		requestMap.put("data", json);
		
		sendAsyncJsonMessage("UploadHDFile", requestMap, null, null, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void createFolderAsync(String dn, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("name", dn);
		
		sendAsyncJsonMessage("createFolder", requestMap, null, null, listener);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void deleteHDFileAsync(String fn, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("name", fn);
		
		sendAsyncJsonMessage("deleteHDFile", requestMap, null, null, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void modifyPasswordAsync(String oPW, String nPW, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("opwd", oPW);
		requestMap.put("pwd", nPW);
		
		sendAsyncJsonMessage("modifyPassword", requestMap, null, null, listener);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void authcodeAsync(String ac, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("code", ac);
		
		sendAsyncJsonMessage("authcode", requestMap, null, null, listener);
		
	}
	
	@Override
	public void downloadFileAsync(String at, String df, String lcn,
			String fname, String saveLocation, String type,
			DAOAsyncListener listener) {
		// startPos and endPos are byte offsets of the current window; endPos comes from the
		// server's Content-Range, not from the request.
		long startPos = 0;
		long endPos = 0;
		URLConnection conn = null;
		InputStream is = null;
		RandomAccessFile saveFile = null;
		try {
			// Each pass is a separate GET for one window of the file, and the loop ends once the
			// next start reaches the total size the server reported.
			while(true){
				conn = (HttpURLConnection) new URL(serverUrl + "/beapp/MobileCommunicationServletV4").openConnection();
				conn.setConnectTimeout(60000);
				// The header value is the Base64 of these name=value pairs, encoded with the
				// platform default charset; the optional type is appended after the log line, so
				// the log does not show it.
				String fileAction = "action=" + at + ";location=" + lcn + ";fileName=" + fname + ";dataFrom=" + df;
				Log.d("getFile", fileAction);
				if(!type.equals("")) fileAction += ";type=" + type;
				conn.setRequestProperty("File-Action",new String(Base64.encodeBase64(fileAction.getBytes())));
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				((HttpURLConnection) conn).setRequestMethod("GET");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// Asks for bytes startPos through startPos+102400 inclusive, for example
				// "bytes=0-102400" on the first pass.
				conn.setRequestProperty("RANGE","bytes=" + String.valueOf(startPos) + "-" + (100*1024+startPos));
				
				// HttpURLConnection does not use the HttpClient store, so the first JSESSIONID or
				// SESSIONID cookie is copied by hand as "NAME=value"; if neither is present no
				// cookie header is sent.
				if(cookieStore != null){
					String sessionid = "";
					for (int i = 0; i < cookieStore.getCookies().size(); i++) {
				    	Cookie cookieStat = cookieStore.getCookies().get(i);
				    	if(cookieStat.getName().equals("JSESSIONID") || cookieStat.getName().equals("SESSIONID")){
				    		sessionid = cookieStat.getValue();
				    		sessionid = cookieStat.getName() + "=" + sessionid;
				    		break;
				    	}
					}
					if(!sessionid.equals(""))
						conn.setRequestProperty("cookie", sessionid);
				}
		        // Reading a header sends the request. A reply without Content-Range gives null and
		        // a NullPointerException, which the generic handler reports as "下载文件失败!".
		        String rangeStr = conn.getHeaderField("Content-Range").trim();
		        Log.d("M-Client", "download:"+rangeStr);
		        int offset = rangeStr.indexOf("bytes");
		        long rangeTotal = 0;
		        // For example "bytes 0-102400/250000" becomes "0-102400/250000", giving rangeTotal
		        // 250000 and endPos 102400. A header without "bytes" leaves rangeTotal at 0, so
		        // the loop stops after this window.
		        if(offset != -1){
		            rangeStr = rangeStr.substring("bytes".length()).trim();
		            int index = rangeStr.indexOf("/");
		            // A malformed range ends the method quietly, keeping whatever earlier windows
		            // wrote; the finally block still closes and reports.
		            if(index == -1) return;
		            rangeTotal = Long.parseLong(rangeStr.substring(index+1));
		            rangeStr = rangeStr.substring(0,index);
		            index = rangeStr.indexOf("-");
		            if(index == -1) return;
		            endPos = Long.parseLong(rangeStr.substring(index+1));
		        }
		        
		      //字节流
		  		is = conn.getInputStream();
		  		// A name that resolves outside saveLocation, such as "../x", raises
		  		// FileNotFoundException and is reported as "不能保存在系统文件夹下！".
		  		String fileLocation = resolveInFolder(saveLocation, fname);
		  		saveFile = new RandomAccessFile(fileLocation, "rw");
		  		// Seeking to startPos puts each window at its own offset; the file is reopened on
		  		// every pass.
		  		saveFile.seek(startPos);
		  		// Sets mode 644, so that other apps such as the viewer may read it but not write
		  		// it, and waits for chmod to finish before any data is written. A failure here
		  		// ends the download through the generic handler.
		  		Runtime.getRuntime().exec(new String[] { "chmod", "644", fileLocation }).waitFor();
		  		// A 10 KB buffer copies the window until the stream ends, and each chunk is also
		  		// added to the shared byte counter.
		  		byte[] buffer=new byte[1024 * 10];
		  		int offset1=0;
		  		while((offset1=is.read(buffer))!=-1)
		  		{
		  			saveFile.write(buffer,0,offset1);
		  			fileLength += offset1;
		  		};
		  		
		  		// Closing here on each pass frees the handles before the next pass reopens them;
		  		// the finally block covers passes that fail midway.
		  		saveFile.close();
		  		is.close();
				
				((HttpURLConnection) conn).disconnect();
				// The next window starts just past the server's reported end, which is inclusive.
				// The loop stops once that reaches rangeTotal.
				startPos = endPos + 1;
				// The empty branch simply continues the loop. With a total of 250000 the windows
				// are 0-102400, 102401-204801 and 204802-249999, after which startPos is 250000
				// and the loop breaks.
				if(startPos < rangeTotal){
				}else{
					break;
				}
				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The more specific handlers must come before IOException and Exception, which would
			// otherwise catch these subclasses; each failure becomes an unchecked RuntimeException
			// that keeps the cause.
			throw new RuntimeException("不能保存在系统文件夹下！", e);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new RuntimeException("请求的URL无效" + serverUrl, e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("接收数据出错!", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("下载文件失败!", e);
		}finally{
			// The last window's file and stream are closed whether or not a pass failed.
			close(saveFile, is);
			if(conn != null) ((HttpURLConnection) conn).disconnect();
			// The reported figure is the cumulative counter since the last getInstance, not just
			// this download's bytes.
			MServerSettingInfoDAO.getInstance().setStreamInfo(MClientFunction.getFileDir(), fileLength,"res");
			MClientFunction.setResCurrentStream(fileLength);
		}
	}

	/**
	 * 关闭分段传输用到的文件和流（未打开的为null），出错只记下.
	 */
	private static void close(Closeable... streams) {
		// Null entries stand for handles that were never opened and are skipped; a close failure
		// is only printed, so the remaining handles still get closed.
		for (Closeable c : streams) {
			try {
				if(c != null) c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 拼接保存路径，并确认其位于保存目录之内.
	 */
	private static String resolveInFolder(String folder, String name) throws IOException {
		// Canonical paths resolve ".." and links. For folder "/data/a" and name "../b.txt" the
		// target is "/data/b.txt", which lacks the prefix "/data/a/" and is rejected. The joined,
		// non-canonical path is what gets returned.
		String fileLocation = folder + File.separator + name;
		String basePath = new File(folder + File.separator).getCanonicalPath();
		String targetPath = new File(fileLocation).getCanonicalPath();
		// Appending the separator keeps "/data/ab/x" from passing as inside "/data/a"; a root base
		// already ends with one.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.startsWith(prefix)) {
			throw new FileNotFoundException(fileLocation);
		}
		return fileLocation;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getUploadFileNameAsync(DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		
		sendAsyncJsonMessage("getUploadFileName", requestMap, null, null, listener);
	}

	@Override
	public void uploadFileAsync(String at, String loc, long start, File file, long step, int reconnectNumber,
			DAOAsyncListener listener) {
		// Stays 0 when an exception skips the status read, but the early return in the catch stops
		// it from reaching the check below.
		int responseCode = 0;
		URLConnection conn;
		OutputStream outStream = null;
		RandomAccessFile saveFile = null;
		try{
			conn = (HttpURLConnection) new URL(serverUrl + "/beapp/MobileCommunicationServletV4").openConnection();
			conn.setConnectTimeout(60000);
			String fileAction = "action=" + at + ";location=" + loc;
			conn.setRequestProperty("File-Action",new String(Base64.encodeBase64(fileAction.getBytes())));
			// Only the start offset is sent, which tells the server where this chunk belongs in
			// the file.
			conn.setRequestProperty("RANGE","bytes=" + String.valueOf(start));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			((HttpURLConnection) conn).setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			
			if(cookieStore != null){
				String sessionid = "";
				for (int i = 0; i < cookieStore.getCookies().size(); i++) {
			    	Cookie cookieStat = cookieStore.getCookies().get(i);
			    	if(cookieStat.getName().equals("JSESSIONID") || cookieStat.getName().equals("SESSIONID")){
			    		sessionid = cookieStat.getValue();
			    		sessionid = cookieStat.getName() + "=" + sessionid;
			    		break;
			    	}
				}
				if(!sessionid.equals(""))
					conn.setRequestProperty("cookie", sessionid);
			}
			
			// The output stream is opened before the file is read, and everything written to it
			// forms the request body.
			outStream = ((HttpURLConnection) conn).getOutputStream();
			
			saveFile = new RandomAccessFile(file, "rw");
			saveFile.seek(start);
			//字节流
			byte[] buffer=new byte[1024 * 4];
			int offset=0;
			int size = 0;
			// Sends at most step bytes from start. With step 10000 and a 4096-byte buffer: 4096,
			// then 8192, then 12288 exceeds the limit, so size goes back to 8192 and only 1808
			// bytes of the third read are written. A shorter remainder of file is sent whole.
			while((offset=saveFile.read(buffer)) != -1){
				size += offset;
				if(size > step){
					size -= offset;
					offset = (int) step - size;
					outStream.write(buffer,0,offset);
					fileLength += offset;
					
					break;
				}
				outStream.write(buffer,0,offset);
				fileLength += offset;
			};
			Log.d("M-Client", "Upload:"+start);
			saveFile.close();
			outStream.flush();
			// Reading the status completes the request, so it has to follow the flush.
			responseCode = ((HttpURLConnection) conn).getResponseCode();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing or unwritable file is not retried and reaches the caller as an unchecked
			// exception.
			throw new RuntimeException("不能对系统文件进行操作！", e);
		} catch (Exception e) {
			// Any other failure retries the same chunk, and the return keeps the status check
			// below from scheduling a second retry.
			doReUpload(at, loc, start, file, step, reconnectNumber, listener);
			return;
		} finally{
			close(saveFile, outStream);
			// Bytes written by a failed attempt were already added to the counter, so retries are
			// counted again.
			MServerSettingInfoDAO.getInstance().setStreamInfo(MClientFunction.getFileDir(), fileLength,"req");
			MClientFunction.setReqCurrentStream(fileLength);
		}
		// A non-200 reply retries the same start offset and step.
		if(responseCode != HttpURLConnection.HTTP_OK){
			doReUpload(at, loc, start, file, step, reconnectNumber, listener);
		}
		
	}
	/**
	 * 重新上传
	 * 
	 * @param at
	 * @param loc
	 * @param start
	 * @param file
	 * @param step
	 * @param reconnectNumber
	 * @param listener
	 */
	private void doReUpload(String at, String loc, long start, File file, long step, int reconnectNumber,
			DAOAsyncListener listener) {
		// The retry runs inside this call before the two-second pause, so nested attempts pile up
		// on the stack. Starting from 0, attempts run with 1, 2 and 3 before the else branch is
		// reached.
		if(reconnectNumber < MAX_RECONNECT){
			uploadFileAsync(at, loc, start, file, step, reconnectNumber+1, listener);
			try {
	            Thread.currentThread();
	            Thread.sleep(2000);
	        } catch (InterruptedException e) {
	               e.printStackTrace();
	            
	        }
		}else{
			Log.i(TAG, "###上传异常###");
			// The listener hears nothing from earlier failures; it only gets error code 1 once the
			// retry count is used up.
			listener.onError(new DAOReturnObject(1, "上传异常！"));
			Thread.currentThread().stop();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void getCustomFormAsync(String key, String layout, List ft, String authKey,
			String authId, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		
		requestMap.put("key", key);
		requestMap.put("layout", layout);
		if(ft != null && ft.size() > 0)requestMap.put("ft",ft);
		
		sendAsyncJsonMessage("getCustomForm", requestMap, null, null, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getCustomListAsync(String layout, List ft, int p, String authKey,
			String authId, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		
		requestMap.put("layout", layout);
		// Unlike getListDataAsync, the page is put in as a number rather than a String.
		requestMap.put("p", p);
		if(ft != null && ft.size() > 0)requestMap.put("ft",ft);
		
		sendAsyncJsonMessage("getCustomList", requestMap, null, null, listener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getAuthentication(boolean p12Certificate, String p12CertPIN,
			DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		
		requestMap.put("pin", p12CertPIN);
		requestMap.put("hasImportCert", p12Certificate);
		// Authentication goes through its own AsyncAuthTask with the raw map, not through the JSON
		// envelope.
		AsyncAuthTask asyncAuthTask = new AsyncAuthTask();
		asyncAuthTask.listener = listener;
		asyncAuthTask.execute(requestMap);
	}

	@Override
	public void sendLoginInfoAsync(String pid, String uid, String serverAddress,
			String imei, String imsi, String version) {
		// Parameters are joined into one "name=value&..." string with series fixed to "Android";
		// the call takes no listener, so the caller gets no result.
		String requestString = "partyId=" + pid + "&userId=" + uid + "&serverAddress=" + serverAddress +
								"&imei=" + imei + "&imsi=" + imsi + "&series=Android" + "&version=" + version;
		new AsyncLoginInfoTask().execute(requestString);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getListSizeAsync(String dto, String layout, List ft,
			DAOAsyncListener listener) {
		Map<String,Object> requestMap = new HashMap<String, Object>();
		
		requestMap.put("dto", dto);
		requestMap.put("layout", layout);
		
		if(ft != null && ft.size() > 0) requestMap.put("ft", ft);

		sendAsyncJsonMessage("getListSize", requestMap, null, null, listener);
	}
	
	@Override
	public void getAuthCodeAsync(String dto, String fname,
			DAOAsyncListener listener) {
		// The URL is read from the settings directly rather than from serverUrl, so it reflects
		// the current setting even without a getInstance call.
		final String url = MServerSettingInfoDAO.getInstance().getUrl() + "/beapp/checkcode?d="+dto+"&f="+fname;
		// A plain thread is started, so the listener is called on that new thread rather than on
		// the caller's.
		Thread thread = new Thread() { 
		 	@Override 
            public void run() {  
                DefaultHttpClient client = new DefaultHttpClient(); 
                try { 
            		HttpResponse response = null;
            		HttpGet httpGet = new HttpGet(url);
            		
                	/*** Add request information ***/
    				httpGet.setHeader("Accept", "application/json");
    				httpGet.setHeader("Content-type", "application/x-www-form-urlencoded");
    			    
    				HttpContext localContext = new BasicHttpContext();
    			    // Shares the same cookie store as the JSON calls, so the server sees the same
    			    // session.
    			    if(getCookieStore() != null)
    			    {
    			    	localContext.setAttribute(ClientContext.COOKIE_STORE, getCookieStore());
    			    }
                	
                    response = client.execute(httpGet, localContext);
                    
      				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
    					listener.onError(new DAOReturnObject(5, "获取验证码失败"));
      				}else{
      					// The raw reply bytes are passed to the listener with code 0; every
      					// failure path reports code 5 with the same message.
      					byte[] data = EntityUtils.toByteArray(response.getEntity());
      					// Like sendSyncJsonMessage, the first successful reply adopts this
      					// client's store when none is held yet.
      					if (getCookieStore() == null) {
      						setCookieStore(client.getCookieStore());
      					}
      					if(data == null){
      						listener.onError(new DAOReturnObject(5, "获取验证码失败"));
      					}else
      						listener.onSuccess(new DAOReturnObject(0, "success", data));
      				}
                    	
                } catch (Exception e) {
                   // Any exception, including a network failure, is turned into the code 5 error
                   // callback instead of being thrown.
                   listener.onError(new DAOReturnObject(5, "获取验证码失败"));
                } finally {
                   // Each thread owns its client, and this releases its connections whatever the
                   // outcome.
                   client.getConnectionManager().shutdown();
                }
            } 
        };
    	thread.start(); 
	}

	@Override
	public void getLoginAuthCodeAsync(String partyId,
			final DAOAsyncListener listener) {
		// Same flow as getAuthCodeAsync, aimed at the login code path and keyed by party id.
		final String url = MServerSettingInfoDAO.getInstance().getUrl()+ "/beapp/tpcode?pid="+partyId;
		Thread thread = new Thread() { 
		 	@Override 
            public void run() {  
                DefaultHttpClient client = new DefaultHttpClient(); 
                try { 
            		HttpResponse response = null;
            		HttpGet httpGet = new HttpGet(url);
            		Log.i("MServerJsonDAO", url);
                	/*** Add request information ***/
    				httpGet.setHeader("Accept", "application/json");
    				httpGet.setHeader("Content-type", "application/x-www-form-urlencoded");
    			    
    				HttpContext localContext = new BasicHttpContext();
    			    if(getCookieStore() != null)
    			    {
    			    	localContext.setAttribute(ClientContext.COOKIE_STORE, getCookieStore());
    			    }
                	
                    response = client.execute(httpGet, localContext);
                    
      				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
    					listener.onError(new DAOReturnObject(5, "获取验证码失败"));
      				}else{
      					byte[] data = EntityUtils.toByteArray(response.getEntity());
      					if (getCookieStore() == null) {
      						setCookieStore(client.getCookieStore());
      					}
      					if(data == null){
      						listener.onError(new DAOReturnObject(5, "获取验证码失败"));
      					}else
      						listener.onSuccess(new DAOReturnObject(0, "success", data));
      				}
                    	
                } catch (Exception e) {
                	e.printStackTrace();
                   listener.onError(new DAOReturnObject(5, "获取验证码失败"));
                   
                } finally {
                   client.getConnectionManager().shutdown();
                }
            } 
        };
    	thread.start(); 
	};

	@SuppressWarnings("unchecked")
	@Override
	public void getFormulaBackfillAsync(String sid, String dto, String lub, List<Map> r,
			DAOAsyncListener listener) {
		Map<String,Object> requestMap = new HashMap<String, Object>();
		requestMap.put("sid", sid);
		requestMap.put("dto", dto);
		requestMap.put("lub", lub);
		requestMap.put("r", r);

		// The formula backfill is sent under the operation name "calc".
		sendAsyncJsonMessage("calc", requestMap, null, null, listener);
	}

	@Override
	public void checkUpdateAsync(String versions,
			DAOAsyncListener asyncListener) {
		String series = "android";
		
		// The series is sent in lower case here, while sendLoginInfoAsync sends "Android".
		String requestString = "series=" + series + "&version=" + versions;
		AsyncUpdateTask asyncUpdateTask = new AsyncUpdateTask();
		asyncUpdateTask.listener = asyncListener;
		asyncUpdateTask.execute(requestString);
	}

	@Override
	public void downloadApk(String url,
			DAOAsyncListener asyncListener) {
		AsyncDownloadApkTask asyncDownloadApkTask = new AsyncDownloadApkTask();
		asyncDownloadApkTask.listener = asyncListener;
		asyncDownloadApkTask.execute(url);
		
	}

	/** 取推送消息 */
	@SuppressWarnings("unchecked")
	public void getPushMessageAsync(DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		
		sendAsyncJsonMessage("getPushMessage", requestMap, null, null, listener);
	}

	/** 上传位置 */
	@SuppressWarnings("unchecked")
	public void sendPositionAsync(String lat, String lng, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("lat", lat);
		requestMap.put("lng", lng);
		
		sendAsyncJsonMessage("sendPosition", requestMap, null, null, listener);
	}

	/** 取报表数据 */
	@SuppressWarnings("unchecked")
	public void getReportDataAsync(String name, List ft, DAOAsyncListener listener) {
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("name", name);
		if(ft != null && ft.size() > 0) requestMap.put("ft", ft);
		
		sendAsyncJsonMessage("getReportData", requestMap, null, null, listener);
	}

	/**
	 * Same chunk upload as the listener version, but it reports the outcome as a return value
	 * instead of calling a listener.
	 */
	@Override
	public boolean uploadFileAsync(String at, String loc, long start, File file, long step, int reconnectNumber) {
		int responseCode = 0;
		URLConnection conn;
		OutputStream outStream = null;
		RandomAccessFile saveFile = null;
		try{
			conn = (HttpURLConnection) new URL(serverUrl + "/beapp/MobileCommunicationServletV4").openConnection();
			conn.setConnectTimeout(60000);
			String fileAction = "action=" + at + ";location=" + loc;
			conn.setRequestProperty("File-Action",new String(Base64.encodeBase64(fileAction.getBytes())));
			conn.setRequestProperty("RANGE","bytes=" + String.valueOf(start));
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			((HttpURLConnection) conn).setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			
			if(cookieStore != null){
				String sessionid = "";
				for (int i = 0; i < cookieStore.getCookies().size(); i++) {
			    	Cookie cookieStat = cookieStore.getCookies().get(i);
			    	if(cookieStat.getName().equals("JSESSIONID") || cookieStat.getName().equals("SESSIONID")){
			    		sessionid = cookieStat.getValue();
			    		sessionid = cookieStat.getName() + "=" + sessionid;
			    		break;
			    	}
				}
				if(!sessionid.equals(""))
					conn.setRequestProperty("cookie", sessionid);
			}
			
			outStream = ((HttpURLConnection) conn).getOutputStream();
			
			saveFile = new RandomAccessFile(file, "rw");
			saveFile.seek(start);
			//字节流
			byte[] buffer=new byte[1024 * 4];
			int offset=0;
			int size = 0;
			while((offset=saveFile.read(buffer)) != -1){
				size += offset;
				if(size > step){
					size -= offset;
					offset = (int) step - size;
					outStream.write(buffer,0,offset);
					fileLength += offset;
					
					break;
				}
				outStream.write(buffer,0,offset);
				fileLength += offset;
			};
			Log.d("M-Client", "Upload:"+start);
			saveFile.close();
			outStream.flush();
			responseCode = ((HttpURLConnection) conn).getResponseCode();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("不能对系统文件进行操作！", e);
		} catch(IOException e){
			// Retries recurse with an incremented count and return the inner result. Starting from
			// 0, a fourth failure happens at count 3 and returns false.
			if(reconnectNumber >= MAX_RECONNECT){
				Log.i(TAG, "###上传异常###");
				return false;
			}
			// The outer finally still runs after the nested attempt returns, so the traffic figure
			// is recorded again.
			reconnectNumber++;
			return uploadFileAsync(at, loc, start, file, step, reconnectNumber);
		} catch (Exception e) {
			if(reconnectNumber >= MAX_RECONNECT){
				Log.i(TAG, "###上传异常###");
				
				return false;
			}
			reconnectNumber++;
			return uploadFileAsync(at, loc, start, file, step, reconnectNumber);
		} finally{
			close(saveFile, outStream);
			MServerSettingInfoDAO.getInstance().setStreamInfo(MClientFunction.getFileDir(), fileLength,"req");
			MClientFunction.setReqCurrentStream(fileLength);
		}
		// A non-200 reply follows the same retry rule as an exception.
		if(responseCode != HttpURLConnection.HTTP_OK){
			if(reconnectNumber >= MAX_RECONNECT){
				Log.i(TAG, "###上传异常###");

				return false;
			}
			reconnectNumber++;
			return uploadFileAsync(at, loc, start, file, step, reconnectNumber);
		}
		// True only when the server answered 200 for this chunk, on this attempt or a retry.
		return true;
		
	}
	
	@Override
	public int previewAttach(String at, String df, String lcn, String fname,
			String saveLocation, String type, int page,
			DAOAsyncListener listener) {
		// allPage holds the page count from the Content-Page header and is returned when the
		// method ends.
		long startPos = 0;
		long endPos = 0;
		int allPage = 0;
		URLConnection conn = null;
		InputStream is = null;
		RandomAccessFile saveFile = null;
		try {
			while(true){
				conn = (HttpURLConnection) new URL(serverUrl + "/beapp/MobileCommunicationServletV4").openConnection();
				conn.setConnectTimeout(60000);
				String fileAction;
				// The page is only added when it is positive; 0 or a negative value asks without a
				// page.
				if(page > 0)
					fileAction = "action=" + at + ";location=" + lcn + ";fileName=" + fname + ";dataFrom=" + df +
						";page=" + page;
				else
					fileAction = "action=" + at + ";location=" + lcn + ";fileName=" + fname + ";dataFrom=" + df;

				if(!type.equals("")) fileAction += ";type=" + type;
				conn.setRequestProperty("File-Action",new String(Base64.encodeBase64(fileAction.getBytes())));
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				((HttpURLConnection) conn).setRequestMethod("GET");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// Windows here are twice as large as in downloadFileAsync: startPos through
				// startPos+204800 inclusive.
				conn.setRequestProperty("RANGE","bytes=" + String.valueOf(startPos) + "-" + (200*1024+startPos));
				
				if(cookieStore != null){
					String sessionid = "";
					for (int i = 0; i < cookieStore.getCookies().size(); i++) {
				    	Cookie cookieStat = cookieStore.getCookies().get(i);
				    	if(cookieStat.getName().equals("JSESSIONID") || cookieStat.getName().equals("SESSIONID")){
				    		sessionid = cookieStat.getValue();
				    		sessionid = cookieStat.getName() + "=" + sessionid;
				    		break;
				    	}
					}
					if(!sessionid.equals(""))
						conn.setRequestProperty("cookie", sessionid);
				}
		        String rangeStr = conn.getHeaderField("Content-Range").trim();
		        int offset = rangeStr.indexOf("bytes");
		        long rangeTotal = 0;
		        if(offset != -1){
		            rangeStr = rangeStr.substring("bytes".length()).trim();
		            int index = rangeStr.indexOf("/");
		            // A malformed range returns the page count known so far, which is 0 on the
		            // first window.
		            if(index == -1) return allPage;
		            rangeTotal = Long.parseLong(rangeStr.substring(index+1));
		            rangeStr = rangeStr.substring(0,index);
		            index = rangeStr.indexOf("-");
		            if(index == -1) return allPage;
		            endPos = Long.parseLong(rangeStr.substring(index+1));
		        }
		        
		      //字节流
		  		is = conn.getInputStream();
		  		byte[] buffer=new byte[1024 * 10];
		  		int offset1=0;
		  		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		  		// The ".jpg" name still goes through the folder check, so an escaping name fails
		  		// as FileNotFoundException.
		  		String fileLocation = resolveInFolder(saveLocation, fname + ".jpg");
		  		saveFile = new RandomAccessFile(fileLocation, "rw");
		  		saveFile.seek(startPos);
		  		while((offset1=is.read(buffer))!=-1)
		  		{
		  			bos.write(buffer, 0, offset1);
		  			fileLength += offset1;
		  		};
		  		bos.flush();
		  		// The page count is the text after the slash, for example "2/7" gives 7. Without a
		  		// slash the whole value is parsed, and a missing header keeps the previous count.
		  		String contentPage = conn.getHeaderField("Content-Page");
		  		if(contentPage != null)
		  			allPage = Integer.parseInt(contentPage.substring(contentPage.indexOf("/") + 1));
		  		saveFile.close();
		  		is.close();
				
				((HttpURLConnection) conn).disconnect();
				startPos = endPos + 1;
				Log.i("MserverJSONDAO", "endPosition:" + endPos + "total:" + rangeTotal);
				// Each window is delivered separately and in order on the calling thread, so the
				// listener has to join the chunks itself.
				listener.onSuccess(new DAOReturnObject(0, "", bos.toByteArray()));
				bos.close();
				if(startPos < rangeTotal){
				}else{
					break;
				}
				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("不能保存在系统文件夹下！", e);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new RuntimeException("请求的URL无效" + serverUrl, e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("接收数据出错!", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("下载文件失败!", e);
		}finally{
			close(saveFile, is);
			if(conn != null) ((HttpURLConnection) conn).disconnect();
			MServerSettingInfoDAO.getInstance().setStreamInfo(MClientFunction.getFileDir(), fileLength,"res");
			MClientFunction.setResCurrentStream(fileLength);
		}
		
		// The result is the last page count any window reported, or 0 if none did.
		return allPage;
	}
}
