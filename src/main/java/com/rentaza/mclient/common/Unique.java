/*
 * Returns a random UUID's 32 hex characters with the dashes removed.
 */
package com.rentaza.mclient.common;

import java.util.UUID;

/**
 * 唯一值生成.
 */
public class Unique {

	/**
	 * 取一个唯一值（如上传任务的id）
	 */
	public static String getUniqueValue() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
