/*
 * Plays back one channel's recordings on one chosen day. The action bar's right button opens
 * choose, which lists every channel of the user's devices with a date picker and then calls
 * startPlayback. startPlayback builds a VOD cell spanning the day and starts poll, which every 500
 * ms copies the cell's recordings, position and state into the TimeBar, status line and buttons.
 * stopPlayback cancels both runnables and drops the cell, so poll only ever runs while cell is
 * set. A static instance lets other code stop or query the page on screen.
 */
package com.jaldezo.monitor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.BaseApp;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.entity.RemoteFile;
import com.jaldezo.monitor.interactive.BeanCollections.DeviceBean;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;
import com.jaldezo.monitor.ui.component.PlayItemContainer;
import com.jaldezo.monitor.ui.component.TimeBar;
import com.jaldezo.monitor.util.ToastUtil;
import com.jaldezo.monitor.util.ViewUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Playback of one channel's recordings on one day: one PlayItemContainer cell in VOD mode (it
 * searches the day and plays the first recording), a TimeBar that shows the recordings and follows
 * the play position and seeks where it is dropped, pause/resume and slower/faster.
 */
public class FragmentPlayback extends FragmentWithListener implements TimeBar.TimeBarListener {

	/** Speed modes of setRemoteSpeed: negative slows down by its magnitude, 1 is normal. */
	private static final int[] SPEEDS = {-4, -2, 1, 2, 4};
	/**
	 * Interval of poll; releaseBar waits three of these (1.5 s) after an accepted seek.
	 */
	private static final int POLL_MS = 500;

	/** The page on screen, for the static helpers. */
	private static FragmentPlayback instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private FrameLayout cellFrame;
	private TextView status;
	private TimeBar timeBar;
	private Button pause;
	private TextView speed;
	private PlayItemContainer cell;
	private String dayText;

	public FragmentPlayback() {
	}

	/** Stops the playing channel, if any. */
	public static void closePlayingDevice() {
		if (instance != null) {
			instance.stopPlayback();
		}
	}

