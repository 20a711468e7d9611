package com.quasaren.mclient.activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

/**
 * 按设置的间隔（毫秒）把当前位置发送到服务器
 */
public class ServiceGps extends ServiceRepeating {

	private static final String TAG = "ServiceGps";

	@Override
	protected long getIntervalMillis(int interval) {
		return interval;
	}

	/**
	 * 最近一次定位：先取GPS，没有时取网络定位，都没有时为null
	 */
	static Location getLastKnownLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	@Override
	protected void runOnce() {
		Location location = getLastKnownLocation(this);
		if (location != null) {
			MServerDAO.getInstance().sendPositionAsync(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
					new DAOAsyncListener() {
						@Override
						public void onError(DAOReturnObject returnObject) {
							Log.e(TAG, "发送位置失败:" + returnObject.getReturnMessage());
						}
					});
		}
	}
}
