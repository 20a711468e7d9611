/*
 * Static wrappers over the CCITPSM certificate SDK. The calls that return a status log the raw
 * code under tag CCITUtil and return true only for CMW_OK.
 */
package com.rentaza.mclient.common;

import android.util.Log;

import com.ccit.phone.CCITPSM;

/**
 * 数字证书（CCIT证书SDK）调用封装.
 */
public class CCITUtil {
	private static final String TAG = "CCITUtil";

	/**
	 * 初始化证书设备，设备不存在时返回false
	 */
	public static boolean Initialize(String packageName) {
		int ret = CCITPSM.CMW_Initialize(packageName);
		Log.i(TAG, "CMW_Initialize:" + ret);
		return ret == CCITPSM.CMW_OK;
	}

	/**
	 * 用户PIN码登录
	 */
	public static boolean Login(String userPin) {
		int ret = CCITPSM.CMW_Login(userPin);
		Log.i(TAG, "CMW_Login:" + ret);
		return ret == CCITPSM.CMW_OK;
	}

	/**
	 * 修改用户PIN码
	 */
	public static boolean ChangeUserPin(byte[] oldPin, byte[] newPin) {
		int ret = CCITPSM.CMW_ChangeUserPin(oldPin, newPin);
		Log.i(TAG, "CMW_ChangeUserPin:" + ret);
		return ret == CCITPSM.CMW_OK;
	}

	/**
	 * 对称加密
	 */
	public static byte[] SymEncrypt(byte[] key, byte[] data) {
		// The SDK's result is passed back unchanged, with no logging or status check.
		return CCITPSM.CMW_SymEncrypt(key, data);
	}

	/**
	 * 对称解密
	 */
	public static byte[] SymDecrypt(byte[] key, byte[] data) {
		return CCITPSM.CMW_SymDecrypt(key, data);
	}

	/**
	 * 关闭证书设备
	 */
	public static void Finalize() {
		CCITPSM.CMW_Finalize();
	}
}
