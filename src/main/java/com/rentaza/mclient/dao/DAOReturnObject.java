/*
 * Immutable result handed from the background tasks to their listeners. By the tasks' own rule, 0
 * means success and 99 means any caught failure. The payload type depends on the task: a Map, a
 * file path or null.
 */
package com.rentaza.mclient.dao;

/**
 * DAO调用的返回结果：返回码(0为成功)、返回信息、返回对象.
 */
public class DAOReturnObject {
	private int returnCode;
	private String returnMessage;
	private Object returnObject;

	public DAOReturnObject(int returnCode, String returnMessage, Object returnObject) {
		this.returnCode = returnCode;
		this.returnMessage = returnMessage;
		this.returnObject = returnObject;
	}

	public DAOReturnObject(int returnCode, String returnMessage) {
		this(returnCode, returnMessage, null);
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String getReturnMessage() {
		return returnMessage;
	}

	public Object getReturnObject() {
		return returnObject;
	}
}
