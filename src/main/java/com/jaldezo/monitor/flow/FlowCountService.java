package com.jaldezo.monitor.flow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(issue 9): write FlowCountService for real (counting traffic); for now it does nothing.
public class FlowCountService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
