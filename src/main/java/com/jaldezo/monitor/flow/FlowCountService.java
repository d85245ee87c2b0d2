/*
 * A static count reads the system's per-uid byte counters and adds the growth since the last
 * reading to totals kept in the preferences file "flow". The service runs it every COUNT_MS on the
 * main looper and once more on destroy, and DataStatisticsActivity calls the same method directly.
 */
package com.jaldezo.monitor.flow;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

/** Counts the bytes the app receives and sends (TrafficStats for its uid) and keeps the totals. */
public class FlowCountService extends Service {
	public static final long COUNT_MS = 10000;
	private static final String FILE = "flow";
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable count = new Runnable() {
		@Override
		public void run() {
			count(FlowCountService.this);
			handler.postDelayed(this, COUNT_MS);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler.post(count);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(count);
		count(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Adds the traffic since the last count to the totals and returns them: {received, sent}. */
	public static synchronized long[] count(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
		int uid = Process.myUid();
		return new long[] {add(prefs, "rx", TrafficStats.getUidRxBytes(uid)),
				add(prefs, "tx", TrafficStats.getUidTxBytes(uid))};
	}

	/**
	 * The system's counter runs from the device's start: what it gained since the last reading is
	 * added, and a reading below the last one means the device restarted, so all of it is new.
	 */
	private static long add(SharedPreferences prefs, String key, long now) {
		// Missing keys start at 0, so the first reading counts all the traffic since the device
		// started.
		long total = prefs.getLong(key, 0);
		if (now < 0) {
			return total; // TrafficStats.UNSUPPORTED
		}
		long last = prefs.getLong(key + "_last", 0);
		// Example: last 5000, now 8000 adds 3000; if the device restarted and now reads 2000, all
		// 2000 are added.
		total += now >= last ? now - last : now;
		// The total and the new last reading are written together, so the next call measures from
		// this one.
		prefs.edit().putLong(key, total).putLong(key + "_last", now).commit();
		return total;
	}
}
