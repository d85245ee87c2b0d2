/*
 * Application subclass that, on process start, publishes itself through a static field, starts two
 * background services when the native runtime reports support, installs a global crash handler,
 * caches the screen metrics and sets up the protocol and push layers. The static helpers read that
 * shared context to show centred toasts, read resource strings and build device values such as the
 * language code and the push token. They therefore only work after the constructor or onCreate has
 * run.
 */
package com.jaldezo.monitor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.block.BlockService;
import com.jaldezo.monitor.flow.FlowCountService;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.push.PushManager;

import glnk.rt.MyRuntime;

import java.util.List;
import java.util.Locale;

public class MonitorApp extends Application implements BaseApp  {
	public static MonitorApp context;
	public static String APPKEY = "YOUR_APP_KEY";
	public static String APPSECRET = "YOUR_APP_SECRET";
	public static int screenWidth;
	public static int screenHeight;
	public static float screenDensity;
	public static BeanCollections.LoginBean loginInstance;
	public static boolean loadingClose = false;
	private static int sdkVersion;
	public static String tag = "FreecamPro";
	
	
	public static void showMessage(String msg){
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * result indexes the string array resId, and -1 is mapped to entry 0. For example, a result of
	 * 2 shows the third string, while other values outside the array bounds throw.
	 */
	public static void showMessage(int resId, int result){
		// a result of -1 is shown with the first message of the array
		if(result == -1)
			result = 0;
		String msg = context.getResources().getStringArray(resId)[result];
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public MonitorApp(){
		context = this;
	}


	public static MonitorApp getContext(){
		return context;
	}
	
	/**
	 * 0 marks the cache as unset, so the SDK string is parsed once and the cached number is reused
	 * after that.
	 */
	public static int getSDKVersion(){
		if(sdkVersion == 0){
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		}
		return sdkVersion;
	}

	public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		return am.getRunningAppProcesses();
	}

	@Override
	public void onCreate() {
		// Set again here so that static helpers such as showMessage see this instance before any
		// of the setup steps below run.
		context = this;

		initGlnk();

		Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler.get(this));

		initScreenSize();

		ProtocolInteractive.init(this);

		PushManager.initPushSDK(this);

		// The superclass call comes last, after all of the app's own setup.
		super.onCreate();
	}

	public boolean isZh(){
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	/**
	 * Both services start only when MyRuntime reports support; otherwise a toast is shown and
	 * neither service is started.
	 */
	private void initGlnk(){
		if(!MyRuntime.supported()){
			Toast.makeText(this, R.string.kNetDvrErrorNoSupport, Toast.LENGTH_SHORT).show();
		}else {
			startService(new Intent(this,BlockService.class));
			startService(new Intent(this,FlowCountService.class));
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	private void initScreenSize() {
		DisplayMetrics curMetrics = getApplicationContext().getResources()
				.getDisplayMetrics();
		screenWidth = curMetrics.widthPixels;
		screenHeight = curMetrics.heightPixels;
		screenDensity = curMetrics.density;
	}

	/**
	 * Returns the first process whose name, with everything from the first colon removed, equals
	 * packageName, or null if none match. For example, "com.a.b:push" is compared as "com.a.b".
	 */
	public static ActivityManager.RunningAppProcessInfo getRunningInfo(Context context, String packageName) {
		ActivityManager.RunningAppProcessInfo info = null;

		List<ActivityManager.RunningAppProcessInfo> runList = getRunningAppProcesses(context);
		for (ActivityManager.RunningAppProcessInfo run: runList) {
			// strip the ":subprocess" suffix to compare package names
			String pname = new String(run.processName);
			pname = pname.replaceAll(":.*$", "");
			if (pname.equals(packageName)) {
				info = run;
				break;
			}
		}

		return info;
	}

	public static String getIMEI(){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * isZh accepts any language code ending in "zh", which gives "1"; every other language gives
	 * "2".
	 */
	public static String getLanguage(){
		if (context.isZh()){
			return "1";
		}
		return "2";
	}

	public static String getPhoneType(){
		return "3";
	}

	/**
	 * The token is the push_id_prefix string, then a slash, then the IMEI from getIMEI.
	 */
	public static String getPushToken(){
            return context.getResources().getString(R.string.push_id_prefix)+"/"+getIMEI();
	}

	/**
	 * The path is the external storage root, then a folder named by getAppName, then /media.
	 */
	public String getMediaPath(){
		return  Environment.getExternalStorageDirectory().getPath()+"/"+getAppName()+"/media";
	}

    @Override
    public String getUserURl() {
        return  context.getResources().getString(R.string.user_url);
    }

	@Override
	public String getAppName(){
		return  context.getResources().getString(R.string.App_Name);
	}
}
