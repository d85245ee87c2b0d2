/*
 * Builds a version request from the app name, "android" and the package versionCode. It sends the
 * request through ProtocolInteractive on a new thread and hands the raw reply to answer on the
 * main thread. answer turns the reply into the result code and shows the download dialog when a
 * newer build is offered. It then always calls the callback.
 */
package com.jaldezo.monitor.interactive.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldezo.avseye.R;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;

/**
 * Asks the version server, off the main thread, whether a newer build than this one exists; if so
 * it asks the user and opens the download address. Reports 1 (newer build offered), 0 (none) or -1
 * (no answer) to its PresnenterCallBack on the main thread.
 */
public class UpDateApkPresenter {

	public interface CheckResultCallBack {
		void onResult(String result);
	}

	private final Context context;
	private final PresnenterCallBack callBack;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public UpDateApkPresenter(Context context, PresnenterCallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	public void CheckVerson() {
		final BeanCollections.CheckVersionBean bean = new BeanCollections.CheckVersionBean();
		bean.appname = context.getString(R.string.App_Name);
		bean.appos = "android";
		try {
			// The versionCode is sent as buildtime; if the package info cannot be read, "0" is
			// sent.
			bean.buildtime = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			bean.buildtime = "0";
		}
		new Thread() {
			public void run() {
				// A one-slot array lets the callback hand its string back; it stays null if no
				// result is stored before checkVersion returns or throws.
				final String[] reply = new String[1];
				try {
					ProtocolInteractive.getInstance().checkVersion(bean, new CheckResultCallBack() {
						@Override
						public void onResult(String result) {
							reply[0] = result;
						}
					});
				} catch (Exception e) {
					// no answer
				}
				// Posted to the main thread because answer may show a dialog and calls the
				// callback.
				mHandler.post(new Runnable() {
					public void run() {
						answer(reply[0]);
					}
				});
			}
		}.start();
	}

	private void answer(String result) {
		int code = -1;
		try {
			JsonObject reply = new JsonParser().parse(result).getAsJsonObject();
			// Any re other than 1 gives 0, and a missing or unparsable reply leaves -1. If re is 1
			// but version or url is missing, the code stays 1 and no dialog opens.
			code = reply.get("re").getAsInt() == 1 ? 1 : 0;
			if (code == 1 && !(context instanceof Activity && ((Activity) context).isFinishing()))
				offer(reply.get("version").getAsString(), reply.get("url").getAsString());
		} catch (Exception e) {
			// no server or an answer without a build: nothing to offer
		}
		if (callBack != null)
			callBack.onAcivityResult(code);
	}

	private void offer(String version, final String url) {
		new AlertDialog.Builder(context).setTitle(R.string.App_Name)
				.setMessage(context.getString(R.string.kNewVersion, version))
				.setPositiveButton(R.string.kConfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// Needed because context need not be an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}).setNegativeButton(R.string.kCancel, null).show();
	}
}
