package com.quasaren.mclient.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.rentaza.mclient.dao.DAOAsyncListener;
import com.rentaza.mclient.dao.DAOReturnObject;
import com.rentaza.mclient.dao.MServerDAO;

/**
 * 按设置的间隔（毫秒）把当前位置发送到服务器
 */
public class ServiceGps extends Service {

	private static final String TAG = "ServiceGps";

	private Handler handler = new Handler(Looper.getMainLooper());
	private int interval;

	private Runnable sendPosition = new Runnable() {
		public void run() {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				MServerDAO.getInstance().sendPositionAsync(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
						new DAOAsyncListener() {
							@Override
							public void onError(DAOReturnObject returnObject) {
								Log.e(TAG, "发送位置失败:" + returnObject.getReturnMessage());
							}
						});
			}
			handler.postDelayed(this, interval);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(sendPosition);
		interval = intent == null ? 0 : intent.getIntExtra("interval", 0);
		if (interval <= 0) {
			stopSelf();
			return START_NOT_STICKY;
		}
		handler.post(sendPosition);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(sendPosition);
		super.onDestroy();
	}
}
