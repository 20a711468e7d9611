/*
 * Process-wide singleton that caches two Properties files in memory, each tied to the directory it
 * was last read from. The settings file holds options, the default party and the last user; the
 * streams file holds running byte totals. Writers take a directory, reload when it differs from
 * the cached one, change the values in memory and write the whole file back. Getters pass null and
 * fall back to MClientFunction's file directory on first use. Certificate PIN and import flag skip
 * these files and go to a SharedPreferences file.
 */
package com.rentaza.mclient.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rentaza.mclient.common.MClientFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 客户端设置信息：设置项、最后登录用户、流量统计保存在应用目录下的文件中，数字证书信息保存在SharedPreferences中.
 */
public class MServerSettingInfoDAO {
	private static final String TAG = "MServerSettingInfoDAO";
	private static final String SETTING_FILE = "mclient_setting.properties";
	private static final String STREAM_FILE = "mclient_stream.properties";

	private static final String CERT_INFO = "CERT_INFO";
	private static final String USER_PIN = "USER_PIN";
	private static final String P12_PIN = "P12_PIN";
	private static final String IMPORT_CERT = "IMPORT_CERT";

	private static MServerSettingInfoDAO instance = null;

	/**
	 * Replaced, not merged, whenever load reads from a different directory.
	 */
	private Properties settings = new Properties();
	/**
	 * Null until a directory is known; while it is null, save writes nothing and changes stay in
	 * memory only.
	 */
	private File settingDir = null;

	private Properties streams = new Properties();
	private File streamDir = null;

	/**
	 * Created on the first call; the lock stops two threads from creating two instances.
	 */
	public static synchronized MServerSettingInfoDAO getInstance() {
		if (instance == null) {
			instance = new MServerSettingInfoDAO();
		}
		return instance;
	}

	/**
	 * 设置默认企业号，null表示没有默认企业号
	 */
	public synchronized void setDefPartyId(File dir, String partyId) {
		load(dir);
		if (partyId == null) {
			settings.remove("defPartyId");
		} else {
			settings.setProperty("defPartyId", partyId);
		}
		save();
	}

	public synchronized String getDefPartyId() {
		load(null);
		return settings.getProperty("defPartyId");
	}

	/**
	 * 保存设置信息，参数为null的项保持原值
	 */
	public synchronized void setInitInfo(File dir, String saveUserInfo, String savePsd, String autoLogin,
			String hd, String vibrated, String lbs, String gridMenu, String digitalCert,
			String skinStyle, String msgInterval, String url) {
		load(dir);
		// put skips nulls, so a caller can change some options and pass null for the rest. The
		// file is written once, after all of them.
		put("saveUserInfo", saveUserInfo);
		put("savePsd", savePsd);
		put("autoLogin", autoLogin);
		put("hd", hd);
		put("vibrated", vibrated);
		put("lbs", lbs);
		put("gridMenu", gridMenu);
		put("digitalCert", digitalCert);
		put("skinStyle", skinStyle);
		put("msgInterval", msgInterval);
		put("url", url);
		save();
	}

	/**
	 * Each option defaults to "0" when the file lacks it or no directory is known yet; getUrl
	 * defaults to the empty string.
	 */
	public String getSaveUserInfo() {
		return get("saveUserInfo", "0");
	}

	public String getSavePsd() {
		return get("savePsd", "0");
	}

	public String getAutoLogin() {
		return get("autoLogin", "0");
	}

	public String getHD() {
		return get("hd", "0");
	}

	public String getVibrated() {
		return get("vibrated", "0");
	}

	public String getLbs() {
		return get("lbs", "0");
	}

	public String getGridMenu() {
		return get("gridMenu", "0");
	}

	public String getDigitalCert() {
		return get("digitalCert", "0");
	}

	public String getSkinStyle() {
		return get("skinStyle", "0");
	}

	public String getMsgInterval() {
		return get("msgInterval", "0");
	}

	public String getUrl() {
		return get("url", "");
	}

	/**
	 * 保存登录用户信息，并作为最后登录的用户；只有isSavepsd为"1"时才保存密码
	 */
	public synchronized void addUserInfo(File dir, String url, String partyId, String userId,
			String password, String isSavepsd, String flag) {
		load(dir);
		put("lastUrl", url);
		put("lastPartyId", partyId);
		put("lastUserId", userId);
		// Example: isSavepsd "1" with password "abc" stores "abc". "0" or a null password removes
		// any earlier password, so an old one does not remain once saving is turned off.
		if ("1".equals(isSavepsd) && password != null) {
			settings.setProperty("lastPassword", password);
		} else {
			settings.remove("lastPassword");
		}
		put("lastFlag", flag);
		save();
	}

