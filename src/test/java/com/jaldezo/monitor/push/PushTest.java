package com.jaldezo.monitor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.activity.AlarmSettingActivity;
import com.jaldezo.monitor.interactive.BeanCollections.AddDeviceBean;
import com.jaldezo.monitor.interactive.BeanCollections.LoginBean;
import com.jaldezo.monitor.interactive.BeanCollections.RegisterBean;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.activity.MessageActivity;
import com.sydefen.net.BeanCollections;
import com.sydefen.net.INetResponse;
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
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Issue 8, with mosquitto and the stub server up (scripts/stubs.sh): J30 push server discovery after a login, J21 an alarm
 * raised at the stub server reaches MessageActivity through mosquitto and PushServices, J22 the alarm page and push
 * settings; the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<PushServices> service;

	/** No alarm is queued or shown yet (other tests leave MessageActivities undestroyed). */
	@Before
	public void noAlarmShown() {
		MonitorApp.mBeanCollections.alarList.clear();
		MessageActivity.showMessage = false;
	}

	@After
	public void stopPush() {
		if (service != null) {
			service.destroy();
		}
	}

	/** PushServices as the system starts it, connected to mosquitto and registered with the push server. */
	private ServiceController<PushServices> startPush() throws Exception {
		new File(app.getFilesDir(), "push.log").delete();
		ServiceController<PushServices> service = Robolectric.buildService(PushServices.class).create();
		service.get().connect("127.0.0.1", 1883);
		awaitLog("on topic:" + MonitorApp.getPushToken());
		final BlockingQueue<Integer> result = new ArrayBlockingQueue<Integer>(1);
		PushManager.setPushSever(Arrays.asList(device("AVS000001", "1"), device("AVS000002", "0")), new INetResponse() {
			@Override
			public void onResult(int r) {
				result.add(r);
			}
		});
		assertEquals(Integer.valueOf(1), result.poll(10, TimeUnit.SECONDS));
		return service;
	}

	/** Waits until the push SDK's log file (startLogSave) holds the text. */
	private void awaitLog(String text) throws Exception {
		File log = new File(app.getFilesDir(), "push.log");
		for (int i = 0; i < 300; i++) {
			if (log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text)) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not in the push log: " + text);
	}

	private static BeanCollections.DeviceBean device(String devno, String flag) {
		BeanCollections.DeviceBean d = new BeanCollections.DeviceBean();
		d.devno = devno;
		d.devname = devno.equals("AVS000001") ? "Front door" : "Garage";
		d.flag = flag;
		return d;
	}

	private static void raiseAlarm(String gid, String channel, String type) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8765/alarm.php").openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(("{\"gid\":\"" + gid + "\",\"channel\":\"" + channel + "\",\"type\":\"" + type + "\",\"info\":\"\"}").getBytes("UTF-8"));
		}
		assertEquals(200, http.getResponseCode());
	}

	/** The activity the next alarm starts, or null when none comes within the time given. */
	private Intent nextAlarm(int millis) throws Exception {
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

	private static String text(MessageActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void alarmAtServerOpensMessageActivityAndCancelHandlesIt() throws Exception {
		service = startPush();
		raiseAlarm("AVS000001", "1", "Motion detection");
		Intent started = nextAlarm(10000);
		assertNotNull(started);
		assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<MessageActivity> shown = Robolectric.buildActivity(MessageActivity.class, started).setup();
		MessageActivity activity = shown.get();
		assertEquals("Motion detection", text(activity, R.id.JBInfo_type));
		assertTrue(text(activity, R.id.JBInfo_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("From AVS000001", text(activity, R.id.JBInfo_device));
		assertEquals(activity.getString(R.string.kchannelname) + 2, text(activity, R.id.JBInfo_channelid));
		activity.findViewById(R.id.caneJB).performClick();
		assertTrue(activity.isFinishing());
		shown.destroy();
		assertTrue(MonitorApp.mBeanCollections.alarList.isEmpty());
	}

	@Test
	public void flagOffSendsNoAlarmAndASecondAlarmShowsItsOwnData() throws Exception {
		service = startPush();
		raiseAlarm("AVS000002", "0", "Motion detection");
		assertNull(nextAlarm(1500));
		for (String type : new String[] {"Motion detection", "Video loss"}) {
			raiseAlarm("AVS000001", type.equals("Video loss") ? "0" : "3", type);
			ActivityController<MessageActivity> shown = Robolectric.buildActivity(MessageActivity.class, nextAlarm(10000)).setup();
			MessageActivity activity = shown.get();
			assertEquals(type, text(activity, R.id.JBInfo_type));
			assertEquals(activity.getString(R.string.kchannelname) + (type.equals("Video loss") ? 1 : 4), text(activity, R.id.JBInfo_channelid));
			activity.findViewById(R.id.caneJB).performClick();
			shown.destroy();
		}
	}

	@Test
	public void alarmMessageFromTheBroadcastAndFromPayloads() {
		String payload = "{\"gid\":\"AVS000001\",\"devname\":\"Front door\",\"channel\":\"2\",\"time\":\"2026-12-01 08:00:00\",\"type\":\"Motion detection\",\"info\":\"zone 1\"}";
		PushServices push = Robolectric.buildService(PushServices.class).get();
		push.showMessage("keepalive");
		push.showMessage(payload.replace("\"2\"", "\"two\""));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		push.showMessage(payload);
		AlarmMessage m = AlarmMessage.getAlarmMessage(shadowOf(app).getBroadcastIntents().get(0));
		assertEquals(Arrays.asList("AVS000001", "Front door", "2", "2026-12-01 08:00:00", "Motion detection", "zone 1"),
				Arrays.asList(m.getGid(), m.getDeviceName(), m.getChannelId(), m.getAlarmTime(), m.getTypeName(), m.getAlarminfo()));
		assertNull(AlarmMessage.getAlarmMessage(new Intent(PushServices.ACTION_ALARM)));
	}
	/** A new account at the stub server that owns the camera AVS000001 with this push flag. */
	private String accountWithFrontDoor(String pushflag) {
		LoginBean login = new LoginBean();
		login.ua = String.format("139%08d", new Random().nextInt(100000000));
		login.up = "123456";
		login.token = MonitorApp.getPushToken();
		RegisterBean reg = new RegisterBean();
		reg.ua = login.ua;
		reg.up = login.up;
		AddDeviceBean dev = new AddDeviceBean();
		dev.ua = login.ua;
		dev.dev = "AVS000001";
		dev.dname = "Front door";
		dev.duser = "admin";
		dev.dpwd = "123456";
		dev.dchanums = "4";
		dev.gidtype = "1";
		dev.pushflag = pushflag;
		ProtocolInteractive cloud = ProtocolInteractive.getInstance();
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(cloud.register(reg), cloud.login(login, app), cloud.addDevice(dev)));
		return login.ua;
	}

	/** MainActivity after a login on its cloud page. */
	private MainActivity loggedIn(String ua) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.ce_ezviz_login_account)).setText(ua);
		((EditText) main.findViewById(R.id.ce_ezviz_login_pwd)).setText("123456");
		MonitorApp.loginInstance = null;
		main.findViewById(R.id.btn_ezviz_login_login).performClick();
		for (int i = 0; i < 300 && MonitorApp.loginInstance == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(MonitorApp.loginInstance);
		return main;
	}

	/** The next start (or stop) of PushServices the app asked the system for. */
	private Intent nextPushService(boolean started) {
		for (Intent intent; (intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(PushServices.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void loginConnectsPushToTheCamerasServerAndLogoutStopsIt() throws Exception {
		String ua = accountWithFrontDoor("1");
		new File(app.getFilesDir(), "push.log").delete();
		MainActivity main = loggedIn(ua);
		Intent start = nextPushService(true);
		assertNotNull(start);
		service = Robolectric.buildService(PushServices.class, start).create();
		// QueryTimer: getPushSvrInfo("AVS000001") = "1:127.0.0.1:1883", then PushManager.addNewConnection
		awaitLog("Connection established to 127.0.0.1 on topic:" + MonitorApp.getPushToken());
		main.selectItem(6, "");
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.bt_exit).performClick();
		for (int i = 0; i < 300 && MonitorApp.loginInstance != null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(nextPushService(false));
	}

	@Test
	public void alarmPageListsAlarmsNewestFirstAndSavesThePushFlags() throws Exception {
		String ua = accountWithFrontDoor("0");
		MainActivity main = loggedIn(ua);
		PushServices push = Robolectric.buildService(PushServices.class).get();
		push.showMessage("{\"gid\":\"AVS000001\",\"devname\":\"Front door\",\"channel\":\"0\",\"time\":\"2026-12-01 08:00:00\",\"type\":\"Motion detection\"}");
		push.showMessage("{\"gid\":\"AVS000001\",\"devname\":\"Front door\",\"channel\":\"1\",\"time\":\"2026-12-01 09:00:00\",\"type\":\"Video loss\"}");
		main.selectItem(4, "");
		ShadowLooper.idleMainLooper();
		ListView alarms = (ListView) main.findViewById(R.id.alarm_list);
		View newest = alarms.getAdapter().getView(0, null, alarms);
		assertEquals("Video loss", ((TextView) newest.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("2026-12-01 09:00:00  Front door  " + main.getString(R.string.kchannelname) + 2,
				((TextView) newest.findViewById(android.R.id.text2)).getText().toString());
		assertEquals("Motion detection", ((TextView) alarms.getAdapter().getView(1, null, alarms).findViewById(android.R.id.text1)).getText().toString());

		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.alarm_setting_layout).performClick();
		AlarmSettingActivity settings = Robolectric.buildActivity(AlarmSettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView devices = (ListView) settings.findViewById(R.id.alarm_setting_list);
		devices.getAdapter().getView(0, null, devices).findViewById(R.id.alarm_setting_imageview).performClick();
		settings.getActionBar().getCustomView().findViewById(R.id.action_right_bto).performClick();
		String saved = settings.getResources().getStringArray(R.array.commit_alarm_set)[1];
		for (int i = 0; i < 300 && !saved.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(saved, ShadowToast.getTextOfLatestToast());
		LoginBean again = new LoginBean();
		again.ua = ua;
		again.up = "123456";
		again.token = MonitorApp.getPushToken();
		assertEquals(1, ProtocolInteractive.getInstance().login(again, app));
		assertEquals("1", MonitorApp.mBeanCollections.dlist.get(0).pushflag);
	}
}
