/*
 * Drives the cloud page of MainActivity through its account and password fields and its buttons.
 * It checks the toasts, MonitorApp.loginInstance, the "Settings" preferences, the device list in
 * BaseApp.mBeanCollections and the page shown in R.id.content. Server answers arrive
 * asynchronously and are awaited with Cloud.await. tearDown logs out through the activity after
 * each test.
 */
package com.jaldezo.monitor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.BaseApp;
import com.jaldezo.monitor.Cloud;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The cloud page's login, auto-save, logout, and the automatic login at start. */
@RunWith(RobolectricTestRunner.class)
public class FragmentCloudTest {
	/**
	 * The preferences the tests read and write under the keys "user", "pwd" and "autoSave".
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
	private MainActivity activity;

	@After
	public void tearDown() {
		Cloud.logOut(activity);
	}

	/**
	 * Looks the view up in whichever fragment currently fills R.id.content, so after a page change
	 * it reaches the new page's views.
	 */
	private View view(int id) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(id);
	}

	private void login(String user, String pwd) {
		((EditText) view(R.id.ce_ezviz_login_account)).setText(user);
		((EditText) view(R.id.ce_ezviz_login_pwd)).setText(pwd);
		view(R.id.btn_ezviz_login_login).performClick();
	}

	@Test
	public void loginChecksTheInputAndTheServerAnswerThenLogsOut() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] results = activity.getResources().getStringArray(R.array.login_result);
		// An empty account and then a five-character password are both refused locally, so those
		// toasts are checked without waiting.
		login("", "123456");
		assertEquals(activity.getString(R.string.NewLoginInputUserName), ShadowToast.getTextOfLatestToast());
		login("13800000000", "12345");
		assertEquals(activity.getString(R.string.kSP7PasswordLengthLimit), ShadowToast.getTextOfLatestToast());
		// A wrong password reaches the server, which answers with results[2], and no login is
		// kept.
		login("13800000000", "1234567");
		Cloud.await(() -> results[2].equals(ShadowToast.getTextOfLatestToast()));
		assertNull(MonitorApp.loginInstance);

		// Turns auto-save on, which is why the password is stored after the next login.
		view(R.id.iv_ezviz_login_auto).performClick();
		assertTrue(settings.getBoolean("autoSave", false));
		login("13800000000", "123456");
		Cloud.await(() -> MonitorApp.loginInstance != null);
		assertEquals(results[1], ShadowToast.getTextOfLatestToast());
		assertEquals("123456", settings.getString("pwd", ""));
		assertEquals("AVS0000001", BaseApp.mBeanCollections.dlist.get(0).devno);
		assertEquals("Garage", BaseApp.mBeanCollections.dlist.get(1).devname);
		// A successful login replaces the cloud page with FragmentPreview.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FragmentPreview);

		// Kept so that the test can ask the server afterwards whether this session is still
		// online.
		String session = MonitorApp.loginInstance.stoken;
		// Back on the cloud page, the logged-in layout rl_login_second shows instead of the login
		// form.
		activity.selectItem(6, "");
		activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals(View.VISIBLE, view(R.id.rl_login_second).getVisibility());
		view(R.id.bt_exit).performClick();
		Cloud.await(() -> view(R.id.rl_login_first).getVisibility() == View.VISIBLE);
		assertNull(MonitorApp.loginInstance);
		// 0 means the server no longer counts the session as online after bt_exit.
		assertEquals(0, ProtocolInteractive.getInstance().isUserOnline("13800000000", session));
		view(R.id.iv_ezviz_login_auto).performClick();
		// The second click turns auto-save off again.
		assertFalse(settings.getBoolean("autoSave", true));
	}

	/** The trimmed account is sent, the page may be left before the answer, and no unsaved password is kept. */
	@Test
	public void aLoginLeftMidwayIsKeptWithoutThePasswordWhenAutoSaveIsOff() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		login(" 13800000000 ", "123456");
		// Position 7 is chosen before the login answer arrives; the login still completes and the
		// user ends up on FragmentSet.
		activity.selectItem(7, "");
		activity.getSupportFragmentManager().executePendingTransactions();
		Cloud.await(() -> MonitorApp.loginInstance != null);
		assertEquals("13800000000", settings.getString("user", ""));
		// The "none" default makes a stored empty string distinguishable from a missing key.
		assertEquals("", settings.getString("pwd", "none"));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FragmentSet);
	}

	@Test
	public void savedUserLogsInAtStartAndEndsItsOtherSessionFirst() throws Exception {
		String user = Cloud.newAccount();
		// A session logged in from another device under the same account; the app must end it when
		// it signs in again.
		BeanCollections.LoginBean elsewhere = new BeanCollections.LoginBean();
		elsewhere.ua = user;
		elsewhere.up = "123456";
		elsewhere.token = "avseye/another-phone";
		elsewhere.stoken = "elsewhere";
		assertEquals(1, ProtocolInteractive.getInstance().login(elsewhere, RuntimeEnvironment.getApplication()));
		// commit writes synchronously, so the saved user, password and auto-save flag are in place
		// before MainActivity starts.
		settings.edit().putString("user", user).putString("pwd", "123456").putBoolean("autoSave", true).commit();

		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Cloud.await(() -> MonitorApp.loginInstance != null);
		assertEquals(user, MonitorApp.loginInstance.ua);
		assertEquals(0, ProtocolInteractive.getInstance().isUserOnline(user, "elsewhere"));
		assertNotNull(BaseApp.mBeanCollections.dlist);
	}
}
