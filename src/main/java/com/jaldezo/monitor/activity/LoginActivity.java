/*
 * Presents the account login screen and runs the network login on a worker thread, then applies
 * the result back on the UI thread. validInputTryLogin checks the typed account and password, and
 * login starts a single background thread that builds a BeanCollections.LoginBean and calls
 * ProtocolInteractive. The thread reports back through mHandler, which saves the credentials, sets
 * MonitorApp.loginInstance and opens MainActivity on success. Every outcome is shown as a toast
 * taken from R.array.login_result. Other buttons open registration, password recovery, or
 * MainActivity at position 0 without logging in.
 */
package com.jaldezo.monitor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.util.AppPreferences;
import com.jaldezo.monitor.util.ClassPathResource;
import com.jaldezo.monitor.util.DialogUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	Context mContext;
	private boolean isShowMenu = false;
	private View view_more;
	private ImageView img_more_up;
	private View menu_more;
	private CheckBox remember_pwd;
	private EditText user_name, user_pwd;
	public String tag = "FreeCamPro";
	/**
	 * Holds the most recent login worker. login() starts a new one only when this is null or has
	 * finished, so taps made while a request is still pending are ignored.
	 */
	private Thread loginThread = null;
	private Thread RegisterThread = null;
	/**
	 * Created together with the activity on the main thread, so runnables posted from the login
	 * worker run on the UI thread, where views, toasts and activity calls are allowed.
	 */
	private Handler mHandler = new Handler();
	private Button btn_login_regist, btn_login, btn_find_psw,btn_global_show;
	private DialogUtil mPdWait;
	public static final int MENU_PWD_BACK = 1;
	public static final int MENU_HELP = 2;
	public static final int MENU_EXIT = 3;

	/**
	 * Written by the worker thread and read by the runnable it posts. The value -1 means no result
	 * and is mapped to index 0 of R.array.login_result before it is displayed.
	 */
	private int loginResult = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		mPdWait = new DialogUtil(this);
		mContext = this;
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregister in onPause, so EventBus events reach this activity only while it
		// is in the foreground.
		EventBus.getDefault().register(this);
	};

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	private void initView() {
		user_name = (EditText) findViewById(R.id.user_txt);
		user_pwd = (EditText) findViewById(R.id.pwd_txt);
		// Prefills both fields from JVM system properties, which default to empty text when they
		// are unset.
		user_name.setText(System.getProperty("avseye.account", ""));
		user_pwd.setText(System.getProperty("avseye.password", ""));
		

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_find_psw = (Button) findViewById(R.id.btn_find_psw);
		btn_find_psw.setOnClickListener(this);
		btn_login_regist = (Button) findViewById(R.id.btn_login_regist);
		btn_login_regist.setOnClickListener(this);
		
		btn_global_show = (Button) findViewById(R.id.btn_global_show);
		btn_global_show.setOnClickListener(this);
		
		view_more = findViewById(R.id.view_more);

		user_name = (EditText) findViewById(R.id.user_txt);
		user_pwd = (EditText) findViewById(R.id.pwd_txt);
		remember_pwd = (CheckBox) findViewById(R.id.remember_pwd);
		user_name.setText(System.getProperty("avseye.account", ""));
		user_pwd.setText(System.getProperty("avseye.password", ""));

		view_more = findViewById(R.id.view_more);
		// The remembered password is restored only if the checkbox is already checked when the
		// layout is inflated. The saved values come from the same "Settings" preferences that a
		// successful login writes.
		if (remember_pwd.isChecked()) {
			String user = AppPreferences.getPreferences(this, "Settings")
					.getStringPreferences("user", "");
			String pwd = AppPreferences.getPreferences(this, "Settings")
					.getStringPreferences("pwd", "");
			// The stored account must end with the name currently in the field; when it does, the
			// saved password, which may be empty, replaces the field's text.
			if ((user).endsWith(user_name.getText().toString())) {
				user_pwd.setText(pwd);
			}
		}
		
		view_more.setOnClickListener(this); 
	}
	

	@Override
	public void onClick(View v) { 
		switch (v.getId()) {
		case R.id.btn_login:
			validInputTryLogin();
			break;
		case R.id.btn_login_regist:
			Intent i = new Intent(this, RegisterActivity.class);
			startActivity(i);
			break;
		case R.id.btn_find_psw:
			startActivity(new Intent(this, FindPwdActivity.class));
			break;
		case R.id.btn_global_show:
			Intent i2 = new Intent(mContext, MainActivity.class);
			i2.putExtra("pos", 0);
			startActivity(i2);
			break;
		default:
			break;
		}

	}

	/**
	 * Checks in a fixed order (nonempty account, then mobile-number or email format, then password
	 * length), showing one toast for the first failure and calling login only when all checks
	 * pass.
	 */
	private void validInputTryLogin() {
		String user = user_name.getText().toString().trim();
		if(user!=null && user.length()>=1){
			if(ClassPathResource.isMobileNO(user)||ClassPathResource.isEmail(user)){
				String password = user_pwd.getText().toString().trim();
				// The length is counted after trim, so it must be 6 to 12 characters: "abc12" (5)
				// is rejected, while "abc123" (6) and " abc123 " (trimmed to 6) are accepted.
				if(password !=null && (password.length() >= 6 && password.length()<=12)){
					login(user, password, remember_pwd.isChecked());
				}else{
					Toast.makeText(getApplicationContext(), "请输入有效密码！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "账号格式错误！", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getApplicationContext(), "请输入手机号码或邮箱！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hides the soft keyboard, then starts the login worker unless one is already running. The
	 * bean uses the trimmed arguments, while the emptiness check reads the raw field text again.
	 */
	private void login(String username, String pwd, boolean isRember) {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		String user = user_name.getText().toString();
		String password = user_pwd.getText().toString();
		final boolean rememberPwd = isRember;

		if ((user != null && user.length() != 0)
				&& (password != null && password.length() != 0)) {

			if (loginThread == null || loginThread.isAlive() == false) {
				loginThread = new Thread() {

					public void run() {

						// The timestamp uses the pattern yyyy-MM-dd-HH:mm:ss and is appended to
						// the account name to form stoken.
						Date date = new Date();

						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd-HH:mm:ss");
						String currentTime = formatter.format(date);
						final BeanCollections.LoginBean bean = new BeanCollections.LoginBean();
						bean.plang = (MonitorApp.getLanguage());
						bean.ua = username;
						bean.up = pwd;
						bean.token = bean.ua + MonitorApp.getIMEI();
						bean.ptype = MonitorApp.getPhoneType();
						bean.stoken = bean.ua + currentTime;
						bean.ugps = "39.123001,116.000312";
						bean.flag = ("1");

						loginResult = ProtocolInteractive.getInstance().login(
								bean, getApplicationContext());
						// Result 4 triggers an exit call for this account followed by exactly one
						// more login attempt; whatever that second call returns is used as the
						// final result.
						if (loginResult == 4) {
							Log.v(tag, "has login ,exit and relogin");
							ProtocolInteractive.getInstance().exit(username);
							loginResult = ProtocolInteractive.getInstance()
									.login(bean, getApplicationContext());
						}
						// Cleared before the result is handled, and set again only in the success
						// branch, so a failed attempt leaves no login bean behind.
						MonitorApp.loginInstance = null;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								switch (loginResult) {
								// Results 1 and 5 both count as success: the account is saved, the
								// isFirst flag is turned off, and MainActivity opens at position
								// 1.
								case 1:
								case 5:
									AppPreferences
											.getPreferences(
													LoginActivity.this,
													"Settings")
											.saveStringPreferences(
													"user", username);
									AppPreferences
											.getPreferences(
													LoginActivity.this,
													"Settings")
											.saveStringPreferences(
													"pwd",
													rememberPwd ? pwd : "");
									boolean isFirstLogin = AppPreferences
											.getPreferences(
													LoginActivity.this,
													"Settings")
											.getBooleanPreferences("isFirst",
													true);
									if (isFirstLogin) {
										AppPreferences
												.getPreferences(
														LoginActivity.this,
														"Settings")
												.saveBooleanPreferences(
														"isFirst", false);
									}
									MonitorApp.loginInstance = bean;
									finish();
									Intent intent2 = new Intent(mContext,
											MainActivity.class);
									intent2.putExtra("pos", 1);
									startActivity(intent2);
								}
								mPdWait.dismiss();
								// Index 0 stands in for "no result", so every other value returned
								// by login must be a valid index into R.array.login_result, or the
								// array lookup throws.
								if (loginResult == -1) {
									loginResult = 0;
								}
								String result = getResources().getStringArray(
										R.array.login_result)[loginResult];
								Toast toast = Toast.makeText(LoginActivity.this,
										result, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}

				};
				loginThread.start();
				// The wait dialog appears after the thread starts and is dismissed in the posted
				// runnable for every outcome, including success.
				mPdWait.showDialog();
			}
		} else {
			invalidUserPwdWarning();
		}
	}

	/**
	 * Shows a dialog with a single confirm button that does nothing except close the dialog.
	 */
	private void invalidUserPwdWarning() {
		new AlertDialog.Builder(this).setTitle("提示")
				.setIcon(android.R.drawable.ic_lock_power_off)
				.setMessage("用户名密码不能为空")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}

	/**
	 * Gives EventBus a subscriber method for the registration in onResume; Integer events are
	 * received and ignored.
	 */
	public void onEventMainThread(Integer integer) {
	}

}