	/**
	 * 最后登录的用户信息：url、partyId、userId、password
	 */
	public synchronized Map<String, Object> getLastUserInfo(File dir) {
		load(dir);
		Map<String, Object> userInfo = new HashMap<String, Object>();
		// lastUrl falls back to the configured url and the rest to the empty string, so the map
		// holds no null values.
		userInfo.put("url", settings.getProperty("lastUrl", getUrl()));
		userInfo.put("partyId", settings.getProperty("lastPartyId", ""));
		userInfo.put("userId", settings.getProperty("lastUserId", ""));
		userInfo.put("password", settings.getProperty("lastPassword", ""));
		return userInfo;
	}

	/**
	 * 累计流量，type为"req"(发送)或"res"(接收)
	 */
	public synchronized void setStreamInfo(File dir, int bytes, String type) {
		// Stream totals track their own directory, apart from settings. A null dir keeps the
		// cached totals, which are written only if a directory was given before.
		if (dir != null && !dir.equals(streamDir)) {
			streamDir = dir;
			streams = read(new File(dir, STREAM_FILE));
		}
		// Example: a stored "1500" plus bytes 500 gives "2000", and a missing type starts at "0".
		// A stored value that is not a number throws NumberFormatException.
		long total = Long.parseLong(streams.getProperty(type, "0")) + bytes;
		streams.setProperty(type, String.valueOf(total));
		if (streamDir != null) {
			write(new File(streamDir, STREAM_FILE), streams);
		}
	}

	public String getUserPIN(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(CERT_INFO, 0).getString(USER_PIN, "");
	}

	public void setUserPIN(Context context, String userPin) {
		SharedPreferences.Editor editor = context.getSharedPreferences(CERT_INFO, 0).edit();
		editor.putString(USER_PIN, userPin);
		editor.commit();
	}

	public String getP12PIN(Context context) {
		return context.getSharedPreferences(CERT_INFO, 0).getString(P12_PIN, "");
	}

	public boolean hasImportCert(Context context) {
		return context.getSharedPreferences(CERT_INFO, 0).getBoolean(IMPORT_CERT, false);
	}

	public void setImportCert(Context context, boolean importCert) {
		SharedPreferences.Editor editor = context.getSharedPreferences(CERT_INFO, 0).edit();
		editor.putBoolean(IMPORT_CERT, importCert);
		editor.commit();
	}

	/**
	 * Synchronized, so the unsynchronized getters above still read settings under the instance
	 * lock.
	 */
	private synchronized String get(String key, String defaultValue) {
		load(null);
		return settings.getProperty(key, defaultValue);
	}

	private void put(String key, String value) {
		if (value != null) {
			settings.setProperty(key, value);
		}
	}

	/**
	 * 从目录下的设置文件读入设置；dir为null时，尚未读入则用MClientFunction的文件目录
	 */
	private void load(File dir) {
		// With a null dir, it returns when a directory is already loaded or none is known, and
		// otherwise adopts MClientFunction's. A non-null dir reloads only when it differs, so
		// repeated calls with the same dir reuse the cache without reading the disk.
		if (dir == null) {
			if (settingDir != null || MClientFunction.getFileDir() == null) {
				return;
			}
			dir = MClientFunction.getFileDir();
		}
		if (!dir.equals(settingDir)) {
			settingDir = dir;
			settings = read(new File(dir, SETTING_FILE));
		}
	}

	private void save() {
		if (settingDir != null) {
			write(new File(settingDir, SETTING_FILE), settings);
		}
	}

	/**
	 * A missing file gives empty Properties and a read error at most partly filled ones, so
	 * callers see defaults instead of an exception.
	 */
	private Properties read(File file) {
		Properties properties = new Properties();
		if (file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				properties.load(is);
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "读取设置出错:" + file, e);
			}
		}
		return properties;
	}

	/**
	 * Overwrites the whole file with every key. A write error is only logged, and the values in
	 * memory stay changed.
	 */
	private void write(File file, Properties properties) {
		try {
			OutputStream os = new FileOutputStream(file);
			properties.store(os, null);
			os.close();
		} catch (IOException e) {
			Log.e(TAG, "保存设置出错:" + file, e);
		}
	}
}