	/** True while the device gid is connected on this page (searching or playing): the cell shows no refresh icon. */
	public static boolean isDevicePlaying(String gid) {
		// Read once, so every check below is made against the same page.
		FragmentPlayback page = instance;
		return page != null && page.cell != null && page.cell.getItem().getDevno().equals(gid)
				&& page.cell.findViewById(R.id.window_refresh_imageview).getVisibility() != View.VISIBLE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_playback, container, false);
		cellFrame = (FrameLayout) root.findViewById(R.id.playback_cell_frame);
		status = (TextView) root.findViewById(R.id.playback_status);
		timeBar = (TimeBar) root.findViewById(R.id.playback_timebar);
		timeBar.setTimeBarListener(this);
		pause = (Button) root.findViewById(R.id.playback_pause);
		speed = (TextView) root.findViewById(R.id.playback_speed);
		pause.setOnClickListener(this);
		root.findViewById(R.id.playback_slower).setOnClickListener(this);
		root.findViewById(R.id.playback_faster).setOnClickListener(this);
		instance = this;
		showControls();
		return root;
	}

	@Override
	public void onDestroyView() {
		// Stopped before instance is cleared, so the cell and both runnables go with the view.
		stopPlayback();
		// Only cleared when it still points here, so a newer page's registration survives this one
		// being destroyed.
		if (instance == this) {
			instance = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (cell != null) {
			// A rotation changes the display metrics, so the cell is resized to the new box and
			// its video refitted.
			int[] size = cellSize();
			cell.setLayoutParams(new FrameLayout.LayoutParams(size[0], size[1]));
			cell.resetVideoSize();
		}
	}

	@Override
	public void onClick(View v) {
		// The action bar's right button works with or without a cell; the playback buttons are
		// ignored until one exists.
		if (v.getId() == R.id.action_right_bto) {
			choose();
		} else if (cell == null) {
			return;
		} else if (v.getId() == R.id.playback_pause) {
			if (cell.isRemoteFilePlaying()) {
				cell.remotePause();
			} else {
				cell.remoteResume();
			}
		} else {
			// Index of the current speed, or the middle (1, normal) when it is not in SPEEDS.
			// Example: at -2 (index 1), slower moves to index 0 and sets -4; at 4 (index 4),
			// faster would give 5 and is ignored.
			int i = SPEEDS.length / 2;
			for (int k = 0; k < SPEEDS.length; k++) {
				if (SPEEDS[k] == cell.getRemoteSpeed()) {
					i = k;
				}
			}
			i += v.getId() == R.id.playback_faster ? 1 : -1;
			if (i >= 0 && i < SPEEDS.length) {
				cell.setRemoteSpeed(SPEEDS[i]);
			}
		}
		showControls();
	}

	/** The chooser: every channel of the user's devices, and a day. */
	private void choose() {
		// dlist when MonitorApp.loginInstance is set, otherwise nativeDeviceList.
		List<DeviceBean> devices = MonitorApp.loginInstance != null ? BaseApp.mBeanCollections.dlist : BaseApp.mBeanCollections.nativeDeviceList;
		// beans, channels and labels are parallel: row i of the dialog plays beans[i] on channel
		// channels[i].
		final List<DeviceBean> beans = new ArrayList<DeviceBean>();
		final List<Integer> channels = new ArrayList<Integer>();
		List<String> labels = new ArrayList<String>();
		if (devices != null) {
			for (DeviceBean bean : devices) {
				// A device with chanums "4" gives four rows, labelled channel 1 to 4 but carrying
				// channels 0 to 3.
				int count = 1;
				try {
					count = Math.max(1, Integer.parseInt(bean.chanums.trim()));
				} catch (Exception e) {
					// no or bad channel count: one channel
				}
				for (int ch = 0; ch < count; ch++) {
					beans.add(bean);
					channels.add(ch);
					labels.add(bean.devname + " - " + getString(R.string.kchannelname) + (ch + 1));
				}
			}
		}
		if (beans.isEmpty()) {
			ToastUtil.showToast(getActivity(), R.string.playback_no_device);
			return;
		}
		View view = View.inflate(getActivity(), R.layout.playback_choose, null);
		final ListView list = (ListView) view.findViewById(R.id.playback_choose_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, labels));
		list.setItemChecked(0, true);
		final DatePicker date = (DatePicker) view.findViewById(R.id.playback_choose_date);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.playback_choose_title).setView(view)
				.setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty selection (-1) falls back to the first row.
						int i = Math.max(0, list.getCheckedItemPosition());
						// DatePicker months are 0-based like Calendar's, so they pass straight
						// through; the time is midnight.
						Calendar day = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDayOfMonth());
						startPlayback(beans.get(i), channels.get(i), day);
					}
				}).setNegativeButton(R.string.kCancel, null).show();
	}

	/** One cell in VOD mode over the whole day: it searches the day and plays the first recording. */
	private void startPlayback(DeviceBean bean, int channel, Calendar day) {
		// Any earlier cell is stopped and removed first, so only one cell and one poll ever run.
		stopPlayback();
		// Without a gidtype, a devno containing ':' is given type "2", any other "1".
		String gidtype = bean.gidtype != null ? bean.gidtype : bean.devno.contains(":") ? "2" : "1";
		DeviceInfo item = new DeviceInfo(bean.devno, bean.devname, bean.devuser, bean.devpwd, channel,
				getString(R.string.kchannelname) + (channel + 1), gidtype);
		item.setVodStartTime(day.getTime());
		// The VOD range is the whole day, from midnight to the next midnight, for example the 5th
		// 00:00 to the 6th 00:00.
		day.add(Calendar.DAY_OF_MONTH, 1);
		item.setVodEndTime(day.getTime());
		dayText = DateFormat.getDateInstance().format(item.getVodStartTime());
		status.setText(getString(R.string.playback_searching, dayText));
		// The bar is cleared and centred on the day's start until poll finds recordings.
		timeBar.reset();
		timeBar.setCenterTime(item.getVodStartTime().getTime());

		cell = (PlayItemContainer) View.inflate(getActivity(), R.layout.live_grid_item, null);
		int[] size = cellSize();
		// setItem sizes the video from these exact pixel params.
		cell.setLayoutParams(new FrameLayout.LayoutParams(size[0], size[1]));
		cellFrame.addView(cell);
		cell.setItem(item);
		handler.postDelayed(poll, POLL_MS);
		showControls();
	}

	private void stopPlayback() {
		// Both runnables are removed before cell is nulled, since poll reads cell without a check.
		handler.removeCallbacks(poll);
		handler.removeCallbacks(releaseBar);
		if (cell != null) {
			cell.stop();
			cellFrame.removeView(cell);
			cell = null;
			// Clearing the bar's files also lets poll recentre on the first recording of the next
			// playback.
			timeBar.setRemoteFiles(null);
			timeBar.reset();
			status.setText(R.string.playback_choose);
			showControls();
		}
	}

	/** Full width, 16:10, leaving room for the bar and the buttons below. */
	private int[] cellSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// On a 1080x1920 px portrait screen where 160 dp is 480 px: min(1080*10/16 = 675, 1920 -
		// 480 = 1440) gives 675 px high. In landscape 1920x1080 it is min(1200, 600) = 600. The
		// height never drops below 90 dp.
		int height = Math.min(dm.widthPixels * 10 / 16, dm.heightPixels - ViewUtil.dip2px(getActivity(), 160));
		return new int[] {dm.widthPixels, Math.max(height, ViewUtil.dip2px(getActivity(), 90))};
	}

	private void showControls() {
		pause.setText(cell != null && cell.isRemoteFilePlaying() ? R.string.playback_pause : R.string.play);
		int s = cell != null ? cell.getRemoteSpeed() : 1;
		// Negative speeds read as fractions: -4 shows "1/4", 2 shows "2".
		speed.setText(getString(R.string.playback_speed, s > 0 ? String.valueOf(s) : "1/" + -s));
	}

	/** Follows the cell: the recordings found, the play position, and a day without recordings. */
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			ArrayList<RemoteFile> files = cell.getRemoteFiles();
			if (files != null && !files.isEmpty()) {
				// Only the first time recordings appear (the bar has none yet) does the bar jump
				// to the first one's start.
				if (timeBar.getRemoteFiles() == null) {
					timeBar.setCenterTime(files.get(0).getStartMills());
				}
				timeBar.setRemoteFiles(files);
				status.setText(getString(R.string.playback_found, dayText, files.size()));
			} else if (((TextView) cell.findViewById(R.id.window_bottom_textview)).getText().toString().contains("count: 0")) {
				status.setText(R.string.playback_none);
			}
			if (cell.isRemoteFilePlaying()) {
				timeBar.setCenterTime(cell.getCurrentRemotePosition());
			}
			showControls();
			handler.postDelayed(this, POLL_MS);
		}
	};

	/** Lets the bar follow the position again once a seek has had time to land. */
	private final Runnable releaseBar = new Runnable() {
		@Override
		public void run() {
			timeBar.reset();
		}
	};

	@Override
	public boolean onTimeChoose(long time) {
		if (cell != null && cell.seekRemotePosition(time)) {
			// Accepted: the bar is released 1.5 s later, unless a new touch cancels that in
			// onUserTouchDown.
			handler.postDelayed(releaseBar, 3 * POLL_MS);
			return true;
		}
		// Refused: the bar springs back and follows the position again.
		timeBar.reset();
		ToastUtil.showToast(getActivity(), R.string.playback_refused);
		return false;
	}

	@Override
	public void onUserTouchDown() {
		// A new drag keeps the bar under the finger instead of letting a pending release reset it.
		handler.removeCallbacks(releaseBar);
	}
}
