/*
 * Provides a single shared data-access object. Most calls go to the MServerJsonDAO singleton.
 * Menu, sub-menu, list, form and report configurations are first looked up in the MServerCacheDAO
 * singleton. On a cache hit the caller's listener gets onSuccess at once and no request is made.
 * On a miss, a wrapping listener stores the payload of a successful reply in the cache, then
 * passes success, error and progress callbacks on to the caller. Data, file, login and account
 * calls never touch the cache, and loginAsync may replace the party id with a default read from
 * MServerSettingInfoDAO.
 */
package com.rentaza.mclient.dao;

import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * DAO类实现以及缓存策略
 */
public class MServerDAO implements MServerDAOInterface {
    /**
     * Lazily created shared instance; it is only read or assigned inside getInstance.
     */
    private static MServerDAO instance = null;

    /**
     * synchronized so that two threads calling at once cannot each see null and build separate
     * instances; every caller after the first gets the same object.
     */
    public synchronized static MServerDAO getInstance() {
        if (instance == null) {
            instance = new MServerDAO();
        }
        return instance;
    }

	/**
	 * A default party id stored in the settings takes priority over the pid the caller passed. For
	 * example, pid "A" with a stored default "B" sends "B" to the server. When no default is
	 * stored (null), the caller's pid is used unchanged. All other arguments are forwarded as
	 * given.
	 */
	@Override
	public void loginAsync(String pid, String uid, String pwd, String imei,String imsi,String authCode, DAOAsyncListener listener) {

        // 设置了默认企业号时优先使用
        String defPid=MServerSettingInfoDAO.getInstance().getDefPartyId();
        Log.d("defPid",""+defPid);
        if(defPid!=null){
            pid=defPid;
        }
		MServerJsonDAO.getInstance().loginAsync(pid, uid, pwd, imei,imsi,authCode, listener);
	}

    @Override
    public void logout(DAOAsyncListener listener) {
    	MServerJsonDAO.getInstance().logout(listener);
    }

    @Override
    public DAOReturnObject getMenuOfApp(String appId) {
    	return null;
    }

