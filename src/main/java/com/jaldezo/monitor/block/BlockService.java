/*
 * Polls every CHECK_MS on the main looper whether the app's process is in the foreground. It
 * starts BlockActivity only on the tick where that changes from not-front to front while the lock
 * is on. START_STICKY has the system restart the service after it is killed, and onDestroy stops
 * the polling.
 */
package com.jaldezo.monitor.block;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jaldezo.monitor.MonitorApp;

/**
 * The app lock: while it is on, the lock screen shows each time the app comes to the front, that is
 * when it starts and when it comes back from the background.
 */
public class BlockService extends Service {
	public static final long CHECK_MS = 1000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The state from the previous tick; it starts false, so a first tick in the foreground counts
	 * as coming to the front.
	 */
	private boolean front;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			RunningAppProcessInfo info = MonitorApp.getRunningInfo(BlockService.this, getPackageName());
			boolean nowFront = info != null && info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			// Example: ticks reading back, front, front start the lock screen once, on the second
			// tick; it shows again only after a tick in the background.
			if (nowFront && !front && new BlockPreference(BlockService.this).isBlock()) {
				Intent intent = new Intent(BlockService.this, BlockActivity.class);
				// NEW_TASK is needed to start an activity from a service; SINGLE_TOP stops a
				// second copy when the lock screen is already on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// Updated even while the lock is off, so turning it on does not show the screen until
			// the app next comes to the front.
			front = nowFront;
			// Each run schedules the next one; removeCallbacks in onDestroy breaks the chain.
			handler.postDelayed(this, CHECK_MS);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler.post(check);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(check);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
