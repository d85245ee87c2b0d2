/*
 * Runs the cloud account screen, which has a login form panel and a logged-in panel; which one
 * shows depends on whether MonitorApp.loginInstance is set. Login and logout each make a
 * ProtocolInteractive call on a worker thread and show the wait dialog. Each then posts its result
 * back through uiHandler, where preferences, shared app state, push and the panels are updated.
 * EventBus events from registration, password recovery and password change arrive on the main
 * thread and can start a login or a logout. The EventBus registration made in onCreateView is
 * removed in onDestroyView.
 */
package com.jaldezo.monitor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.activity.FindPwdActivity;
import com.jaldezo.monitor.activity.ReQuestionActivity;
import com.jaldezo.monitor.activity.RegisterActivity;
import com.jaldezo.monitor.activity.UpdatePasswordActivity;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.push.PushManager;
import com.jaldezo.monitor.util.AppPreferences;
import com.jaldezo.monitor.util.DialogUtil;
import com.jaldezo.monitor.util.LogUtil;
import com.jaldezo.monitor.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The fragment is its own click listener, so one onClick handles every button and layout by view
 * id.
 */
public class FragmentCloud extends FragmentWithListener implements
		View.OnClickListener {
	/**
	 * Boxed flag loaded in onCreateView. It drives the checkbox image, is flipped by its click,
	 * and is written back to preferences after a successful login.
	 */
	private Boolean autoSave;
	EditText ce_ezviz_login_account;
	EditText ce_ezviz_login_pwd;
	private String savedName;
	private String savedPwd;
	ImageView iv_ezviz_login_auto;
	Button btn_ezviz_login_login;
	Button btn_native_login_login;
	Button bt_exit;

	LinearLayout ll_ezviz_login_reg;
	TextView tv_ezviz_login_forget;

	private RelativeLayout rl_login_first, rl_login_second;
	private LinearLayout password_updatepwd, password_requestion;

	private DialogUtil mPdWait;// 进度框
	/**
	 * Kept only to tell whether a login is still running; a second request while it is alive is
	 * ignored.
	 */
	private Thread loginThread = null;
	private Thread RegisterThread = null;

	/**
	 * Handler bound to the looper of the thread that builds the fragment; worker threads post
	 * results through it so views and dialogs are touched there.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Written by the login worker and read in the posted runnable. It starts at -1, which is
	 * turned into 0 before it indexes the result strings.
	 */
	private int loginResult = -1;

	private Thread exitThread = null;
	private View rootView;

	private Handler mHandler = new Handler();

	/**
	 * Exit outcome, shared between threads the same way; only 1 counts as a completed logout.
	 */
	private int exitResult = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_login, container, false);
		ce_ezviz_login_account = (EditText) rootView
				.findViewById(R.id.ce_ezviz_login_account);
		ce_ezviz_login_pwd = (EditText) rootView
				.findViewById(R.id.ce_ezviz_login_pwd);
		iv_ezviz_login_auto = (ImageView) rootView
				.findViewById(R.id.iv_ezviz_login_auto);
		btn_ezviz_login_login = (Button) rootView
				.findViewById(R.id.btn_ezviz_login_login);

		btn_native_login_login = (Button) rootView
				.findViewById(R.id.btn_native_login_login);


		ll_ezviz_login_reg = (LinearLayout) rootView
				.findViewById(R.id.ll_ezviz_login_reg);


		tv_ezviz_login_forget = (TextView) rootView
				.findViewById(R.id.tv_ezviz_login_forget);

		rl_login_first = (RelativeLayout) rootView
				.findViewById(R.id.rl_login_first);

		rl_login_second = (RelativeLayout) rootView
				.findViewById(R.id.rl_login_second);
		password_updatepwd = (LinearLayout) rootView
				.findViewById(R.id.password_updatepwd);
		password_requestion = (LinearLayout) rootView
				.findViewById(R.id.password_requestion);
		bt_exit = (Button) rootView.findViewById(R.id.bt_exit);
		iv_ezviz_login_auto.setOnClickListener(this);
		btn_ezviz_login_login.setOnClickListener(this);
		ll_ezviz_login_reg.setOnClickListener(this);
		btn_native_login_login.setOnClickListener(this);
		tv_ezviz_login_forget.setOnClickListener(this);
		password_updatepwd.setOnClickListener(this);
		password_requestion.setOnClickListener(this);
		bt_exit.setOnClickListener(this);

		// The checkbox state, and the stored user and password when it is on, are read from the
		// "Settings" preferences each time the view is built.
		autoSave = AppPreferences.getPreferences(getActivity(), "Settings")
				.getBooleanPreferences("autoSave", false);

		if (autoSave) {
			iv_ezviz_login_auto
					.setBackgroundResource(R.drawable.cloud_checkbox_sel);
			savedName = AppPreferences.getPreferences(getActivity(), "Settings")
					.getStringPreferences("user", "");
			savedPwd = AppPreferences.getPreferences(getActivity(), "Settings")
					.getStringPreferences("pwd", "");
			ce_ezviz_login_account.setText(savedName);
			ce_ezviz_login_pwd.setText(savedPwd);
		} else {
			iv_ezviz_login_auto
					.setBackgroundResource(R.drawable.cloud_checkbox);
		}
		mPdWait = new DialogUtil(getActivity());
		// Registered once per created view; onDestroyView unregisters, so a rebuilt view does not
		// leave a second registration.
		EventBus.getDefault().register(this);

		// A non-null loginInstance means a session exists, so the logged-in panel with password
		// and exit actions replaces the form.
		if (MonitorApp.loginInstance != null) {
			rl_login_first.setVisibility(View.GONE);
			rl_login_second.setVisibility(View.VISIBLE);
		} else {
			rl_login_first.setVisibility(View.VISIBLE);
			rl_login_second.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_ezviz_login_reg:
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_ezviz_login_auto:
			// The image is set from the old value before the flag flips: a true autoSave shows the
			// plain checkbox and becomes false. The new value is stored at once, whether or not a
			// login follows.
			if (autoSave) {
				iv_ezviz_login_auto
						.setBackgroundResource(R.drawable.cloud_checkbox);
			} else {
				iv_ezviz_login_auto
						.setBackgroundResource(R.drawable.cloud_checkbox_sel);
			}
			autoSave = !autoSave;
			AppPreferences.getPreferences(getActivity(), "Settings")
					.saveBooleanPreferences("autoSave", autoSave);
			break;
		case R.id.tv_ezviz_login_forget:	
			startActivity(new Intent(getActivity(),FindPwdActivity.class));
			break;
		case R.id.btn_ezviz_login_login:
			validInputTryLogin();
			break;
		case R.id.btn_native_login_login:
			// Assumes the host is MainActivity and hands native login to it entirely.
			MainActivity parentActivity = (MainActivity) getActivity();
			parentActivity.nativeLogin();
			break;
		case R.id.password_updatepwd:
			Intent in = new Intent();
			in.setClass(FragmentCloud.this.getActivity(),
					UpdatePasswordActivity.class);
			Bundle bundle = new Bundle();
			// Both password pages get the current, untrimmed form text under savedName and
			// savedPwd, not values from loginInstance.
			bundle.putString("savedName", ce_ezviz_login_account.getText()
					.toString());
			bundle.putString("savedPwd", ce_ezviz_login_pwd.getText()
					.toString());
			in.putExtras(bundle);
			startActivity(in);
			break;
		case R.id.password_requestion:
			Intent in1 = new Intent();
			in1.setClass(FragmentCloud.this.getActivity(),
					ReQuestionActivity.class);
			Bundle bundle1 = new Bundle();
			bundle1.putString("savedName", ce_ezviz_login_account.getText()
					.toString());
			bundle1.putString("savedPwd", ce_ezviz_login_pwd.getText()
					.toString());
			in1.putExtras(bundle1);
			startActivity(in1);
			break;
		case R.id.bt_exit:
			logout();
			break;
		default:
			break;
		}
	}

	private void logout() {
		// Starts a worker only when no exit is running. The wait dialog is shown after start and
		// dismissed in the posted result, and taps during a running exit do nothing.
		if (exitThread == null || (!exitThread.isAlive())) {
			LogUtil.v(MonitorApp.tag, "begin to updateQuestion");
			exitThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The account sent is whatever the account field holds now, not the account
					// stored in loginInstance.
					exitResult = ProtocolInteractive.getInstance().exit(
							ce_ezviz_login_account.getText().toString());
					uiHandler.post(new Runnable() {
						public void run() {
							mPdWait.dismiss();
							LogUtil.v(MonitorApp.tag, "exitResult=" + exitResult);
							// Maps -1 to 0, so any result other than 1 shows the failure toast.
							if (exitResult == -1)
								exitResult = 0;
							// On success the form panel comes back, and the session object and
							// device list are cleared. A LBSAddressSet(false) event is posted,
							// playback is closed and push is stopped.
							if (exitResult == 1) {
								rl_login_first.setVisibility(View.VISIBLE);
								rl_login_second.setVisibility(View.GONE);
								MonitorApp.loginInstance = null;
								EventBus.getDefault().post(new ProtocolInteractive.LBSAddressSet(false));
								MonitorApp.mBeanCollections.dlist = null;
								FragmentPreview.closePlayingDevice();
								PushManager.PushSTop(MonitorApp.context);
							} else {
								ToastUtil.showToast(getActivity(),
										getString(R.string.kFail));
							}
						}
					});
				}
			});
			exitThread.start();
			mPdWait.showDialog();
		}
	}

	/**
	 * Checks trimmed input in order. An empty account shows one toast; otherwise a password
	 * outside 6 to 12 characters shows another, so "abc" (3) is refused and "abcdef" (6) passes.
	 * Only then is login called with the trimmed values and the current autoSave.
	 */
	private void validInputTryLogin() {
		String account = ce_ezviz_login_account.getText().toString().trim();
		if (account == null || account.length() < 1) {
			Toast.makeText(getActivity(),
					getString(R.string.NewLoginInputUserName),
					Toast.LENGTH_SHORT).show();
		} else {
			String password = ce_ezviz_login_pwd.getText().toString().trim();
			if (password == null || password.length() < 6
					|| password.length() > 12) {
				Toast.makeText(getActivity(),
						getString(R.string.kSP7PasswordLengthLimit),
						Toast.LENGTH_SHORT).show();
			} else {
				login(account, password, autoSave);
			}
		}
	}

	/**
	 * After a registration, asks whether to log in, with a different message when a session
	 * already exists. Confirming fills the form, forces autoSave on and logs in. The remember flag
	 * passed is the event's own autoSave, not the forced field.
	 */
	public void onEventMainThread(final RegisterActivity.RegisterSucc result) {
		String loginMessage = null;
		if (MonitorApp.loginInstance == null) {
			loginMessage = getString(R.string.kRegisterSucc_LoginNow);
		} else {
			loginMessage = getString(R.string.kRegisterSucc_LoginNow_WithNewAccount);
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.App_Name))
				.setIcon(android.R.drawable.ic_lock_power_off)
				.setMessage(loginMessage)
				.setPositiveButton(getString(R.string.kConfirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The fields are filled before login because login rejects empty
								// field text, not empty arguments.
								ce_ezviz_login_account.setText(result.user);
								ce_ezviz_login_pwd.setText(result.pwd);
								iv_ezviz_login_auto
										.setBackgroundResource(R.drawable.cloud_checkbox_sel);
								autoSave = true;
								login(result.user, result.pwd, result.autoSave);
							}
						})
				.setNegativeButton(getString(R.string.kCancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Only res == 1 opens a dialog, which appends res.Password to the prompt text; other values
	 * are ignored.
	 */
	public void onEventMainThread(BeanCollections.EventBus res) {
		if (res.res == 1) {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.App_Name))
					.setIcon(android.R.drawable.ic_lock_power_off)
					.setMessage(
							getString(R.string.NewDialogPassword)
									+ res.Password)
					.setPositiveButton(getString(R.string.NewDialogYes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		}
	}

	public void onEventMainThread(Integer i) {
		// The value 101 follows a successful password change. Confirming logs out through the
		// normal exit path and empties the password field; any other Integer event does nothing.
		if (i == 101) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(MonitorApp.tag);
			dialog.setMessage(R.string.kpwdmodifysuccess);
			dialog.setPositiveButton(R.string.NewDialogYes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
							ce_ezviz_login_pwd.setText("");
						}
					});
			dialog.show();
		}
	}

	/**
	 * Closes any playing device, hides the keyboard, then rejects empty form fields with a dialog.
	 * The worker sends a LoginBean and the result is handled on the main thread. Handling always
	 * ends by dismissing the wait dialog and toasting the login_result string at the result's
	 * index.
	 */
	private void login(final String account, final String password,
			final boolean remPassword) {
		FragmentPreview.closePlayingDevice();
		// The answer may come after the user has left this page, when getActivity() is null.
		final MainActivity activity = (MainActivity) getActivity();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();

		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);// 隐藏键盘
		}
		String user = ce_ezviz_login_account.getText().toString();
		String pwd = ce_ezviz_login_pwd.getText().toString();
		// Checks the raw field text rather than the account and password arguments, which
		// validInputTryLogin has already trimmed.
		if (user == null || user.length() == 0 || pwd == null
				|| pwd.length() == 0) {
			invalidUserPwdWarning();
			return;
		}

		// As with logout, a request while a login thread is alive is dropped.
		if (loginThread == null || (!loginThread.isAlive())) {
			loginThread = new Thread() {
				public void run() {
					Date date = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd-HH:mm:ss");
					String currentTime = formatter.format(date);
					final BeanCollections.LoginBean bean = new BeanCollections.LoginBean();
					bean.plang = MonitorApp.getLanguage();
					bean.ua = account;
					bean.up = password;
					bean.token = MonitorApp.getPushToken();
					bean.ptype = MonitorApp.getPhoneType();
					// stoken is the account followed directly by the yyyy-MM-dd-HH:mm:ss text,
					// with no separator; for user "bob" it starts with "bob" and ends with the
					// seconds field.
					bean.stoken = bean.ua + currentTime;
					bean.ugps = "39.123001,116.000312";
					bean.flag = "1";
					loginResult = ProtocolInteractive.getInstance().login(bean, activity);
					// Result 4 causes one exit for this account and one retry with the same bean;
					// whatever the retry returns is final.
					if (loginResult == 4) {
						Log.v(MonitorApp.tag, "has login ,exit and relogin");
						ProtocolInteractive.getInstance().exit(account);
						loginResult = ProtocolInteractive.getInstance().login(
								bean, activity);
					}

					// The session is cleared before the result is handled and set back to the bean
					// only on success, so a failed attempt leaves no session.
					MonitorApp.loginInstance = null;
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							switch (loginResult) {
							case 1:
							// Codes 1 and 5 both count as success.
							case 5:

								AppPreferences appPreferences = AppPreferences
										.getPreferences(activity,
												"Settings");
								if (appPreferences != null) {
									appPreferences
											.saveStringPreferences(
													"user", account);
									// The password is kept only when remPassword is true. The
									// stored autoSave comes from the field, which on the
									// registration path can differ from remPassword.
									appPreferences
											.saveStringPreferences(
													"pwd",
													remPassword ? password : "");
									appPreferences.saveBooleanPreferences(
											"autoSave", autoSave);
								}
								MonitorApp.loginInstance = bean;
								// switchLiveShow runs only while the fragment is still attached;
								// preferences and push use the captured activity and the app
								// context instead.
								if (isAdded()) {
									activity.switchLiveShow();
								}
								PushManager.PushStart(MonitorApp.context);
								break;
							default:
								break;
							}
							mPdWait.dismiss();
							// Maps -1 to 0 before it becomes an array index; every other code must
							// fit within the length of login_result.
							if (loginResult == -1)
								loginResult = 0;
							String arriResult[] = activity.getResources()
									.getStringArray(R.array.login_result);
							String result = arriResult[loginResult];
							Toast toast = Toast.makeText(activity,
									result, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				}
			};
			loginThread.start();
			mPdWait.showDialog();
		}
	}

	/**
	 * Shown when a form field is empty at login; its confirm button only closes it.
	 */
	private void invalidUserPwdWarning() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.kPrompt))
				.setIcon(android.R.drawable.ic_lock_power_off)
				.setMessage(getString(R.string.kUserPwdIsNull))
				.setPositiveButton(getString(R.string.kConfirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

}
