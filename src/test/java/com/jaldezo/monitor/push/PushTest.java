/*
 * Runs the push path end to end against a local MQTT broker and the stub server, along with the
 * parsing and screen rules behind it. startPush builds PushServices, connects it, waits for its
 * log to show the subscription, then registers two devices. raiseAlarm posts to the stub server
 * and nextAlarm polls the application's started activities. The alarm queue,
 * MessageActivity.showMessage and MonitorApp.loginInstance are static and shared across tests.
 * They are reset before each test, and any service built with create is destroyed after it.
 */
package com.jaldezo.monitor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.Cloud;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.activity.AlarmSettingActivity;
import com.jaldezo.monitor.activity.MessageActivity;
import com.jaldezo.monitor.interactive.BeanCollections.AddDeviceBean;
import com.jaldezo.monitor.interactive.BeanCollections.LoginBean;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.sydefen.net.BeanCollections;
import com.sydefen.service.AlarmMessage;
import com.sydefen.service.PushServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * With mosquitto and the stub server up (scripts/stubs.sh): push server discovery after a login, an alarm raised at the
 * stub server reaches MessageActivity through mosquitto and PushServices, the alarm page and push settings; the rules
 * under them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * awaitLog reads this file, and noAlarmShown deletes it so that text from an earlier test
	 * cannot satisfy a wait.
	 */
	private final File log = new File(app.getFilesDir(), "push.log");
	/**
	 * Set only by tests that create the service, so stopPush has something to destroy; null
	 * otherwise.
	 */
	private ServiceController<PushServices> service;

	/** No alarm is queued or shown yet (other tests leave MessageActivities undestroyed). */
	@Before
	public void noAlarmShown() {
		MonitorApp.mBeanCollections.alarList.clear();
		MessageActivity.showMessage = false;
		log.delete();
	}

	@After
	public void stopPush() {
		if (service != null) {
			service.destroy();
		}
	}

	/** PushServices as the system starts it, connected to mosquitto and registered with the push server. */
	private void startPush() throws Exception {
		service = Robolectric.buildService(PushServices.class).create();
		// 1883 is the standard MQTT port. The wait below relies on the service logging its
		// subscription to the topic named by the push token.
		service.get().connect("127.0.0.1", 1883);
		awaitLog("on topic:" + MonitorApp.getPushToken());
		// Device 1 has push flag 1 and device 2 has flag 0, which flagOffSendsNoAlarm relies on.
		register(device("AVS0000001", "1"), device("AVS0000002", "0"));
	}

	/** Registers the phone's push token for these devices at the push server (PushManager.setPushSever). */
	private static void register(BeanCollections.DeviceBean... devices) throws Exception {
		BlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(1);
		// The callback receives the result code on another thread and the queue hands it over. If
		// no code comes within ten seconds, poll gives null and the assertion fails instead of
		// hanging.
		PushManager.setPushSever(Arrays.asList(devices), result::add);
		assertEquals(Integer.valueOf(1), result.poll(10, TimeUnit.SECONDS));
	}

	/** Waits until the push SDK's log file (startLogSave) holds the text. */
	private void awaitLog(String text) throws Exception {
		// Rereads the whole file on each poll, so the file may not exist yet or may still be
		// growing.
		Cloud.await(() -> log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text));
	}

	private static BeanCollections.DeviceBean device(String devno, String flag) {
		BeanCollections.DeviceBean d = new BeanCollections.DeviceBean();
		d.devno = devno;
		d.flag = flag;
		return d;
	}

	private static void raiseAlarm(String gid, String channel, String type) throws Exception {
		// The stub server's alarm call takes a JSON body with gid, channel and type, and must
		// answer 200.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8765/alarm.php").openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(("{\"gid\":\"" + gid + "\",\"channel\":\"" + channel + "\",\"type\":\"" + type + "\"}").getBytes("UTF-8"));
		}
		assertEquals(200, http.getResponseCode());
	}

	/** The activity the next alarm starts, or null when none comes within the time given. */
	private Intent nextAlarm(int millis) throws Exception {
		// Polls every 50 ms, idling the main looper each time so work the service posts is run. A
		// wait of 10000 ms allows up to 200 tries.
		for (int waited = 0; waited < millis; waited += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				return started;
			}
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Checks the type and channel MessageActivity shows and presses its Cancel. */
	private static void cancel(MessageActivity activity, String type, int channel) {
		View screen = activity.getWindow().getDecorView();
		assertEquals(type, text(screen, R.id.JBInfo_type));
		// The channel line is the kchannelname label directly followed by the shown number.
		assertEquals(activity.getString(R.string.kchannelname) + channel, text(screen, R.id.JBInfo_channelid));
		// Cancel drops the shown alarm. The tests expect the next queued one to appear or, with
		// none left, the activity to finish.
		activity.findViewById(R.id.caneJB).performClick();
	}

	@Test
	public void alarmAtServerOpensMessageActivityAndCancelShowsTheNextQueuedOne() throws Exception {
		startPush();
		// Device 1 was registered with flag 1, so this alarm is pushed.
		raiseAlarm("AVS0000001", "1", "Motion detection");
		// Robolectric only records the start, so the activity is built by hand from the recorded
		// intent.
		ActivityController<MessageActivity> shown = Robolectric.buildActivity(MessageActivity.class, nextAlarm(10000)).setup();
		MessageActivity activity = shown.get();
		raiseAlarm("AVS0000001", "3", "Video loss");
		// The second alarm arrives while the first is on screen, so it waits in the queue; both
		// are counted before Cancel.
		Cloud.await(() -> MonitorApp.mBeanCollections.alarList.size() == 2);
		// The raw channel 1 shows as 2, one more than the value sent; likewise 3 shows as 4 below.
		cancel(activity, "Motion detection", 2);
		assertFalse(activity.isFinishing());
		// A volume key neither closes the screen nor takes an alarm off the queue.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(activity.isFinishing());
		// One alarm is left: the Video loss one, now on screen.
		assertEquals(1, MonitorApp.mBeanCollections.alarList.size());
		View screen = activity.getWindow().getDecorView();
		// The raised alarm sent no time, yet one in the yyyy-MM-dd HH:mm:ss form is shown.
		assertTrue(text(screen, R.id.JBInfo_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("From AVS0000001", text(screen, R.id.JBInfo_device));
		cancel(activity, "Video loss", 4);
		// Cancelling the last queued alarm finishes the activity.
		assertTrue(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown.destroy();
		// After Back and destroy, nothing remains queued.
		assertTrue(MonitorApp.mBeanCollections.alarList.isEmpty());
	}

	@Test
	public void flagOffSendsNoAlarm() throws Exception {
		startPush();
		// Device 2 was registered with flag 0, so 1.5 seconds without a started activity counts as
		// no alarm.
		raiseAlarm("AVS0000002", "0", "Motion detection");
		assertNull(nextAlarm(1500));
	}

	@Test
	public void alarmMessageFromTheBroadcastAndFromPayloads() {
		String payload = "{\"gid\":\"AVS0000001\",\"devname\":\"Front door\",\"channel\":\"2\",\"time\":\"2026-12-01 08:00:00\",\"type\":\"Motion detection\",\"info\":\"zone 1\"}";
		PushServices push = Robolectric.buildService(PushServices.class).get();
		// A payload that is not JSON and one whose channel is not a number both send no broadcast;
		// the check after them covers both.
		push.showMessage("keepalive");
		push.showMessage(payload.replace("\"2\"", "\"two\""));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		push.showMessage(payload);
		// The valid payload's broadcast is the first one recorded, and AlarmMessage reads every
		// field back from it.
		AlarmMessage m = AlarmMessage.getAlarmMessage(shadowOf(app).getBroadcastIntents().get(0));
		assertEquals(Arrays.asList("AVS0000001", "Front door", "2", "2026-12-01 08:00:00", "Motion detection", "zone 1"),
				Arrays.asList(m.getGid(), m.getDeviceName(), m.getChannelId(), m.getAlarmTime(), m.getTypeName(), m.getAlarminfo()));
		// An alarm intent without extras gives null rather than an empty message.
		assertNull(AlarmMessage.getAlarmMessage(new Intent(PushServices.ACTION_ALARM)));
	}

	private LoginBean login(String ua) {
		LoginBean login = new LoginBean();
		login.ua = ua;
		login.up = "123456";
		// The login carries the push token, and a later login alone then brings the camera's
		// alarms.
		login.token = MonitorApp.getPushToken();
		// Login returns 1 on success.
		assertEquals(1, ProtocolInteractive.getInstance().login(login, app));
		return login;
	}

	/** A new account at the stub server that owns the camera AVS0000001 with this push flag. */
	private String accountWithFrontDoor(String pushflag) {
		AddDeviceBean dev = new AddDeviceBean();
		// Each call creates a fresh account, so tests do not share devices at the stub server.
		dev.ua = login(Cloud.newAccount()).ua;
		dev.dev = "AVS0000001";
		dev.dname = "Front door";
		dev.duser = "admin";
		dev.dpwd = "123456";
		dev.dchanums = "4";
		dev.gidtype = "1";
		// This pushflag is what the alarm settings page later shows and toggles.
		dev.pushflag = pushflag;
		assertEquals(1, ProtocolInteractive.getInstance().addDevice(dev));
		return dev.ua;
	}

	/** MainActivity after a login on its cloud page. */
	private MainActivity loggedIn(String ua) throws Exception {
		return loggedIn(Robolectric.buildActivity(MainActivity.class).setup().get(), ua);
	}

	private MainActivity loggedIn(MainActivity main, String ua) throws Exception {
		((EditText) main.findViewById(R.id.ce_ezviz_login_account)).setText(ua);
		((EditText) main.findViewById(R.id.ce_ezviz_login_pwd)).setText("123456");
		// Cleared first so the wait below sees this login and not one left from before.
		MonitorApp.loginInstance = null;
		main.findViewById(R.id.btn_ezviz_login_login).performClick();
		Cloud.await(() -> MonitorApp.loginInstance != null);
		return main;
	}

	/** The next start (or stop) of PushServices the app asked the system for. */
	private Intent nextPushService(boolean started) {
		// Drains recorded starts or stops until one for PushServices turns up. The other services
		// it skips are consumed and lost to later reads.
		for (Intent intent; (intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(PushServices.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void logoutStopsPushAndTheQueryAndALaterLoginBringsTheCamerasAlarms() throws Exception {
		String ua = accountWithFrontDoor("1");
		MainActivity main = loggedIn(ua);
		// Opens the page that holds bt_exit, and the looper is idled so its views exist before the
		// click.
		main.selectItem(6, "");
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.bt_exit).performClick();
		Cloud.await(() -> MonitorApp.loginInstance == null);
		// Logging out must ask the system to stop PushServices.
		assertNotNull(nextPushService(false));
		// A crash on the query's thread would go to the default handler, not to the test. It is
		// collected into a list while the thread is woken.
		Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try { // the query's next pass, now: its thread is woken
			// Query threads are found by a MainActivity inner class on their stack. Interrupting
			// one cuts its wait short, and join gives its post-logout pass up to 6 seconds.
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				if (Arrays.toString(t.getValue()).contains("MainActivity$")) {
					t.getKey().interrupt();
					t.getKey().join(6000);
				}
			}
		} finally {
			// Restored in finally so later tests get the usual handler even if a join fails.
			Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		}
		// The pass that runs after logout must not throw.
		assertEquals(Collections.emptyList(), crashes);

		// Logging in again on the same activity must start PushServices, and the service is built
		// from that recorded start.
		loggedIn(main, ua);
		service = Robolectric.buildService(PushServices.class, nextPushService(true)).create();
		// QueryTimer: getPushSvrInfo("AVS0000001") = "1:127.0.0.1:1883", then PushManager.addNewConnection
		awaitLog("Connection established to 127.0.0.1 on topic:" + MonitorApp.getPushToken());
		// Registers no devices.
		register(); // no push settings saved: the login's token alone brings the alarm
		raiseAlarm("AVS0000001", "0", "Motion detection");
		// An alarm reaching the queue shows the push path came back after logout.
		Cloud.await(() -> !MonitorApp.mBeanCollections.alarList.isEmpty());
	}

	@Test
	public void alarmPageListsAlarmsNewestFirstAndSavesThePushFlags() throws Exception {
		// Flag 0, so the settings click below turns it to 1.
		String ua = accountWithFrontDoor("0");
		MainActivity main = loggedIn(ua);
		// Alarms go straight to showMessage, so no broker is needed. They are an hour apart on
		// different channels.
		PushServices push = Robolectric.buildService(PushServices.class).get();
		push.showMessage("{\"gid\":\"AVS0000001\",\"devname\":\"Front door\",\"channel\":\"0\",\"time\":\"2026-12-01 08:00:00\",\"type\":\"Motion detection\"}");
		push.showMessage("{\"gid\":\"AVS0000001\",\"devname\":\"Front door\",\"channel\":\"1\",\"time\":\"2026-12-01 09:00:00\",\"type\":\"Video loss\"}");
		main.selectItem(4, "");
		ShadowLooper.idleMainLooper();
		ListView alarms = (ListView) main.findViewById(R.id.alarm_list);
		// Position 0 is the 09:00 alarm, the later one, so the list runs newest first. Its channel
		// 1 shows as 2.
		View newest = alarms.getAdapter().getView(0, null, alarms);
		assertEquals("Video loss", text(newest, android.R.id.text1));
		assertEquals("2026-12-01 09:00:00  Front door  " + main.getString(R.string.kchannelname) + 2, text(newest, android.R.id.text2));
		assertEquals("Motion detection", text(alarms.getAdapter().getView(1, null, alarms), android.R.id.text1));

		// Empties the record of started activities so the next one read is the settings page.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.alarm_setting_layout).performClick();
		AlarmSettingActivity settings = Robolectric.buildActivity(AlarmSettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView devices = (ListView) settings.findViewById(R.id.alarm_setting_list);
		// Toggles the first device's push flag, and the action bar's right button then saves it.
		devices.getAdapter().getView(0, null, devices).findViewById(R.id.alarm_setting_imageview).performClick();
		settings.getActionBar().getCustomView().findViewById(R.id.action_right_bto).performClick();
		// The second string of commit_alarm_set is the toast expected after a successful save.
		String saved = settings.getResources().getStringArray(R.array.commit_alarm_set)[1];
		Cloud.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		// A new login reloads the device list from the server, showing that the flag was stored
		// there.
		login(ua);
		assertEquals("1", MonitorApp.mBeanCollections.dlist.get(0).pushflag);
	}
}
