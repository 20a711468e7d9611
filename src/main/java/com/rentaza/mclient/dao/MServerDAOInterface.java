/*
 * Declares the data-access operations that MServerDAO implements. Most of them are async: they
 * return nothing and report through a DAOAsyncListener, whose onSuccess and onError callbacks
 * carry a DAOReturnObject and whose setProgressMessage callback carries text. A few config lookups
 * also have a plain variant that returns a DAOReturnObject directly, and two attachment methods
 * return a boolean or an int. The push message, position and report data calls of MServerDAO are
 * not part of this contract.
 */
package com.rentaza.mclient.dao;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * DAO类实现所要实现的接口
 */
public interface MServerDAOInterface {
	/**
	 * In MServerDAO, a stored default party id overrides pid, so the server may not see the value
	 * the caller passed.
	 */
	void loginAsync(String pid, String uid, String pwd, String imei,String imsi,String authCode, DAOAsyncListener listener);

    void logout(DAOAsyncListener listener);

    DAOReturnObject getMenuOfApp(String appId);

	/**
	 * MServerDAO may deliver a cached result through the listener before this call returns.
	 */
	void getMenuOfAppAsync(String id, DAOAsyncListener listener);

    DAOReturnObject getSubMenu(String menuId);

	void getSubMenuAsync(String id, DAOAsyncListener listener);

    DAOReturnObject getListConfig(String dto, String layout);

    /**
     * authKey and authId go with the remote request; MServerDAO does not use them when checking
     * its cache.
     */
    void getListConfigAsync(String dto, String layout, String authKey, String authId, DAOAsyncListener listener);

    void getListDataAsync(String dto, String layout, List ft, int p, DAOAsyncListener listener);

    DAOReturnObject getFormConfig(String dto, String layout, String e);

    void getFormConfigAsync(String dto, String layout, String e, String authKey, String authId, DAOAsyncListener listener);

    /**
     * Returns its result directly rather than through a listener.
     */
    DAOReturnObject getFormData(String dto, String layout, String key, String e);

    void getFormDataAsync(String dto, String layout, String key, String e, DAOAsyncListener listener);

    void deleteDataAsync(String bid, String bty, String authKey, String dto, List keys, DAOAsyncListener listener);

    void saveFormDataAsync(String bid, String bty, String authKey, String dto, Map r, DAOAsyncListener listener);

    void doServiceByRecordAsync(String bid, String bty, String authKey, String dto, List r, String serviceDefId, DAOAsyncListener listener);

    void downloadAsync(String at, String df, Map fp, DAOAsyncListener listener);

    void uploadAsync(String data, DAOAsyncListener listener);

    DAOReturnObject getReportConfig(String name);

	void getReportConfigAsync(String name, DAOAsyncListener listener);

	void getTreeAsync(String id, List ft, String authKey, String authId, DAOAsyncListener listener);
	
	void getNodeAsync(String nid, String id, List ft, Map fp, DAOAsyncListener listener);
	
	void getFileListAsync(String at, String df, Map fp, DAOAsyncListener listener);
	
	void getHDFileListAsync(String type, String name, DAOAsyncListener listener);
	
	void uploadHDFileAsync(String name, String data, DAOAsyncListener listener);
	
	void createFolderAsync(String name, DAOAsyncListener listener);
	
	void deleteHDFileAsync(String name, DAOAsyncListener listener);

	/** 修改密码 */
	void modifyPasswordAsync(String opwd, String pwd, DAOAsyncListener listener);

	/** 授权码 */
	void authcodeAsync(String code, DAOAsyncListener listener);

	/***********************************附件方法接口开始************************************************/
	void downloadFileAsync(String at, String df, String lcn, String fname, String saveLocation, String type, DAOAsyncListener listener);
	void getUploadFileNameAsync(DAOAsyncListener listener);
	/**
	 * This overload reports through the listener. The overload below has the same name but no
	 * listener, and returns a boolean instead.
	 */
	void uploadFileAsync(String at, String lcn, long pos, File file, long step, int reconnectNumber, DAOAsyncListener listener);
	boolean uploadFileAsync(String at, String lcn, long pos, File file, long step,int reconnectNumber);
	/**
	 * Returns an int directly, and also takes a listener and a page number.
	 */
	int previewAttach(String at, String df, String lcn, String fname, String saveLocation, String type, int page, DAOAsyncListener listener);
	/***********************************附件方法接口结束***************************************************/
	/***********************************getCustomFormAsync/getCustomListAsync接口开始************************************************/
	void getCustomFormAsync(String key, String layout, List ft, String authKey, String authId, DAOAsyncListener listener);
	void getCustomListAsync(String layout, List ft, int p, String authKey, String authId, DAOAsyncListener listener);
	/***********************************getCustomFormAsync/getCustomListAsync接口结束***************************************************/
	/***********************************************Authentication for CA**************************************************/
	void getAuthentication(boolean hasImportCert,String p12CertPIN,DAOAsyncListener listener);

	/**
	 * Takes no listener, so implementations give callers no result or error back.
	 */
	void sendLoginInfoAsync(String partyId,String userId,String url,String imei,String imsi,String version);
	
	void getListSizeAsync(String dto,String layout, List ft, DAOAsyncListener listener);
	
	void getAuthCodeAsync(String dto, String fname, DAOAsyncListener listener);
	
	/** 登陆验证码 */
	void getLoginAuthCodeAsync(String partyId, DAOAsyncListener listener);

	/** begin 子表公式回写 */
	void getFormulaBackfillAsync(String sid,String dto, String lub, List<Map> recordList,DAOAsyncListener listener);
	/** end 子表公式回写 */
	
	void checkUpdateAsync(String version, DAOAsyncListener asyncListener);
	
	/**
	 * The result of the download is reported only through asyncListener.
	 */
	void downloadApk(String url, DAOAsyncListener asyncListener);

}
