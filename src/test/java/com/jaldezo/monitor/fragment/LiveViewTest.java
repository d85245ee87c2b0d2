/*
 * Drives FragmentPreview with devices set in BaseApp.mBeanCollections or channel lists posted on
 * EventBus. It checks what the grid's cells play, how the grid pages and lays out, and what the
 * gestures and toolbar buttons do. Each test gets a fresh MainActivity from the controller.
 * showPreview stores the fragment in preview, which the helpers cell, playing, find, tap and page
 * rely on. Video arrives from other threads, so idle advances the main looper in step with real
 * sleeps, and await polls until a condition holds. forgetDevices empties the shared lists after
 * each test.
 */
package com.jaldezo.monitor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.BaseApp;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.activity.ChannelListActivity;
import com.jaldezo.monitor.activity.EquipmentInfoActivity;
import com.jaldezo.monitor.activity.MessageActivity;
import com.jaldezo.monitor.interactive.BeanCollections.DeviceBean;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.interactive.PushMessage;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;
import com.jaldezo.monitor.ui.component.PlayItemContainer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The live preview against the stand-in's cameras, then the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * The controller is kept so that newIntent can hand intents to this same activity.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();
	/**
	 * Null until showPreview, or a test that reads the fragment itself, sets it.
	 */
	private FragmentPreview preview;

	@After
	public void forgetDevices() {
		// These lists are static, so they are cleared to keep one test's devices out of the next.
		BaseApp.mBeanCollections.dlist = BaseApp.mBeanCollections.nativeDeviceList = null;
		BaseApp.mBeanCollections.alarList.clear();
	}

	private FragmentPreview showPreview() throws Exception {
		activity.selectItem(1, "live");
		idle(50);
		return preview = (FragmentPreview) activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Runs the main looper, where the stand-in answers, in step with real time. */
	private static void idle(long ms) throws InterruptedException {
		// Steps of 20 ms; for ms = 50 the loop runs at t = 0, 20 and 40, about 60 ms in all.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 250 rounds of 20 ms, about five seconds, then a final assert.
		for (int i = 0; i < 250 && !done.call(); i++) {
			idle(20);
		}
		assertTrue(done.call());
	}

	private static DeviceBean device(String devno, String name, String pwd, String chanums) {
		DeviceBean bean = new DeviceBean();
		bean.devno = devno;
		bean.devname = name;
		bean.devuser = "admin";
		bean.devpwd = pwd;
		bean.chanums = chanums;
		// Every test device shares these gidtype and pushflag values.
		bean.gidtype = "1";
		bean.pushflag = "0";
		return bean;
	}

	private static ArrayList<DeviceInfo> channels(int count) {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		for (int ch = 0; ch < count; ch++) {
			// Channels 0 to count−1 of the same device, each a separate cell.
			list.add(new DeviceInfo("AVS0000001", "Front door", "admin", "123456", ch, "", "1"));
		}
		return list;
	}

	private PlayItemContainer cell(int index) {
		return preview.gridAdapter.getPlayItemContainer(index);
	}

	private boolean playing(int index) {
		PlayItemContainer cell = cell(index);
		// A cell counts as playing once it is connected and its renderer reports a positive video
		// width, meaning frames have arrived.
		return cell.isConnected() && cell.getVideoRenderer() != null && cell.getVideoRenderer().getVideoWidth() > 0;
	}

	private View find(int id) {
		return preview.getView().findViewById(id);
	}

	private static void touch(View v, int action, float x, float y, long time) {
		MotionEvent ev = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Down at (x0, y0) at time t, then move and up at (x1, y1); a tap when both are the same. */
	private static void drag(View v, long t, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0, t);
		// The move comes 20 ms after the down, and the up 20 ms after that.
		touch(v, MotionEvent.ACTION_MOVE, x1, y1, t + 20);
		touch(v, MotionEvent.ACTION_UP, x1, y1, t + 40);
	}

	private void tap() {
		// (5, 5) lies in the grid's first visible cell.
		drag(preview.gridview, SystemClock.uptimeMillis(), 5, 5, 5, 5);
	}

	/** The text the page indicator draws. */
	private String page() {
		final StringBuilder drawn = new StringBuilder();
		// The canvas records every string passed to drawText instead of painting, so the
		// indicator's text, such as "1/2", can be compared.
		preview.indicatorsView.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.append(text);
			}
		});
		return drawn.toString();
	}

	private ChannelListActivity openChannelList() {
		activity.getActionBar().getCustomView().findViewById(R.id.action_right_bto).performClick();
		// The click only queues the intent; the activity is then built from it so that its list
		// can be inspected.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChannelListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChannelListActivity.class, intent).setup().get();
	}

	@Test
	public void chosenChannelsPlayInAPagedGridOfOneFourNineOrSixteen() throws Exception {
		BaseApp.mBeanCollections.nativeDeviceList = new ArrayList<DeviceBean>(Arrays.asList(
				device("AVS0000001", "Front door", "123456", "4"), device("AVS0000002", "Garage", "888888", "1")));
		showPreview();
		ChannelListActivity list = openChannelList();
		ListView rows = (ListView) list.findViewById(R.id.channel_list);
		// One row per channel: four for Front door and one for Garage, which is therefore at index
		// 4.
		assertEquals(5, rows.getCount());
		assertEquals("Garage - Channel 1", rows.getItemAtPosition(4));
		for (int i = 0; i < 4; i++) {
			// Checks the four Front door channels; confirming closes the list and starts them in
			// the grid.
			rows.performItemClick(null, i, i);
		}
		list.findViewById(R.id.channel_list_confirm).performClick();
		assertTrue(list.isFinishing());
		await(() -> playing(0) && playing(3));
		TextView log = (TextView) cell(0).findViewById(com.common.gooclient.R.id.window_bottom_textview);
		assertTrue(log.getText().toString().contains("onAuthorized\nresult: 1"));
		assertEquals(640, cell(0).getVideoRenderer().getVideoWidth());
		ListView again = (ListView) openChannelList().findViewById(R.id.channel_list);
		// Reopening the list shows the same four channels checked and Garage unchecked.
		assertEquals(4, again.getCheckedItemCount());
		assertFalse(again.isItemChecked(4));

		// The asserts fit a grid of sixteen cells: nine per page makes two pages, and one per page
		// makes sixteen.
		find(R.id.liveview_page_nine_img).performClick();
		assertEquals(3, preview.gridAdapter.columnCount());
		assertEquals("1/2", page());
		// A double tap shows one cell alone; the pause of 550 ms keeps the next pair of taps
		// separate, and that pair goes back to three columns.
		tap();
		tap();
		assertEquals(1, preview.gridAdapter.columnCount());
		idle(550);
		tap();
		tap();
		assertEquals(3, preview.gridAdapter.columnCount());
		int w = preview.gridview.getWidth();
		// A swipe from 90% to 10% of the width, right to left, turns to the second page.
		drag(preview.gridview, SystemClock.uptimeMillis(), w * 0.9f, 20, w * 0.1f, 20);
		assertEquals(1, preview.gridview.currentPage());
		assertEquals("2/2", page());
	}

	private static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	private static File[] media(String suffix) {
		// listFiles returns null if the media folder is missing, and the tests index the result
		// without a check.
		return new File(MonitorApp.context.getMediaPath()).listFiles((dir, name) -> name.endsWith(suffix));
	}

	@Test
	public void captureRecordPtzQualityAndZoomActOnTheChosenCell() throws Exception {
		showPreview();
		// Posting a list of DeviceInfo on EventBus gives the preview its channels.
		EventBus.getDefault().post(channels(1));
		await(() -> playing(0));
		PlayItemContainer cell = cell(0);
		// The toolbar buttons are looked up by ids that are drawable resource ids.
		find(R.drawable.liveview_capturepic_selector).performClick();
		assertTrue(media(".jpg")[0].length() > 0);
		CheckBox record = (CheckBox) find(R.drawable.liveview_record_selector);
		record.performClick();
		// The file exists once recording starts; its size stays the same after the second click,
		// which shows that recording has stopped.
		File mp4 = media(".mp4")[0];
		idle(200);
		record.performClick();
		long size = mp4.length();
		idle(200);
		assertTrue(size > 0 && size == mp4.length());

		find(R.drawable.liveview_ptz_selector).performClick();
		idle(40);
		// The PTZ panel opens below the page-split frame, not over it.
		assertTrue(find(R.id.liveview_ptz_frame).getTop() >= find(R.id.liveview_splite_page_frame).getBottom());
		find(R.id.ptz_focal_length).performClick();
		find(R.id.ptz_pop_focal_length_add).performClick();
		assertEquals(View.VISIBLE, cell.findViewById(com.common.gooclient.R.id.arrow_add_frame).getVisibility());
		find(R.id.ptz_auto).performClick();
		// The auto command logs "res = 0" under an empty tag.
		assertTrue(ShadowLog.getLogsForTag("").stream().anyMatch(l -> l.msg.equals("res = 0")));
		// A 200-pixel drag to the right on the grid, while PTZ is open, shows the cell's right
		// arrow.
		drag(preview.gridview_container, SystemClock.uptimeMillis(), 10, 10, 210, 10);
		assertEquals(View.VISIBLE, cell.findViewById(com.common.gooclient.R.id.arrow_right).getVisibility());
		find(R.drawable.liveview_ptz_selector).performClick();

		find(R.id.quality_high).performClick();
		assertEquals(PlayItemContainer.TLV_VIEWMODE_HD, cell.getCurrentVideoMode());

		// Zoom shows the chosen cell alone, in a single column.
		preview.ckZoom.performClick();
		assertEquals(1, preview.gridAdapter.columnCount());
		idle(100);
		Matrix matrix = cell.getVideoRenderer().getMatrix();
		float scale = values(matrix)[Matrix.MSCALE_X];
		long t = SystemClock.uptimeMillis();
		drag(preview.gridview_container, t, 100, 100, 100, 100);
		drag(preview.gridview_container, t + 100, 100, 100, 100, 100);
		// Two taps 100 ms apart form a double tap, which triples the renderer's scale.
		assertEquals(3 * scale, values(matrix)[Matrix.MSCALE_X], 0.01f);
		float x = values(matrix)[Matrix.MTRANS_X];
		// A drag of 40 pixels to the left then moves the zoomed picture by −40 pixels.
		drag(preview.gridview_container, t + 1000, 100, 100, 60, 100);
		assertEquals(x - 40, values(matrix)[Matrix.MTRANS_X], 0.01f);
		// Turning zoom off and on again returns to the base scale, so the next double tap again
		// gives three times the original.
		preview.ckZoom.performClick();
		preview.ckZoom.performClick();
		idle(100);
		drag(preview.gridview_container, t + 2000, 100, 100, 100, 100);
		drag(preview.gridview_container, t + 2100, 100, 100, 100, 100);
		assertEquals(3 * scale, values(matrix)[Matrix.MSCALE_X], 0.01f);
	}

	/**
	 * Both screens post the channels from a thread after a SystemClock.sleep, which Robolectric
	 * does not wait out: the preview is the page shown already, so that it is registered then.
	 */
	@Test
	public void startLiveOnADeviceAndSeeOnAnAlarmPlayThatDeviceInThePreview() throws Exception {
		showPreview();
		Intent info = new Intent(activity, EquipmentInfoActivity.class).putExtra("dev", device("AVS0000002", "Garage", "888888", "1"));
		EquipmentInfoActivity equipment = Robolectric.buildActivity(EquipmentInfoActivity.class, info).setup().get();
		equipment.findViewById(R.id.deviceedit_startlive_button).performClick();
		assertTrue(equipment.isFinishing());
		Intent main = shadowOf(equipment).getNextStartedActivity();
		assertEquals(1, main.getIntExtra("pos", -1));
		// Delivers the intent to the existing activity instead of building another one.
		controller.newIntent(main);
		await(() -> preview.getCurrentPlayChildren().size() == 1 && playing(0));
		assertEquals("AVS0000002", cell(0).getItem().getDevno());

		BaseApp.mBeanCollections.dlist = new ArrayList<DeviceBean>(Arrays.asList(device("AVS0000001", "Front door", "123456", "4")));
		// The alarm is for channel "2" of AVS0000001; seeJB then opens the preview playing that
		// channel in a single cell.
		BaseApp.mBeanCollections.alarList.addFirst(new PushMessage("", "Front door", "2", "2026-12-01 08:00:00", "AVS0000001", "motion"));
		Intent alarm = new Intent(activity, MessageActivity.class).putExtra("channelid", "2");
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, alarm).setup().get();
		message.findViewById(R.id.seeJB).performClick();
		controller.newIntent(shadowOf(message).getNextStartedActivity());
		await(() -> "AVS0000001".equals(cell(0).getItem().getDevno()) && playing(0));
		assertEquals(2, cell(0).getItem().getChannel());
		assertEquals(1, preview.getCurrentPlayChildren().size());
	}

	@Test
	public void publicCamerasAreListedAndATapPlaysOneAndNoAnswerIsAFailure() throws Exception {
		// Position 0 is the page of public cameras, whose list is filled asynchronously.
		activity.selectItem(0, "public");
		idle(50);
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		ListView list = (ListView) page.findViewById(R.id.global_list);
		await(() -> list.getAdapter() != null);
		assertEquals("Town square", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		preview = (FragmentPreview) activity.getSupportFragmentManager().findFragmentById(R.id.content);
		// Choosing a public camera opens a preview of nine cells, and the camera plays in the last
		// one.
		assertEquals(9, preview.getCurrentPlayChildren().size());
		await(() -> playing(8));
		assertEquals(320, cell(8).getVideoRenderer().getVideoWidth());

		// Port 0 asks the system for a free port; it is closed again at once.
		ServerSocket free = new ServerSocket(0);
		free.close(); // nothing answers there
		String deadUrl = "http://localhost:" + free.getLocalPort();
		// Reinitialises ProtocolInteractive with an app whose user URL is that port, so the next
		// request for the list fails.
		ProtocolInteractive.init(new BaseApp() {
			public String getAppName() {
				return "";
			}

			public String getUserURl() {
				return deadUrl;
			}
		});
		activity.selectItem(0, "public");
		idle(50);
		TextView status = (TextView) activity.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.global_status);
		await(() -> activity.getString(R.string.global_failed).equals(status.getText().toString()));
		assertEquals(View.VISIBLE, status.getVisibility());
	}

	@Test
	public void pagesFollowTheLayoutShowTheChosenCellAndALongPressDragSwapsTwoCells() throws Exception {
		showPreview();
		EventBus.getDefault().post(channels(2));
		idle(50);
		PlayItemContainer first = cell(0);
		int w = preview.gridview.getWidth();
		long t = SystemClock.uptimeMillis();
		// The down is held for 600 ms of looper time, making a long press; the move then carries
		// the cell half a width to the right.
		touch(preview.gridview, MotionEvent.ACTION_DOWN, 5, 5, t);
		idle(600);
		touch(preview.gridview, MotionEvent.ACTION_MOVE, w / 2 + 5, 5, t + 700);
		touch(preview.gridview, MotionEvent.ACTION_UP, w / 2 + 5, 5, t + 750);
		// The dragged cell and the cell it landed on swap places, so channel 1 is now first.
		assertSame(first, cell(1));
		assertEquals(1, cell(0).getItem().getChannel());

		// Page 1 starts with cell 4, as the assert shows: 1 × 4 = 4.
		preview.gridview.setCurrentPage(1);
		tap();
		assertSame(cell(4), preview.gridAdapter.currentChooseItem);
		// Cell 4 has no channel, since only two were posted, and tapping it also starts the
		// channel list.
		assertEquals(ChannelListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		find(R.id.liveview_page_one_img).performClick();
		// With one cell per page, the chosen cell 4 shows as page 5 of 16.
		assertEquals("5/16", page());
	}

	@Test
	public void stopStopsEveryCellAQuickSecondClickIsRefusedAndReplayStartsThemAgain() throws Exception {
		showPreview();
		EventBus.getDefault().post(channels(2));
		await(() -> playing(0) && playing(1));
		preview.ckStop.performClick();
		assertTrue(preview.ckStop.isChecked());
		assertFalse(cell(0).isConnected() || cell(1).isConnected());
		// A second click this soon is refused with kToast_Noquick, and the box stays checked.
		preview.ckStop.performClick();
		assertTrue(preview.ckStop.isChecked());
		assertEquals(activity.getString(R.string.kToast_Noquick), ShadowToast.getTextOfLatestToast());
		PlayItemContainer stopped = cell(0);
		// After a second of waiting the click is accepted, and playback starts again in new cell
		// objects that keep the channel order.
		idle(1000);
		preview.ckStop.performClick();
		assertFalse(preview.ckStop.isChecked());
		assertNotSame(stopped, cell(0));
		assertEquals(1, cell(1).getItem().getChannel());
		await(() -> playing(0) && playing(1));
	}

	@Test
	@Config(qualifiers = "land")
	public void aPreviewFirstBuiltInLandscapeStops() throws Exception {
		showPreview();
		EventBus.getDefault().post(channels(1));
		await(() -> playing(0));
		find(R.drawable.liveview_stop_selector).performClick();
		assertFalse(cell(0).isConnected());
	}

	@Test
	public void talkAndListenExcludeEachOtherAndNeedAPlayingCell() throws Exception {
		showPreview();
		CheckBox listen = (CheckBox) find(R.drawable.liveview_sound_selector);
		CheckBox talk = (CheckBox) find(R.drawable.liveview_voicetalk_selector);
		// With no playing cell, talk is refused with kErrorStartIntercomFail and stays unchecked.
		talk.performClick();
		assertFalse(talk.isChecked());
		assertEquals(activity.getString(R.string.kErrorStartIntercomFail), ShadowToast.getTextOfLatestToast());
		EventBus.getDefault().post(channels(1));
		await(() -> playing(0));
		listen.performClick();
		// Turning talk on turns listen off, and turning listen back on turns talk off.
		talk.performClick();
		assertTrue(talk.isChecked());
		assertFalse(listen.isChecked());
		listen.performClick();
		assertTrue(listen.isChecked());
		assertFalse(talk.isChecked());
	}

	@Test
	public void presetsAreCappedAt256() throws Exception {
		showPreview();
		EventBus.getDefault().post(channels(1));
		await(() -> playing(0));
		find(R.drawable.liveview_ptz_selector).performClick();
		find(R.id.ptz_preset_point).performClick();
		idle(50);
		for (View picker : new View[] {preview.hundred_picker_view, preview.ten_picker_view, preview.one_picker_view}) {
			// Each picker is dragged from its bottom edge to four heights above its top, past its
			// last value, and the three digits read 256.
			drag(picker, SystemClock.uptimeMillis(), 5, picker.getHeight(), 5, -4 * picker.getHeight());
		}
		assertEquals("256", preview.hundred_picker_view.getSelectedText() + preview.ten_picker_view.getSelectedText()
				+ preview.one_picker_view.getSelectedText());
	}
}

