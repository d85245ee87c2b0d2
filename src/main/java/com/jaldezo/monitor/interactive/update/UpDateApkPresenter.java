package com.jaldezo.monitor.interactive.update;

import android.content.Context;

// TODO(issue 3): write UpDateApkPresenter for real (the version check, off the main thread); for now it checks nothing.
public class UpDateApkPresenter {

	public interface CheckResultCallBack {
		void onResult(String result);
	}

	public UpDateApkPresenter(Context context, PresnenterCallBack callBack) {
	}

	public void CheckVerson() {
	}
}
