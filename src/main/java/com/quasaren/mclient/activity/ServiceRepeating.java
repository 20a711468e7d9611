package com.quasaren.mclient.activity;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 按启动时给出的间隔(intent的"interval")反复做一件事的服务：启动后马上做一次，之后每隔一个间隔再做；
 * 间隔为0时停止服务。再次启动时按新的间隔重新开始。
 */
public abstract class ServiceRepeating extends Service {

	private Handler handler = new Handler(Looper.getMainLooper());
	private long interval;

	private Runnable repeat = new Runnable() {
		public void run() {
			runOnce();
			handler.postDelayed(this, interval);
		}
	};

	/**
	 * 每个间隔做的事
	 */
	protected abstract void runOnce();

	/**
	 * intent 中的"interval"值换算成毫秒，不大于0时表示关闭
	 */
	protected abstract long getIntervalMillis(int interval);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(repeat);
		interval = getIntervalMillis(intent == null ? 0 : intent.getIntExtra("interval", 0));
		if (interval <= 0) {
			stopSelf();
			return START_NOT_STICKY;
		}
		handler.post(repeat);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(repeat);
		super.onDestroy();
	}
}
