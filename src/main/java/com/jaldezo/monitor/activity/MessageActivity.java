/*
 * Shows a full-screen alarm for the queued push messages in MonitorApp.mBeanCollections.alarList
 * and plays a looping alarm sound. The first queued message is displayed, and "cancel" removes it
 * and moves on to the next one until the queue is empty. "See" opens MainActivity and, from a
 * background thread, posts a MessageReceivePush and then the matching device list over EventBus.
 * The static showMessage flag is true from init until onDestroy.
 */
package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.PushMessage;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;
import com.jaldezo.monitor.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;

public class MessageActivity extends Activity {
	private TextView JBInfoType;
	private TextView JBInfoTime;
	private TextView JBInfoDev;
	private TextView JBInfoChan;
	private final String TAG = "MessageActivity";
	/**
	 * A static alias of the app-wide alarm queue, so every remove here also changes the queue
	 * shared with other code.
	 */
	private static LinkedList<PushMessage> alarList = MonitorApp.mBeanCollections.alarList;
	MediaPlayer alarmAudio;
	private String channelId;
	private PushMessage alarmMessage;
	public static boolean showMessage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置显示布局
		setContentView(R.layout.layout_message2);
		// 获取widget
		channelId = getIntent().getStringExtra("channelid");
		getWidget();
		// 初始化数据
		init();
	}

	private void getWidget() {
		JBInfoType = (TextView) findViewById(R.id.JBInfo_type);
		JBInfoTime = (TextView) findViewById(R.id.JBInfo_time);
		JBInfoDev = (TextView) findViewById(R.id.JBInfo_device);
		JBInfoChan = (TextView) findViewById(R.id.JBInfo_channelid);
	}

	private void init() {

		showMessage = true;

		// MediaPlayer.create can return null, so playback is guarded. The sound loops until it is
		// released, either when the queue empties or in onDestroy.
		alarmAudio = MediaPlayer.create(this, R.raw.alarm);
		if (alarmAudio != null) {
			alarmAudio.setLooping(true);
			alarmAudio.start();
		}

		// LinkedList.getFirst throws NoSuchElementException on an empty list, so this activity
		// must only be started while at least one message is queued.
		alarmMessage = alarList.getFirst();

		if (alarmMessage != null) {
			JBInfoType.setText(alarmMessage.type());
			JBInfoTime.setText(alarmMessage.alarmTime());
			JBInfoDev.setText("From " + alarmMessage.gid());
			// The channel is shown 1-based: the channel id "0" is displayed as the channel name
			// followed by 1. channelId must parse as an integer or this throws.
			JBInfoChan.setText(getResources().getString(R.string.kchannelname)
					+ (Integer.valueOf(channelId) + 1));

			Button seeJBButton = (Button) findViewById(R.id.seeJB);
			seeJBButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("comfrom", "alarm");
					bundle.putString("gid", alarmMessage.gid());
					bundle.putString("channelid", channelId);

					Intent intent = new Intent(MessageActivity.this, MainActivity.class);
					MessageActivity.this.startActivity(intent);
					LogUtil.v(MonitorApp.tag, "gid=" + alarmMessage.gid());
					
					// Collects at most one DeviceInfo, for the first device whose devno equals the
					// alarm's gid. If no device matches, an empty list is posted.
					final ArrayList<DeviceInfo> selectedChildren = new ArrayList<DeviceInfo>();
					DeviceInfo child = new DeviceInfo();
					for (BeanCollections.DeviceBean device : MonitorApp.mBeanCollections.dlist) {
						if (device.devno.equals(alarmMessage.gid())) {
							child.setChannel(Integer.valueOf(channelId));
							child.setDevname(device.devname);
							child.setDevuser(device.devuser);
							child.setDevpwd(device.devpwd);
							child.setDevno(device.devno);
							child.setGidtype(device.gidtype);
							selectedChildren.add(child);
							LogUtil.v(MonitorApp.tag, "devname="+ child.getDevname()+" devno = "+ child.getDevno());
							break;
						}
					}
					
					// Waits 500 ms before the first event and another 1000 ms before the device
					// list, giving the MainActivity that was just started time to come up before
					// it is sent the MessageReceivePush and then the list.
					new Thread() {
						public void run() {
							SystemClock.sleep(500);
							EventBus.getDefault().post(new MessageReceivePush());
							SystemClock.sleep(1000);
							EventBus.getDefault().post(selectedChildren);
						};
					}.start();
					alarList.remove(alarmMessage);
					MessageActivity.this.finish();
				}
			});

			Button caneJBButton = (Button) findViewById(R.id.caneJB);
			caneJBButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					alarList.remove(alarmMessage);
					// After removing the current message, either closes the screen (releasing the
					// sound first) or shows the next queued message in place.
					if (alarList == null || alarList.size() == 0) {

						if (alarmAudio != null) {
							alarmAudio.release();
							alarmAudio = null;
						}
						finish();
					} else {
						PushMessage alarmMsg = alarmMessage = alarList.getFirst();
						JBInfoType.setText(alarmMsg.type());
						JBInfoTime.setText(alarmMsg.alarmTime());
						JBInfoDev.setText("From " + alarmMsg.gid());
						// For later messages the channel comes from the message itself, not from
						// the launching intent's "channelid" extra.
						channelId = alarmMsg.channelId();
						JBInfoChan.setText(getResources().getString(R.string.kchannelname)
								+ (Integer.valueOf(channelId) + 1));
					}
				}
			});
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back drops the displayed message from the queue before finishing. The key event is still
		// passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			alarList.remove(alarmMessage);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Releases the player if the cancel path has not already released it, then clears
		// showMessage.
		if (alarmAudio != null) {
			alarmAudio.release();
			alarmAudio = null;
		}

		Log.d(TAG, "onDestroy");
		showMessage = false;
	}
	
	public class MessageReceivePush {
	}

}
