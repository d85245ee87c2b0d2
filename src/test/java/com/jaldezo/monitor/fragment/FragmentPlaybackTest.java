/*
 * Plays a device's recordings on the playback page, then checks seeking with the TimeBar, pausing,
 * playback speed and stopping. It also checks the rules for a single PlayItemContainer and the
 * sort order of RemoteFile. Playback runs off the main thread, so waitFor alternates main-looper
 * time with short real sleeps until a condition holds. Times come from at, and drag converts a
 * time difference into a finger distance on the bar.
 */
package com.jaldezo.monitor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.BaseApp;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.entity.RemoteFile;
import com.jaldezo.monitor.interactive.BeanCollections.DeviceBean;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;
import com.jaldezo.monitor.ui.component.PlayItemContainer;
import com.jaldezo.monitor.ui.component.TimeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Playback of a day's recordings with the time bar; then the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPlaybackTest {
	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own activity.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/** 2026-12-01 h:m, the day AVS0000001 has recordings on channel 0 (08:00-09:00, 10:00-10:30). */
	private static long at(int h, int m) {
		// GregorianCalendar counts months from zero, and the time is in the default time zone.
		return new GregorianCalendar(2026, 11, 1, h, m).getTimeInMillis();
	}

	/**
	 * Allows up to 300 rounds of 100 ms of looper time, then asserts once more so a timeout fails
	 * on the condition itself.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/** Until the cell plays from..to and the bar shows it. */
	private static void waitFor(PlayItemContainer cell, TimeBar bar, long from, long to) throws Exception {
		// from counts as inside and to as outside; with bar null, only the cell is checked.
		waitFor(() -> cell.isRemoteFilePlaying() && cell.getCurrentRemotePosition() >= from && cell.getCurrentRemotePosition() < to
				&& (bar == null || bar.getCenterTime() >= from && bar.getCenterTime() < to));
	}

	private void choose(int day) {
		// The right action-bar button opens the dialog for choosing a device and a day.
		activity.getActionBar().getCustomView().findViewById(R.id.action_right_bto).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(5, ((ListView) dialog.findViewById(R.id.playback_choose_list)).getCount());
		((DatePicker) dialog.findViewById(R.id.playback_choose_date)).updateDate(2026, 11, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the confirm click, which starts loading that day's recordings.
		ShadowLooper.idleMainLooper();
	}

	/** Drags the bar so that its middle moves from its time to the time t. */
	private static void drag(TimeBar bar, long t) {
		bar.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		// The test treats the bar's width as four hours. With a width of 480 pixels, moving from
		// 08:00 to 10:15 gives (8:00 − 10:15) × 480 / 4 h = −270 pixels, so the finger moves left
		// to go forward in time.
		float dx = (bar.getCenterTime() - t) * bar.getWidth() / (4f * 3600 * 1000);
		long now = SystemClock.uptimeMillis();
		// DOWN and UP come with no MOVE between them and carry the same event time.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
	}

	@Test
	public void playsTheDaySeeksPausesAndStops() throws Exception {
		DeviceBean dev = new DeviceBean();
		dev.devno = "AVS0000001";
		dev.devname = "Front door";
		dev.devuser = "admin";
		dev.devpwd = "123456";
		dev.chanums = "4";
		DeviceBean ip = new DeviceBean();
		ip.devno = "127.0.0.1:8000";
		ip.devname = "IP";
		// With no login in place, the test supplies the device list through nativeDeviceList.
		MonitorApp.loginInstance = null;
		BaseApp.mBeanCollections.nativeDeviceList = new ArrayList<DeviceBean>(Arrays.asList(dev, ip));
		activity.selectItem(3, "Playback");
		ShadowLooper.idleMainLooper();
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		TimeBar bar = (TimeBar) page.findViewById(R.id.playback_timebar);

		choose(1);
		PlayItemContainer cell = (PlayItemContainer) ((ViewGroup) page.findViewById(R.id.playback_cell_frame)).getChildAt(0);
		// The first recording starts at 08:00, so playback starts there, and the bar's centre
		// follows it.
		waitFor(cell, bar, at(8, 0), at(8, 1));
		assertTrue(FragmentPlayback.isDevicePlaying("AVS0000001"));
		assertFalse(FragmentPlayback.isDevicePlaying("AVS0000002"));
		assertEquals(2, bar.getRemoteFiles().size());

		drag(bar, at(10, 15));
		waitFor(cell, bar, at(10, 15), at(10, 16));
		long before = bar.getCenterTime();
		// 09:30 falls in the gap between the two recordings, so the bar keeps its earlier time.
		drag(bar, at(9, 30));
		assertEquals(before, bar.getCenterTime());
		long now = SystemClock.uptimeMillis();
		// A gesture that ends in ACTION_CANCEL does not move the bar's time either.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 300, 10, 0));
		assertEquals(before, bar.getCenterTime());

		page.findViewById(R.id.playback_pause).performClick();
		assertFalse(cell.isRemoteFilePlaying());
		page.findViewById(R.id.playback_pause).performClick();
		assertTrue(cell.isRemoteFilePlaying());
		// One step faster gives speed 2; two steps slower from there end at −2.
		page.findViewById(R.id.playback_faster).performClick();
		assertEquals(2, cell.getRemoteSpeed());
		page.findViewById(R.id.playback_slower).performClick();
		page.findViewById(R.id.playback_slower).performClick();
		assertEquals(-2, cell.getRemoteSpeed());
		FragmentPlayback.closePlayingDevice();
		assertFalse(FragmentPlayback.isDevicePlaying("AVS0000001"));

		// This day has no recordings, so the status shows playback_none and nothing plays.
		choose(2);
		TextView status = (TextView) page.findViewById(R.id.playback_status);
		waitFor(() -> status.getText().toString().equals(activity.getString(R.string.playback_none)));
		assertFalse(FragmentPlayback.isDevicePlaying("AVS0000001"));

		choose(1);
		PlayItemContainer left = (PlayItemContainer) ((ViewGroup) page.findViewById(R.id.playback_cell_frame)).getChildAt(0);
		// Leaving the page ends playback; about three seconds of looper time then let the cell
		// disconnect.
		activity.selectItem(1, "Preview");
		ShadowLooper.idleMainLooper();
		assertFalse(FragmentPlayback.isDevicePlaying("AVS0000001"));
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertFalse(left.isConnected());
		// The list lives in the static BaseApp.mBeanCollections, so it is cleared for the tests
		// that follow.
		BaseApp.mBeanCollections.nativeDeviceList = null;
	}

	@Test
	public void aCellFindsTheRecordingsOfItsRangeAndSeeksOnlyInsideThem() throws Exception {
		// Channel 0 of AVS0000001, asked for 10:00 to 13:00, a range that starts inside the
		// 10:00–10:30 recording.
		DeviceInfo item = new DeviceInfo("AVS0000001", "Front door", "admin", "123456", 0, null, "1");
		item.setVodStartTime(new Date(at(10, 0)));
		item.setVodEndTime(new Date(at(13, 0)));
		PlayItemContainer cell = (PlayItemContainer) View.inflate(activity, R.layout.live_grid_item, null);
		cell.setLayoutParams(new ViewGroup.LayoutParams(320, 200));
		cell.setItem(item);
		// No bar here, so only the cell's own position is awaited.
		waitFor(cell, null, at(10, 0), at(10, 1));
		assertEquals(1, cell.getRemoteFiles().size());
		// Only the 10:00–10:30 recording overlaps the range; its end may differ by less than a
		// second.
		assertEquals(at(10, 30), cell.getRemoteFiles().get(0).getEndMills(), 999);
		// A seek outside the found recordings is refused with false; one inside is accepted, and
		// playback moves there.
		assertFalse(cell.seekRemotePosition(at(9, 30)));
		assertTrue(cell.seekRemotePosition(at(10, 20)));
		waitFor(cell, null, at(10, 20), at(10, 21));
		cell.stop();
	}

	@Test
	public void remoteFilesSortByStart() {
		// The list is out of order on purpose; Collections.sort then uses RemoteFile's own
		// ordering, which the asserts show to be by start time.
		ArrayList<RemoteFile> files = new ArrayList<RemoteFile>(Arrays.asList(new RemoteFile(null, 0, at(10, 0), at(10, 30)),
				new RemoteFile("a", 0, at(8, 0), at(9, 0)), new RemoteFile(null, 0, at(12, 0), at(12, 15))));
		Collections.sort(files);
		assertEquals(at(8, 0), files.get(0).getStartMills());
		assertEquals(at(10, 0), files.get(1).getStartMills());
		assertEquals(at(12, 15), files.get(2).getEndMills());
	}
}
