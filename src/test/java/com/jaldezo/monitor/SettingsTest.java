/*
 * Exercises the settings page and the screens its rows open, the app lock and the traffic counter.
 * clickSettingsRow opens the page, discards the activity starts so far, then clicks a row, so
 * lastStarted returns just that row's intent. Services the app asked for are found in the
 * application's started-service queue and created by hand. Traffic replaces the platform's per-uid
 * byte counters with static fields the test sets. The lock tests share BlockPreference state
 * between the edit screens within a test.
 */
package com.jaldezo.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaldezo.avseye.R;
import com.jaldezo.monitor.activity.AboutActivity;
import com.jaldezo.monitor.activity.DataStatisticsActivity;
import com.jaldezo.monitor.activity.HelpActivity;
import com.jaldezo.monitor.activity.PasswordConfigActivity;
import com.jaldezo.monitor.activity.PasswordEditActivity;
import com.jaldezo.monitor.activity.WifiConfigActivity;
import com.jaldezo.monitor.block.BlockActivity;
import com.jaldezo.monitor.block.BlockPreference;
import com.jaldezo.monitor.block.BlockService;
import com.jaldezo.monitor.flow.FlowCountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;

/** The settings page's screens, the app lock and the traffic count. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.Traffic.class)
public class SettingsTest {
	/**
	 * Service starts and lock-screen starts are read from this application's shadow, not from any
	 * one activity.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The app's own traffic counters, which the host has none of. */
	@Implements(TrafficStats.class)
	public static class Traffic extends ShadowTrafficStats {
		static long rx, tx;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return rx;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return tx;
		}
	}

	/**
	 * Drains the activity's queue of started intents and returns the last, or null if none. The
	 * queue is then empty, so a later call sees only new starts.
	 */
	private static Intent lastStarted(Activity activity) {
		Intent last = null, next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			last = next;
		}
		return last;
	}

	private static <T extends Activity> T start(Intent intent, Class<T> type) {
		// Fails if the intent targets another class before building the activity from it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the settings page (menu entry 7) of the app and clicks one of its rows. */
	private MainActivity clickSettingsRow(int row) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.selectItem(7, "");
		// Runs the page switch and anything it posts; the intents started along the way are then
		// drained so the row click's intent is the last one.
		shadowOf(Looper.getMainLooper()).idle();
		lastStarted(main);
		main.findViewById(row).performClick();
		return main;
	}

	private <T extends Activity> T open(int row, Class<T> type) {
		return start(lastStarted(clickSettingsRow(row)), type);
	}

	/** Creates the service the app started. */
	private void service(Class<? extends Service> type) {
		Intent intent;
		do {
			// Skips started-service intents until one names the wanted class. The service is then
			// created and sent one start command with flags 0 and start id 1, and work it posts
			// runs on the idle.
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types the texts into the fields (id, text, id, text...), presses the button, returns the message shown. */
	private static String press(Activity activity, View button, Object... fields) {
		// Clearing the toasts first means a null return shows the click raised no message at all.
		ShadowToast.reset();
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		button.performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String press(Activity activity, int button, Object... fields) {
		return press(activity, activity.findViewById(button), fields);
	}

	private static String save(PasswordEditActivity edit, Object... fields) {
		// The save action is the action bar's right button.
		return press(edit, edit.getActionBar().getCustomView().findViewById(R.id.action_right_bto), fields);
	}

	private PasswordEditActivity edit(int mode) {
		return Robolectric.buildActivity(PasswordEditActivity.class,
				new Intent(app, PasswordEditActivity.class).putExtra("mode", mode)).setup().get();
	}

	private void appInFront(boolean front) {
		// Fakes a process list holding only this app, at foreground or cached importance.
		// Advancing the main looper by CHECK_MS then lets BlockService's periodic check run once
		// and see it.
		RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 0, null);
		info.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlockService.CHECK_MS));
	}

	@Test
	public void passwordTurnedOnLocksTheAppAtStartAndOnReturn() {
		PasswordConfigActivity config = open(R.id.password_config_layout, PasswordConfigActivity.class);
		config.findViewById(R.id.password_switch).performClick();
		PasswordEditActivity edit = start(lastStarted(config), PasswordEditActivity.class);
		// Matching passwords save without a message, close the editor and switch the lock on.
		assertNull(save(edit, R.id.password_edittext, "1234", R.id.confirm_password_edittext, "1234"));
		assertTrue(edit.isFinishing());
		assertTrue(new BlockPreference(app).isBlock());

		// Once the lock is on, creating BlockService starts the lock screen; the right password
		// closes it.
		service(BlockService.class);
		BlockActivity lock = start(shadowOf(app).getNextStartedActivity(), BlockActivity.class);
		press(lock, R.id.block_ok_button, R.id.block_password_edittext, "1234");
		assertTrue(lock.isFinishing());

		appInFront(true);
		// Staying in front starts no lock screen, while going to the background and coming back
		// does, so the lock fires on the return.
		assertNull(shadowOf(app).getNextStartedActivity());
		appInFront(false);
		appInFront(true);
		start(shadowOf(app).getNextStartedActivity(), BlockActivity.class);
	}

	@Test
	public void passwordRulesAndTheLockRefuseWrongPasswords() {
		String empty = app.getString(R.string.kErrorApplicationPasswordNull);
		String tooLong = app.getString(R.string.kApplicationPasswordPlaceHolder);
		String notMatching = app.getString(R.string.kErrorApplicationPasswordNotMatch);
		String wrong = app.getString(R.string.kErrorApplicationPasswordWrong);
		PasswordEditActivity on = edit(PasswordEditActivity.MODE_ENABLE);
		// Empty is refused; eleven digits are refused with the placeholder text, while ten are
		// accepted, so ten is the longest allowed.
		assertEquals(empty, save(on, R.id.password_edittext, "", R.id.confirm_password_edittext, ""));
		assertEquals(tooLong, save(on, R.id.password_edittext, "12345678901", R.id.confirm_password_edittext, "12345678901"));
		assertEquals(notMatching, save(on, R.id.password_edittext, "1234", R.id.confirm_password_edittext, "4321"));
		assertNull(save(on, R.id.password_edittext, "1234567890", R.id.confirm_password_edittext, "1234567890"));

		PasswordEditActivity change = edit(PasswordEditActivity.MODE_EDIT);
		// Changing needs the current password: "0000" is refused, "1234567890" from the step above
		// is accepted and the password becomes "5678".
		assertEquals(wrong, save(change, R.id.old_password_edittext, "0000", R.id.new_password_edittext, "5678",
				R.id.confirm_password_edittext, "5678"));
		assertNull(save(change, R.id.old_password_edittext, "1234567890", R.id.new_password_edittext, "5678",
				R.id.confirm_password_edittext, "5678"));

		BlockActivity lock = Robolectric.buildActivity(BlockActivity.class).setup().get();
		// The lock now refuses the replaced password, and Back does not dismiss it.
		assertEquals(wrong, press(lock, R.id.block_ok_button, R.id.block_password_edittext, "1234567890"));
		lock.onBackPressed();
		assertFalse(lock.isFinishing());

		PasswordEditActivity off = edit(PasswordEditActivity.MODE_DISABLE);
		// Turning the lock off needs the current password; a wrong one keeps it on.
		assertEquals(wrong, save(off, R.id.password_edittext, "1234567890"));
		assertTrue(new BlockPreference(app).isBlock());
		assertNull(save(off, R.id.password_edittext, "5678"));
		assertFalse(new BlockPreference(app).isBlock());
	}

	@Test
	@Config(qualifiers = "w480dp")
	public void dataUsageShowsWhatTheServiceCounted() {
		Traffic.rx = 1000;
		Traffic.tx = 200;
		service(FlowCountService.class);
		Traffic.rx = 3000;
		Traffic.tx = 500;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FlowCountService.COUNT_MS));
		// From these steps the expected totals show the counter's whole reading is kept (3000, not
		// 3000 − 1000). A reading lower than the last one is added as a fresh count, giving 3000 +
		// 100 = 3100 received.
		Traffic.rx = 100; // the device restarted
		Traffic.tx = TrafficStats.UNSUPPORTED; // a counter the device lacks keeps its total
		DataStatisticsActivity stats = open(R.id.data_statistics_layout, DataStatisticsActivity.class);
		assertEquals(Formatter.formatFileSize(stats, 3100), text(stats, R.id.flow_received_text));
		// Sent stays at 500 because an UNSUPPORTED reading changes nothing; the total is 3100 +
		// 500 = 3600.
		assertEquals(Formatter.formatFileSize(stats, 500), text(stats, R.id.flow_sent_text));
		assertEquals(Formatter.formatFileSize(stats, 3600), text(stats, R.id.flow_total_text));
		View value = stats.findViewById(R.id.flow_total_text), row = (View) value.getParent();
		assertTrue(value.getRight() > 0 && value.getRight() <= row.getWidth() - row.getPaddingRight());
	}

	@Test
	public void wifiQrCodeHoldsTheNetworkAndItsPassword() throws Exception {
		// The connected network's SSID comes from the shadow WifiManager and pre-fills the SSID
		// field.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		WifiConfigActivity wifi = open(R.id.wifi_qr_generate_layout, WifiConfigActivity.class);
		assertEquals("Home", text(wifi, R.id.wifi_ssid_edittext));
		assertNull(press(wifi, R.id.wifi_generate_button, R.id.wifi_password_edittext, "pass;word"));
		Bitmap qr = ((BitmapDrawable) ((ImageView) wifi.findViewById(R.id.wifi_qr_image)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// The QR bitmap's pixels are decoded back to text with ZXing rather than compared as an
		// image.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		// The payload is WPA type, and the semicolon in the password is escaped with a backslash.
		assertEquals("WIFI:T:WPA;S:Home;P:pass\\;word;;", new QRCodeReader().decode(image).getText());

		// An empty SSID is refused with a message.
		assertEquals(app.getString(R.string.wifi_ssid_empty), press(wifi, R.id.wifi_generate_button, R.id.wifi_ssid_edittext, ""));
	}

	@Test
	public void helpShowsTheHelpText() {
		HelpActivity help = open(R.id.help_layout, HelpActivity.class);
		// The help text is the first child of the activity's root layout.
		ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), ((TextView) page.getChildAt(0)).getText().toString());
	}

	@Test
	public void aboutShowsNameAndVersionAndFeedbackFillsAMail() {
		AboutActivity about = open(R.id.about_layout, AboutActivity.class);
		String name = about.getString(R.string.App_Name);
		assertEquals(name, text(about, R.id.about_app_name));
		assertEquals("Version 1.0", text(about, R.id.about_version_text));
		ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// The third child of the about page opens feedback, wrapped in a chooser.
		page.getChildAt(2).performClick();
		Intent chooser = lastStarted(about);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject joins the app name, the feedback label and the platform and version tag, and
		// the body carries a CLIENT-INFO block.
		assertEquals(name + " " + about.getString(R.string.kUserFeedback) + " (Android-V1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("CLIENT-INFO"));
	}

	@Test
	public void getTheFreeVersionOpensItsAddress() {
		// This row opens a view intent for the store page instead of a settings screen.
		Intent view = lastStarted(clickSettingsRow(R.id.txt_get_free_version));
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.common.gopro", view.getDataString());
	}
}
