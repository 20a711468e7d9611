/*
 * No-op callbacks for async DAO results; subclasses override only what they need.
 */
package com.rentaza.mclient.dao;

public abstract class DAOAsyncListener {

	public void onSuccess(DAOReturnObject object){
		
	}
	
	public void onError(DAOReturnObject object){
		
	}
	
	public void setProgressMessage(String msg){
		
	}
	
}
