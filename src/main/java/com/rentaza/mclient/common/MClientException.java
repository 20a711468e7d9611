/*
 * An unchecked client error that can carry the failure behind it, as DES and SkinUtil use it.
 */
package com.rentaza.mclient.common;

/**
 * 客户端运行时异常.
 */
public class MClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MClientException(String message) {
		super(message);
	}

	public MClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
