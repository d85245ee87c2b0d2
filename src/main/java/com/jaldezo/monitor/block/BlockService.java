package com.jaldezo.monitor.block;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(issue 9): write BlockService for real (the app lock); for now it does nothing.
public class BlockService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
