/*
 * Robolectric tests of the device screens, run against the stub cloud server and the store on the
 * phone. Helpers build activities and record their controllers for tearDown, fill and save the
 * device form, read dialogs and toasts, and reload the store through EyeDeviceManager. The tests
 * cover the phone list, the account list with online status and deletion, the order of field
 * checks, storing and editing phone devices, adding and editing on an account, automatic channel
 * counting and LAN search.
 */
package com.jaldezo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.activity.EquipmentInfoActivity;
import com.jaldezo.monitor.activity.LanSearchActivity;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;

import common.device.EyeDeviceInfo;
import glnk.client.GlnkChannel;
import common.device.EyeDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/** The device list, the device form (phone and account), the channel count and the LAN search. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/**
	 * The Robolectric application, which is reset for each test.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller a helper creates, so that tearDown can end its activity.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void tearDown() {
		// Takes each recorded activity through pause, stop and destroy so that its listeners stop
		// before the next test.
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		// Drops the login and the phone device list, so the next test starts logged out and shares
		// nothing.
		MonitorApp.loginInstance = null;
		// empty, not null: MainActivity's push-server query thread goes on reading it
		BaseApp.mBeanCollections.dlist = new ArrayList<BeanCollections.DeviceBean>();
		BaseApp.mBeanCollections.nativeDeviceList = null;
	}

	/**
	 * Logs in through the protocol layer instead of the UI and stores the bean as the app's
	 * current login. stoken is made unique by appending the current time to the name, and the stub
	 * must answer 1.
	 */
	private static void login(String ua, String up) {
		BeanCollections.LoginBean bean = new BeanCollections.LoginBean();
		bean.ua = ua;
		bean.up = up;
		bean.plang = MonitorApp.getLanguage();
		bean.token = MonitorApp.getPushToken();
		bean.ptype = MonitorApp.getPhoneType();
		bean.stoken = ua + System.currentTimeMillis();
		bean.flag = "1";
		assertEquals(1, ProtocolInteractive.getInstance().login(bean, MonitorApp.context));
		MonitorApp.loginInstance = bean;
	}

	/**
	 * Opens the device form: it edits dev when one is given and adds a new device otherwise. The
	 * controller is recorded for tearDown.
	 */
	private EquipmentInfoActivity form(BeanCollections.DeviceBean dev) {
		Intent intent = new Intent(app, EquipmentInfoActivity.class);
		if (dev != null) {
			intent.putExtra("dev", dev);
		}
		ActivityController<EquipmentInfoActivity> c = Robolectric.buildActivity(EquipmentInfoActivity.class, intent).setup();
		opened.add(c);
		return c.get();
	}

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the action bar's right button, then runs queued main-thread work so the validation
	 * dialog or toast is ready to read.
	 */
	private static void save(Activity a) {
		a.getActionBar().getCustomView().findViewById(R.id.action_right_bto).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The message of the most recent alert dialog.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Opens the chooser behind a view and picks the item at the given index.
	 */
	private static void choose(int viewId, Activity a, int item) {
		a.findViewById(viewId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * A new-device form filled field by field; nothing is saved yet.
	 */
	private EquipmentInfoActivity add(String name, String gid, String user, String pwd, String chans) {
		EquipmentInfoActivity form = form(null);
		set(form, R.id.deviceedit_device_name_editview, name);
		set(form, R.id.deviceedit_uid_editview, gid);
		set(form, R.id.deviceedit_username_editview, user);
		set(form, R.id.deviceedit_password_editview, pwd);
		set(form, R.id.deviceedit_channel_num_editview, chans);
		return form;
	}

	/**
	 * Resets toasts first, so a stale toast from an earlier save cannot satisfy the wait; then
	 * saves and returns the first toast that appears.
	 */
	private static String resultOf(EquipmentInfoActivity form) throws Exception {
		ShadowToast.reset();
		save(form);
		Cloud.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Re-reads the JSON store from disk and republishes nativeDeviceList in the order the manager
	 * needs: the context for the path, then load, then conversion.
	 */
	private static EyeDeviceManager reloadedStore(Context app) {
		EyeDeviceManager store = EyeDeviceManager.getInstance();
		store.setContext(app);
		store.loadStoreAll();
		store.updataDeviceList();
		return store;
	}

	@Test
	public void equipmentPageListsThePhonesDevicesAndOpensTheForm() throws Exception {
		// The store is reloaded first, so the in-memory list matches the file before a device is
		// added.
		reloadedStore(app);
		// Index 1 of add_device_result is the text that every successful save in these tests
		// shows.
		assertEquals(app.getResources().getStringArray(R.array.add_device_result)[1],
				resultOf(add("Porch", "AVS0000001", "admin", "123456", "4")));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The native login button enters the app without an account, which lists the devices
		// stored on the phone.
		main.findViewById(R.id.btn_native_login_login).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) main.findViewById(R.id.equipment_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Porch", text(row, R.id.equipment_name));
		assertEquals("AVS0000001", text(row, R.id.equipment_number));

		// Clicking a row opens the form with that device as its "dev" extra.
		list.performItemClick(row, 0, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(EquipmentInfoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("AVS0000001", ((BeanCollections.DeviceBean) started.getSerializableExtra("dev")).devno);
		// The right action button opens an empty form, whose started intent carries no extras.
		main.getActionBar().getCustomView().findViewById(R.id.action_right_bto).performClick();
		assertNull(shadowOf(main).getNextStartedActivity().getExtras());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void addToAccount(String ua, String name, String gid) {
		BeanCollections.AddDeviceBean dev = new BeanCollections.AddDeviceBean();
		dev.ua = ua;
		dev.dname = name;
		dev.dev = gid;
		dev.duser = "admin";
		dev.dpwd = "888888";
		dev.dchanums = "1";
		dev.gidtype = "1";
		dev.pushflag = "0";
		assertEquals(1, ProtocolInteractive.getInstance().addDevice(dev));
	}

	@Test
	public void equipmentPageListsTheAccountsDevicesWithStatusAndDeletesOne() throws Exception {
		// A fresh account gets two devices through the protocol layer before the activity loads.
		String ua = Cloud.newAccount();
		addToAccount(ua, "Shed", "AVS0000002");
		addToAccount(ua, "Attic", "AVS0000009");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login(ua, "123456");
		// Page 2 is the device page; idling the looper lets its list fill.
		main.selectItem(2, "Devices");
		ShadowLooper.idleMainLooper();
		final ListView list = (ListView) main.findViewById(R.id.equipment_list);
		View shed = list.getAdapter().getView(0, null, list);
		assertEquals("Shed", text(shed, R.id.equipment_name));
		assertEquals(main.getString(R.string.device_online), text(shed, R.id.equipment_status));
		assertEquals(main.getString(R.string.device_offline), text(list.getAdapter().getView(1, null, list), R.id.equipment_status));

		// A long press on row 1 asks to delete Attic; confirming removes it, and the wait ends
		// once the list holds one row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals(main.getString(R.string.device_delete_confirm, "Attic"), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Cloud.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals(main.getString(R.string.device_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals("Shed", BaseApp.mBeanCollections.dlist.get(0).devname);
	}

	@Test
	public void formChecksItsFieldsInOrderAndStoresOnThePhone() throws Exception {
		reloadedStore(app);
		EquipmentInfoActivity form = add("", "", "", "", "");
		// Each save reports the first empty required field in the order name, GID, user, channels.
		// After each message the loop fills that field with "x0", "x1" and "x2" in turn, so the
		// next check is reached; the password may stay empty.
		int[] checks = {R.string.kDeviceNameIsNull, R.string.kGIDIsNull, R.string.kUserIsNull, R.string.kChannelNumIsNull};
		int[] fields = {R.id.deviceedit_device_name_editview, R.id.deviceedit_uid_editview, R.id.deviceedit_username_editview};
		for (int i = 0; i < checks.length; i++) {
			save(form);
			assertEquals(form.getString(checks[i]), dialogMessage());
			if (i < fields.length) {
				set(form, fields[i], "x" + i);
			}
		}
		set(form, R.id.deviceedit_channel_num_editview, "65");
		// 65 channels is out of range, so this save shows the range message.
		save(form);
		assertEquals(form.getString(R.string.kChannelNumRange), dialogMessage());
		// Chooser item 5 sets the channel count to 64.
		choose(R.id.deviceedit_channel_num_editview, form, 5);
		assertEquals("64", text(form, R.id.deviceedit_channel_num_editview));
		// Item 0 turns alarm push on, which the form shows as kOpen.
		choose(R.id.deviceedit_device_alarm_textview, form, 0);
		assertEquals(form.kOpen, text(form, R.id.deviceedit_device_alarm_textview));

		// Type item 0 switches to an IP device: the GID row hides and the address row shows, so
		// the IP address and then the port become required.
		choose(R.id.deviceedit_deviceregtype_textview, form, 0);
		assertEquals(View.GONE, form.findViewById(R.id.deviceedit_uid_row).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.deviceedit_ipdomain_address_row).getVisibility());
		save(form);
		assertEquals(form.getString(R.string.kIPIsNull), dialogMessage());
		set(form, R.id.deviceedit_ipdomain_address_editview, "127.0.0.1");
		save(form);
		assertEquals(form.getString(R.string.kPort), dialogMessage());
		set(form, R.id.deviceedit_ipdomain_port_editview, "8000");
		// With the address and the port filled, the IP device is saved on the phone.
		assertEquals(form.getResources().getStringArray(R.array.add_device_result)[1], resultOf(form));

		String[] added = form.getResources().getStringArray(R.array.add_device_result);
		// Reusing the name x0 is refused with text 8, and reusing the same host and port under
		// another name with text 6, so the store keeps a single entry.
		assertEquals(added[8], resultOf(add("x0", "AVS0000009", "admin", "", "1")));
		assertEquals(added[6], resultOf(form("Other", "127.0.0.1", "8000")));

		// The one stored entry comes back with devno "host:port", 64 channels and push on.
		assertEquals(1, reloadedStore(app).findAllAtList().size());
		BeanCollections.DeviceBean stored = BaseApp.mBeanCollections.nativeDeviceList.get(0);
		assertEquals("127.0.0.1:8000", stored.devno);
		assertEquals("64", stored.chanums);
		assertEquals("1", stored.pushflag);

		// A save before any change, then a rename: the store still holds one entry, now named
		// Yard.
		EquipmentInfoActivity edit = form(stored);
		save(edit);
		set(edit, R.id.deviceedit_device_name_editview, "Yard");
		assertEquals(edit.getResources().getStringArray(R.array.edit_device_result)[1], resultOf(edit));
		LinkedList<EyeDeviceInfo> after = reloadedStore(app).findAllAtList();
		assertEquals(1, after.size());
		assertEquals("Yard", after.getFirst().getDeviceName());
		// Changing only the port of the reloaded device updates the stored entry in place, so its
		// UID ends in 8001.
		EquipmentInfoActivity moved = form(BaseApp.mBeanCollections.nativeDeviceList.get(0));
		save(moved);
		set(moved, R.id.deviceedit_ipdomain_port_editview, "8001");
		assertEquals(edit.getResources().getStringArray(R.array.edit_device_result)[1], resultOf(moved));
		assertEquals("127.0.0.1:8001", reloadedStore(app).findAllAtList().getFirst().getUID());
	}

	/** An IP device's form, filled but for the name. */
	private EquipmentInfoActivity form(String name, String host, String port) {
		EquipmentInfoActivity form = add(name, "", "admin", "", "1");
		// Type item 0 selects an IP device before the host and port are filled.
		choose(R.id.deviceedit_deviceregtype_textview, form, 0);
		set(form, R.id.deviceedit_ipdomain_address_editview, host);
		set(form, R.id.deviceedit_ipdomain_port_editview, port);
		return form;
	}

	@Test
	public void formAddsAndEditsOnTheAccount() throws Exception {
		// While logged in on a fresh account, saves go to the server and into dlist instead of the
		// phone store.
		login(Cloud.newAccount(), "123456");
		String[] added = app.getResources().getStringArray(R.array.add_device_result);
		String[] edited = app.getResources().getStringArray(R.array.edit_device_result);
		assertEquals(added[1], resultOf(add("Front", "AVS0000001", "admin", "123456", "4")));
		assertEquals(added[1], resultOf(add("Back", "AVS0000002", "admin", "888888", "1")));
		assertEquals(2, BaseApp.mBeanCollections.dlist.size());
		// Idling lets the status callback arrive before status is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, BaseApp.mBeanCollections.dlist.get(0).status); // the SDK reports an added camera online

		// Editing Back: renaming it to Front, a name the account already has, gives edit text 7;
		// Garden then saves and updates dlist.
		EquipmentInfoActivity edit = form(BaseApp.mBeanCollections.dlist.get(1));
		save(edit);
		set(edit, R.id.deviceedit_device_name_editview, "Front");
		assertEquals(edited[7], resultOf(edit));
		set(edit, R.id.deviceedit_device_name_editview, "Garden");
		assertEquals(edited[1], resultOf(edit));
		assertEquals("Garden", BaseApp.mBeanCollections.dlist.get(1).devname);
	}

	/**
	 * Fills a one-channel form with the given password, taps auto-get and waits until the channel
	 * field is non-empty, then idles once more so a following toast can appear.
	 */
	private EquipmentInfoActivity autoGet(String pwd) throws Exception {
		final EquipmentInfoActivity form = add("Cam", "AVS0000001", "admin", pwd, "1");
		form.findViewById(R.id.deviceedit_channel_num_auto_get_txt).performClick();
		Cloud.await(new Callable<Boolean>() {
			public Boolean call() {
				return text(form, R.id.deviceedit_channel_num_editview).length() > 0;
			}
		});
		ShadowLooper.idleMainLooper();
		return form;
	}

	@Test
	public void autoGetReadsTheChannelCountOrFallsBackToOneWhenRefused() throws Exception {
		ShadowToast.reset();
		// The correct password reads 4 channels and shows no toast.
		EquipmentInfoActivity form = autoGet("123456");
		assertEquals("4", text(form, R.id.deviceedit_channel_num_editview));
		assertNull(ShadowToast.getTextOfLatestToast());
		// The channel used for the query, read by reflection; the wait checks that its camera is
		// cleared once the count arrives.
		GlnkChannel asked = ReflectionHelpers.getField(form, "currentChannel");
		Cloud.await(() -> asked.getCamera() == null); // stopped once the count is in
		// A refused password falls back to 1 channel and shows the failure toast.
		assertEquals("1", text(autoGet("wrong"), R.id.deviceedit_channel_num_editview));
		assertEquals(app.getString(R.string.kAutoGetChannelFailed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lanSearchListsTheLanCamerasAndReturnsAFreeOne() throws Exception {
		EquipmentInfoActivity form = form(null);
		// Without Wi-Fi, the search button only shows a toast.
		form.findViewById(R.id.device_wifi_btn).performClick();
		assertEquals(app.getString(R.string.kiswifi), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network lets the button start LanSearchActivity for a result.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		form.findViewById(R.id.device_wifi_btn).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(EquipmentInfoActivity.REQUEST_CODE_LAN_SEARCH, asked.requestCode);
		// During this setup the camera table names a file that does not exist, so the search finds
		// nothing and shows the no-device toast. The property is cleared at once, so the next
		// search does not use it.
		System.setProperty("glnk.cameras", "no-such-table.json");
		opened.add(Robolectric.buildActivity(LanSearchActivity.class, asked.intent).setup());
		System.clearProperty("glnk.cameras");
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.kNoDevice), ShadowToast.getTextOfLatestToast());

		// The account already owns AVS0000001, so the search shows it in red and stays open when
		// it is clicked, while AVS0000002 is returned with RESULT_OK.
		BaseApp.mBeanCollections.dlist = new ArrayList<BeanCollections.DeviceBean>();
		BeanCollections.DeviceBean owned = new BeanCollections.DeviceBean();
		owned.devno = "AVS0000001";
		BaseApp.mBeanCollections.dlist.add(owned);
		ActivityController<LanSearchActivity> c = Robolectric.buildActivity(LanSearchActivity.class, asked.intent).setup();
		opened.add(c);
		final ListView list = (ListView) c.get().findViewById(R.id.lv_result);
		Cloud.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		TextView first = (TextView) list.getAdapter().getView(0, null, list);
		TextView second = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("AVS0000001", first.getText().toString());
		assertEquals(Color.RED, first.getCurrentTextColor());
		list.performItemClick(first, 0, 0);
		assertFalse(c.get().isFinishing());
		list.performItemClick(second, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		// Feeds the search result back to the form, which puts the chosen GID into its GID field.
		shadowOf(form).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
		assertEquals("AVS0000002", text(form, R.id.deviceedit_uid_editview));
	}
}
