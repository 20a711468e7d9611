/*
 * Keeps per-user configuration as a serialized map in a file named partyId__userId.dat and answers
 * synchronous config lookups from it. loadCacheFromStore must run first: it sets the directory and
 * file name. It keeps the stored map only when its lastDeployTime and url match the values passed
 * in, and otherwise starts a fresh map. addConfig writes entries through to the file, and the get
 * methods read them back by prefixed keys. The asynchronous interface methods do nothing here.
 */
package com.rentaza.mclient.dao;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MServerCacheDAO implements MServerDAOInterface{

	/**
	 * Single shared instance created lazily by getInstance; its map and file name are shared by
	 * all callers.
	 */
	private static MServerCacheDAO instance = null;
	/**
	 * Raw map holding the config entries plus the lastDeployTime and url keys; it stays null until
	 * loadCacheFromStore runs.
	 */
	private Map mclientConfigs;
	private File dir;
	private String fileName;
	
	public static synchronized MServerCacheDAO getInstance(){
		if(instance == null){
			instance = new MServerCacheDAO();
		}
		return instance;
	    }
	
	/**
	 * Recursively removes root. A first delete attempt succeeds for an empty directory; otherwise
	 * the children are removed depth-first and root is deleted again. A plain file falls through
	 * to the final existence check.
	 */
	public void deleteAllFiles(File root) {   
	       // 非空文件夹无法直接删除，先删除其内容
	       if (root.exists() && root.isDirectory() && !root.delete()) {   
	          File files[] = root.listFiles();   
	          for (File f : files) {   
	              if (f.isDirectory()) { // 判断是否为文件夹   
	                  deleteAllFiles(f);   
	              } else {   
	                  f.delete();   
	              }   
	          }   
	          root.delete();   
	       }   
	       if (root.exists()) { // 判断是否存在   
	          root.delete();   
	       }   
	      }   
		
	public void loadCacheFromStore(File dir, String lastDeployTime,String url,String partyId,String userId) {
		
		this.dir = dir;

		// Lowercasing makes the file name and the stored url comparison case-insensitive; for
		// example, party "ABC" and user "Bob" use abc__bob.dat. A null argument throws here.
		url = url.toLowerCase();
		partyId = partyId.toLowerCase();
		userId = userId.toLowerCase();
		
		fileName = partyId+"__"+userId+".dat";
		mclientConfigs = readObject(fileName);

		// readObject yields an empty map for a missing or unreadable file, so a first run lands in
		// this branch.
		if(mclientConfigs==null||mclientConfigs.size()==0){
			Log.d("M-Client","add:"+url+"__"+partyId+"__"+userId+"__"+lastDeployTime);
			mclientConfigs = new HashMap();
			mclientConfigs.put("lastDeployTime", lastDeployTime);
			mclientConfigs.put("url", url);
			writeObject(fileName,mclientConfigs);
		}else{
			// A changed deploy time or server url discards every cached entry, so menus and
			// layouts cached before that change are not served.
			if(mclientConfigs.get("lastDeployTime").equals(lastDeployTime)&&mclientConfigs.get("url").equals(url)){
				Log.d("M-Client","load:"+url+"__"+partyId+"__"+userId+"__"+lastDeployTime);
			}else{
				Log.d("M-Client","reset:"+url+"__"+partyId+"__"+userId+"__"+lastDeployTime+
						"->lastStore:"+mclientConfigs.get("lastDeployTime"));
				
				File file = new File(dir,partyId+"__"+userId+".dat");
				if(file.exists()){
					file.delete();
				}
				
				mclientConfigs = new HashMap();
				mclientConfigs.put("lastDeployTime", lastDeployTime);
				mclientConfigs.put("url", url);
				writeObject(fileName,mclientConfigs);
			}
		}

	}
	
	public void addConfig(String key,Object value){
		// The map is reread from disk before each put, so the file is the source of truth; dir and
		// fileName must already be set by loadCacheFromStore. Values must be Serializable, or the
		// write fails with only a printed stack trace.
		mclientConfigs = readObject(fileName);
		mclientConfigs.put(key, value);
		writeObject(fileName,mclientConfigs);
	}
	
	/**
	 * Any exception, including a missing file, a corrupt stream or a failed cast, yields an empty
	 * HashMap instead of an error.
	 */
	private Map readObject(String fileName){
		Map object = null;
		InputStream is = null;
		try {
			File f = new File(dir, fileName);
			is = new FileInputStream(f);
			ObjectInputStream ois = new ObjectInputStream(is);
			object = (Map)ois.readObject();
		}catch(Exception ex){
			object = new HashMap();
		}finally{
			try{
				if(is != null) is.close();
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}
		return object;
	}
	
	private void writeObject(String fileName, Object value){
		File f = new File(dir, fileName);
		// The old file is deleted before writing, so if serialization fails the previous contents
		// are already gone.
		if(f.exists()){
			f.delete();
		}
		try{
		    FileOutputStream os = new FileOutputStream(f);
		    ObjectOutputStream oos = new ObjectOutputStream(os);
		    oos.writeObject(value);
		    oos.close();
		    os.close();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	
	/*************************回调实现以下方法*************************************/

	@Override
	public DAOReturnObject getMenuOfApp(String appId) {
		Object config = null;
		
		// Entries are stored under a type prefix plus identifiers joined by colons. A miss returns
		// null rather than an error object, and a hit always carries code 0 with an empty message.
		config = mclientConfigs.get("MenuOfApp:" + appId);
		return config == null ? null:new DAOReturnObject(0, "", config);
	}
	
	/**
	 * Like the other async methods in this class, this body is empty, so the listener is never
	 * called back.
	 */
	@Override
	public void loginAsync(String partyId, String userId, String userPassword, String imei, String imsi, String authCode, DAOAsyncListener listener) {
	}
	
	@Override
	public void getMenuOfAppAsync(String appId, DAOAsyncListener listener) {
	}

	@Override
	public DAOReturnObject getSubMenu(String dtoId) {
		Object config = null;
		config = mclientConfigs.get("SubMenu:" + dtoId);
		return config == null ? null:new DAOReturnObject(0, "", config);
	}

	@Override
	public void getSubMenuAsync(String dtoId, DAOAsyncListener listener) {
	}
	
	@Override
	public DAOReturnObject getListConfig(String dtoId, String layoutId) {
		DAOReturnObject object = null;
		Object config = null;
		// Unlike the other lookups, this one checks for a map that is not yet loaded and returns
		// null instead of dereferencing it.
		if (mclientConfigs == null) {
			Log.i("MServerCacheDao", "mclientConfigs is null");
		}else{
			// Key example: dtoId "D1" and layoutId "L2" give "ListConfig:D1:L2".
			config = mclientConfigs.get("ListConfig:" + dtoId + ":" + layoutId);
			object = config == null ? null:new DAOReturnObject(0, "", config);
		}
		return object;
	}

	@Override
	public void getListConfigAsync(String dtoId, String layoutId, String authKey, String authId, DAOAsyncListener listener) {
	}

	@Override
	public void getListDataAsync(String dtoId, String layoutId, List findTypes, int pageNo, DAOAsyncListener listener) {
	}

	@Override
	public DAOReturnObject getFormConfig(String dtoId, String layoutId, String findType) {
		Object config = null;
		// Form config keys add findType as a third part, e.g. "FormConfig:D1:L2:edit".
		config = mclientConfigs.get("FormConfig:" + dtoId + ":" + layoutId + ":" + findType);
		return config == null ? null:new DAOReturnObject(0, "", config);
	}

	@Override
	public void getFormConfigAsync(String dtoId, String layoutId, String findType, String authKey, String authId, DAOAsyncListener listener) {
	}

	@Override
	public DAOReturnObject getFormData(String dtoId, String layoutId, String key, String findType) {
		// Form data is never read from the cache; this always returns null.
		return null;
	}

	@Override
	public void getFormDataAsync(String dtoId, String layoutId, String key, String findType, DAOAsyncListener listener) {
	}

	@Override
	public void deleteDataAsync(String bid, String bty, String authKey, String dtoName, List keys, DAOAsyncListener listener) {
	}

	@Override
	public void saveFormDataAsync(String bid, String bty, String authKey, String dtoName, Map record, DAOAsyncListener listener) {
	}
	
	@Override
	public void downloadAsync(String downloadType, String objectType, Map methodParams, DAOAsyncListener listener) {
	}
	
	@Override
	public void uploadAsync(String data, DAOAsyncListener listener) {
	}
	
	@Override
	public DAOReturnObject getReportConfig(String dtoName) {
		Object config = null;
		// Report configs are keyed by the dto name alone.
		config = mclientConfigs.get("ReportConfig:" + dtoName);
		return config == null ? null:new DAOReturnObject(0, "", config);
	}

	@Override
	public void getReportConfigAsync(String dtoName, DAOAsyncListener listener) {
	}
	
	@Override
	public void logout(DAOAsyncListener listener) {
	}

	@Override
	public void getTreeAsync(String appId, List findTypes, String authKey, String authId, DAOAsyncListener listener) {
	}
	
	@Override
	public void getNodeAsync(String appId, String dtoId, List findTypes, Map param, DAOAsyncListener listener) {
	}
	
	@Override
	public void getFileListAsync(String downloadType, String objectType, Map methodParams, DAOAsyncListener listener) {
	}
	
	@Override
	public void getHDFileListAsync(String type, String name, DAOAsyncListener listener) {
	}
	
	@Override
	public void uploadHDFileAsync(String name, String data, DAOAsyncListener listener) {
	}

	@Override
	public void createFolderAsync(String name, DAOAsyncListener listener) {
	}
	
	@Override
	public void deleteHDFileAsync(String name, DAOAsyncListener listener) {
	}

	@Override
	public void modifyPasswordAsync(String oldpassword, String newpassword, DAOAsyncListener listener) {
	}

	@Override
	public void authcodeAsync(String authCode, DAOAsyncListener listener) {
	}
	
	@Override
	public void downloadFileAsync(String appId, String objectId, String fileId, String fileName, String sp, String saveFlag, DAOAsyncListener listener) {
	}
	
	@Override
	public int previewAttach(String appId, String objectId, String fileId, String fileName, String sp, String saveFlag, int startpage, DAOAsyncListener listener) {
		// Returns 0 without doing anything.
		return 0;
	}
	
	@Override
	public void getUploadFileNameAsync(DAOAsyncListener listener) {
	}

	@Override
	public boolean uploadFileAsync(String appId, String fileId, long pos, File file, long step, int reconnectNumber) {
		// Returns false without uploading anything.
		return false;
	}
	
	@Override
	public void uploadFileAsync(String appId, String fileId, long pos, File file, long step, int reconnectNumber, DAOAsyncListener listener) {
	}
	
	@Override
	public void getCustomFormAsync(String menuId, String layoutId, List findTypes, String authKey, String authId, DAOAsyncListener listener) {
	}

	@Override
	public void doServiceByRecordAsync(String bid, String bty, String authKey, String dtoName, List records, String serviceDefId, DAOAsyncListener listener) {
	}

	@Override
	public void getCustomListAsync(String layoutId, List findTypes, int pageNo, String authKey, String authId, DAOAsyncListener listener) {
	}

	@Override
	public void getAuthentication(boolean hasImportCert, String pinCode, DAOAsyncListener listener) {
	}

	@Override
	public void sendLoginInfoAsync(String partyId, String userId, String url, String imei, String imsi, String version) {
	}

	@Override
	public void getListSizeAsync(String dtoId, String layoutId, List findTypes, DAOAsyncListener listener) {
	}

	@Override
	public void getAuthCodeAsync(String dtoId, String fileName, DAOAsyncListener listener) {
	}
	
	@Override
	public void getLoginAuthCodeAsync(String partyId, DAOAsyncListener listener) {
		
	}

	@Override
	public void getFormulaBackfillAsync(String fModuleId, String dtoClassName, String formulaName, List<Map> reqParams, DAOAsyncListener listener) {
	}
	
	@Override
	public void checkUpdateAsync(String checkVersion, DAOAsyncListener asyncListener) {
		
	}

	/**
	 * Does nothing, so no download starts from this DAO and the listener is never called.
	 */
	@Override
	public void downloadApk(String loadApkUrl, DAOAsyncListener asyncListener) {
	}

}