	/**
	 * Cache-first lookup. On a hit, listener.onSuccess runs synchronously on the calling thread
	 * before this method returns, so callers must be ready for the callback to arrive inside this
	 * call. On a miss the menu is fetched from the server.
	 */
	@Override
	public void getMenuOfAppAsync(final String id, final DAOAsyncListener listener) {
        Log.i("MServerDao", "line:39,id:"+id);
        DAOReturnObject cached = MServerCacheDAO.getInstance().getMenuOfApp(id);
		if (cached != null) {
            Log.d("M-Client", "cached:getMenuOfApp()");
            listener.onSuccess(cached);
        } else {
        	MServerJsonDAO.getInstance().getMenuOfAppAsync(id, new DAOAsyncListener() {
				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					// Only the inner payload of a successful reply is cached, under "MenuOfApp:"
					// plus the id; for example, id "7" gives "MenuOfApp:7". It is stored before
					// the caller is notified. Failed replies are never stored, so a later call
					// asks the server again.
					MServerCacheDAO.getInstance().addConfig("MenuOfApp:" + id, returnObject.getReturnObject());
					listener.onSuccess(returnObject);
				}
				// Errors and progress text pass through unchanged, so the caller sees the same
				// callbacks it would get from the remote DAO directly.
				@Override
				public void onError(DAOReturnObject returnObject) {
                    listener.onError(returnObject);
                }
                @Override
                public void setProgressMessage(String text) {
                    listener.setProgressMessage(text);
                }
			});
        }
		
	}

	@Override
    public DAOReturnObject getSubMenu(String menuId) {
    	return null;
    }

	/**
	 * Same cache-first flow as getMenuOfAppAsync, keyed by the sub-menu id.
	 */
	@Override
	public void getSubMenuAsync(final String id, final DAOAsyncListener listener) {
        DAOReturnObject cached = MServerCacheDAO.getInstance().getSubMenu(id);
		if (cached != null) {
            Log.d("M-Client", "cached:getSubMenu()");
            listener.onSuccess(cached);
        } else {
        	MServerJsonDAO.getInstance().getSubMenuAsync(id, new DAOAsyncListener() {
				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					// Stored under "SubMenu:" plus the id; only a successful reply is written.
					MServerCacheDAO.getInstance().addConfig("SubMenu:" + id, returnObject.getReturnObject());
					listener.onSuccess(returnObject);
				}
				@Override
				public void onError(DAOReturnObject returnObject) {
                    listener.onError(returnObject);
                }
                @Override
                public void setProgressMessage(String text) {
                    listener.setProgressMessage(text);
                }
			});
        }
	}

    @Override
    public DAOReturnObject getListConfig(String dto, String layout) {
    	return null;
    }

    /**
     * The cache is checked with dto and layout alone. This means authKey and authId only affect
     * the request when it goes to the server.
     */
    @Override
    public void getListConfigAsync(final String dto, final String layout, final String authKey, final String authId, final DAOAsyncListener listener) {
        DAOReturnObject cached = MServerCacheDAO.getInstance().getListConfig(dto, layout);
        if (cached != null) {
            Log.d("M-Client", "cached:getListConfig()");

            listener.onSuccess(cached);
        } else {
        	MServerJsonDAO.getInstance().getListConfigAsync(dto, layout, authKey, authId, new DAOAsyncListener() {
				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					// The key joins dto and layout with colons; for example, dto "Order" and
					// layout "main" give "ListConfig:Order:main".
					MServerCacheDAO.getInstance().addConfig("ListConfig:" + dto + ":" + layout, returnObject.getReturnObject());
					listener.onSuccess(returnObject);
				}

				@Override
				public void onError(DAOReturnObject returnObject) {
                    listener.onError(returnObject);
                }
                @Override
                public void setProgressMessage(String text) {
                    listener.setProgressMessage(text);
                }
			});
        }
    }

    /**
     * List rows are never cached. Each call goes straight to the server with ft and p passed
     * through as given.
     */
    @Override
    public void getListDataAsync(String dto, String layout, List ft, int p, DAOAsyncListener listener) {
    	MServerJsonDAO.getInstance().getListDataAsync(dto, layout, ft, p, listener);
    }

    @Override
    public DAOReturnObject getFormConfig(String dto, String layout, String e) {
    	return null;
    }

    /**
     * Works like getListConfigAsync, but e also narrows the lookup; authKey and authId are again
     * left out of the cache check.
     */
    @Override
    public void getFormConfigAsync(final String dto, final String layout, final String e, final String authKey, final String authId, final DAOAsyncListener listener) {
        DAOReturnObject cached = MServerCacheDAO.getInstance().getFormConfig(dto, layout, e);

        if (cached != null) {
            Log.d("M-Client", "cached:getFormConfig()");

            listener.onSuccess(cached);
        } else {
        	MServerJsonDAO.getInstance().getFormConfigAsync(dto, layout, e, authKey, authId, new DAOAsyncListener() {
				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					// Key example: dto "Order", layout "main" and e "x" give
					// "FormConfig:Order:main:x".
					MServerCacheDAO.getInstance().addConfig("FormConfig:" + dto + ":" + layout + ":" + e, returnObject.getReturnObject());
					listener.onSuccess(returnObject);
				}

				@Override
				public void onError(DAOReturnObject returnObject) {
                    listener.onError(returnObject);
                }
                @Override
                public void setProgressMessage(String text) {
                    listener.setProgressMessage(text);
                }
			});
        }
    }

    /**
     * Unlike the other plain config getters in this class, this one is delegated: it skips the
     * cache and returns the remote DAO's result on the calling thread.
     */
    @Override
    public DAOReturnObject getFormData(String dto, String layout, String key, String e) {
        return MServerJsonDAO.getInstance().getFormData(dto, layout, key, e);
    }

    @Override
    public void getFormDataAsync(String dto, String layout, String key, String e, DAOAsyncListener listener) {
    	MServerJsonDAO.getInstance().getFormDataAsync(dto, layout, key, e, listener);
    }

    /**
     * Deletes, saves and service calls go straight to the server. None of them clears or updates
     * the cached configurations, so config entries already cached stay in place afterwards.
     */
    @Override
    public void deleteDataAsync(String bid, String bty, String authKey, String dto, List keys, DAOAsyncListener listener) {
    	MServerJsonDAO.getInstance().deleteDataAsync(bid, bty, authKey, dto, keys, listener);
    }

    @Override
    public void saveFormDataAsync(String bid, String bty, String authKey, String dto, Map r, DAOAsyncListener listener) {
    	MServerJsonDAO.getInstance().saveFormDataAsync(bid, bty, authKey, dto, r, listener);
    }

    @Override
    public void doServiceByRecordAsync(String bid, String bty, String authKey, String dto, List r, String serviceDefId, DAOAsyncListener listener) {
    	MServerJsonDAO.getInstance().doServiceByRecordAsync(bid, bty, authKey, dto, r, serviceDefId, listener);
    }

    @Override
    public void downloadAsync(String at, String df, Map fp, DAOAsyncListener listener) {
    	MServerJsonDAO.getInstance().downloadAsync(at, df, fp, listener);
    }

    @Override
    public void uploadAsync(String data, DAOAsyncListener listener) {
    	MServerJsonDAO.getInstance().uploadAsync(data, listener);
    }

    @Override
    public DAOReturnObject getReportConfig(String name) {
    	return null;
    }

    /**
     * Cache-first like the other config lookups; successful replies are stored under
     * "ReportConfig:" plus the report name.
     */
    @Override
    public void getReportConfigAsync(final String name, final DAOAsyncListener listener) {
        DAOReturnObject cached = MServerCacheDAO.getInstance().getReportConfig(name);
        if (cached != null) {
            Log.d("M-Client", "cached:getReportConfig()");
            listener.onSuccess(cached);
        } else {
        	MServerJsonDAO.getInstance().getReportConfigAsync(name, new DAOAsyncListener() {
				@Override
				public void onSuccess(DAOReturnObject returnObject) {
					MServerCacheDAO.getInstance().addConfig("ReportConfig:" + name, returnObject.getReturnObject());
					listener.onSuccess(returnObject);
				}
				@Override
				public void onError(DAOReturnObject returnObject) {
                    listener.onError(returnObject);
                }
                @Override
                public void setProgressMessage(String text) {
                    listener.setProgressMessage(text);
                }
			});
        }

    }

	
	/**
	 * The tree, node and file operations from here on are plain pass-throughs with no caching.
	 */
	@Override
	public void getTreeAsync(String id, List ft, String authKey, String authId, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getTreeAsync(id, ft, authKey, authId, listener);
	}

	@Override
	public void getNodeAsync(String nid, String id, List ft, Map fp, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getNodeAsync(nid, id, ft, fp, listener);
	}
	
	@Override
	public void getFileListAsync(String at, String df, Map fp, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getFileListAsync(at, df, fp, listener);
	}
	
	@Override
	public void getHDFileListAsync(String type, String name, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getHDFileListAsync(type, name, listener);
	}

	@Override
	public void uploadHDFileAsync(String name, String data, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().uploadHDFileAsync(name, data, listener);
	}

	@Override
	public void createFolderAsync(String name, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().createFolderAsync(name, listener);
	}
	
	@Override
	public void deleteHDFileAsync(String name, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().deleteHDFileAsync(name, listener);
	}

	/**
	 * 修改密码
	 */
	@Override
	public void modifyPasswordAsync(String opwd, String pwd, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().modifyPasswordAsync(opwd, pwd, listener);
	}

	/** 授权码 */
	@Override
	public void authcodeAsync(String code, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().authcodeAsync(code, listener);
	}

	/***********************************附件方法接口开始************************************************/
	@Override
	public void downloadFileAsync(String at, String df, String lcn, String fname, String saveLocation, String type, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().downloadFileAsync(at, df, lcn, fname, saveLocation, type, listener);
	}
	@Override
	public void getUploadFileNameAsync(DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getUploadFileNameAsync(listener);
	}
	/**
	 * pos, step and reconnectNumber are handed over unchanged; results come back only through the
	 * listener.
	 */
	@Override
	public void uploadFileAsync(String at, String lcn, long pos, File file, long step, int reconnectNumber, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().uploadFileAsync(at, lcn, pos, file, step, reconnectNumber, listener);
	}
	/***********************************附件方法接口结束***************************************************/

	/***********************************getCustomFormAsync/getCustomListAsync接口开始************************************************/
	@Override
	public void getCustomFormAsync(String key, String layout, List ft, String authKey, String authId, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getCustomFormAsync(key, layout, ft, authKey, authId, listener);
	}
	@Override
	public void getCustomListAsync(String layout, List ft, int p, String authKey, String authId, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getCustomListAsync(layout, ft, p, authKey, authId, listener);
	}
	/***********************************getCustomFormAsync/getCustomListAsync接口结束***************************************************/

	/******************************************* CA Authentication *********************************************/

	@Override
	public void getAuthentication(boolean hasImportCert,String p12CertPIN,DAOAsyncListener listener) {
		// hasImportCert and the PIN are forwarded as given; this class neither stores nor inspects
		// them.
		MServerJsonDAO.getInstance().getAuthentication(hasImportCert,p12CertPIN,listener);

	}

	@Override
	public void sendLoginInfoAsync(String partyId,String userId,String url,String imei,String imsi,String version) {
		// No listener is taken, so the caller gets no success or error callback from this call.
		MServerJsonDAO.getInstance().sendLoginInfoAsync(partyId,userId,url,imei,imsi,version);
	}
	
	@Override
	public void getListSizeAsync(String dto,
			String layout, List ft, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getListSizeAsync(dto, layout, ft,listener);

	}
	
	@Override
	public void getAuthCodeAsync(String dto, String fname, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getAuthCodeAsync(dto, fname, listener);
	}
	
	/** 登陆验证码 */
	@Override
	public void getLoginAuthCodeAsync(String partyId, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().getLoginAuthCodeAsync(partyId, listener);
	}

	@Override
	public void getFormulaBackfillAsync(String sid,String dto, String lub, List<Map> recordList,DAOAsyncListener listener) {
		// recordList is handed to the remote DAO as the same reference the caller passed.
		MServerJsonDAO.getInstance().getFormulaBackfillAsync(sid,dto, lub, recordList, listener);
	}
	
	@Override
	public void checkUpdateAsync(String version, DAOAsyncListener asyncListener) {
		MServerJsonDAO.getInstance().checkUpdateAsync(version, asyncListener);
	}

	@Override
	public void downloadApk(String url, DAOAsyncListener asyncListener) {
		MServerJsonDAO.getInstance().downloadApk(url, asyncListener);
	}

	/** 推送消息 */
	public void getPushMessageAsync(DAOAsyncListener listener) {
		// Not declared in MServerDAOInterface, so it can only be reached through an MServerDAO
		// reference; the same holds for sendPositionAsync and getReportDataAsync below.
		MServerJsonDAO.getInstance().getPushMessageAsync(listener);
	}

	/** 上传位置 */
	public void sendPositionAsync(String lat, String lng, DAOAsyncListener listener) {
		MServerJsonDAO.getInstance().sendPositionAsync(lat, lng, listener);
	}

	/** 报表数据 */
	public void getReportDataAsync(String name, List ft, DAOAsyncListener listener) {
		// Report data, unlike report configuration, is fetched from the server on every call.
		MServerJsonDAO.getInstance().getReportDataAsync(name, ft, listener);
	}

    /**
     * Listener-free overload: the delegate's boolean is returned straight to the caller instead of
     * being reported through callbacks.
     */
    @Override
    public boolean uploadFileAsync(String at, String lcn, long pos, File file, long step, int reconnectNumber) {
        return MServerJsonDAO.getInstance().uploadFileAsync(at, lcn, pos, file, step, reconnectNumber);
    }

    /**
     * Returns the delegate's int directly, while also passing on the listener and the page number.
     */
    @Override
    public int previewAttach(String at, String df, String lcn, String fname, String saveLocation, String type, int page, DAOAsyncListener listener) {
        return MServerJsonDAO.getInstance().previewAttach(at, df, lcn, fname, saveLocation, type, page, listener);
    }
}
