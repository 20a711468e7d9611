/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.rentaza.mclient.common;

import android.os.Environment;

/**
 * 存储卡状态.
 */
public class MemoryStatus {

	/**
	 * SD卡是否可用
	 */
	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
