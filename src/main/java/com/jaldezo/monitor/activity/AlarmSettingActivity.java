/*
 * Lists the devices with an on/off alarm-push switch for each, flips the flags in place on a
 * shared device list, and submits them when the save button is tapped. Saving runs on a worker
 * thread. That thread sends the list through ProtocolInteractive, converts each device to the push
 * library's bean and passes them to PushManager. The push result code is posted on EventBus and
 * handled on the main thread, which closes the wait dialog and shows a message. The EventBus
 * subscription exists only between onResume and onPause.
 */
package com.jaldezo.monitor.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydefen.net.INetResponse;
import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;
import com.jaldezo.monitor.push.PushManager;
import com.jaldezo.monitor.util.DialogUtil;
import com.jaldezo.monitor.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AlarmSettingActivity extends BaseActivity implements android.view.View.OnClickListener, AdapterView.OnItemClickListener{
	ListView listView;
	private ImageButton button_back;
	private ImageButton btn_action_right;
	private TextView textview_title;
	private EquipmentListAdapter equipmentAdapter;
	private int delPosition;
	/**
	 * This is the same list object as MonitorApp.mBeanCollections.dlist, so the toggles made here
	 * change that shared list directly.
	 */
	ArrayList<BeanCollections.DeviceBean> deviceList;
	private DialogUtil mPdWait;
	/**
	 * Keeps the running commit so that a second tap while it is still alive starts nothing new.
	 */
	private Thread processThread;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.kPushSet));
		setContentView(R.layout.alarm_setting_layout);
		getActionBar().setCustomView(R.layout.frame_action_bar);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setDisplayShowCustomEnabled(true);
		initActionBar();
		deviceList = MonitorApp.mBeanCollections.dlist;
		equipmentAdapter = new EquipmentListAdapter();
		listView = (ListView)findViewById(R.id.alarm_setting_list);
		listView.setAdapter(equipmentAdapter);
		mPdWait = new DialogUtil(this);
	}
	
	private void initActionBar() {
		ImageButton btn_action_left = (ImageButton) getActionBar()
				.getCustomView().findViewById(R.id.action_left_bto);
		btn_action_left.setImageResource(R.drawable.back_selector);
		btn_action_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_action_right = (ImageButton) getActionBar()
				.getCustomView().findViewById(R.id.action_right_bto);
		btn_action_right.setImageResource(R.drawable.device_save_s);
		btn_action_right.setOnClickListener(this);
		TextView tv_title = (TextView) getActionBar().getCustomView()
				.findViewById(R.id.action_title_text);
		tv_title.setText(getTitle());
		// A commit reads loginInstance.ua, so the save button is hidden when there is no login.
		if (MonitorApp.loginInstance == null){
			btn_action_right.setVisibility(View.GONE);
		}
	}

	class EquipmentListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list shows as empty.
			return deviceList != null ? deviceList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int currentPos = position;
			ViewHolder holder;
			// A row is inflated only when no recycled view is passed in; its holder is stored as
			// the view tag and reused afterwards.
			if (convertView == null) {
				convertView = ((LayoutInflater) AlarmSettingActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.alarm_setting_list_item, null);
				holder = new ViewHolder();
				holder.devName = (TextView) convertView
						.findViewById(R.id.alarm_setting_device_name_textview);
				holder.pushFlagView = (ImageView) convertView
						.findViewById(R.id.alarm_setting_imageview);
				holder.pushFlag = false;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (deviceList != null){
				LogUtil.v(MonitorApp.tag, "deviceList size = "+deviceList.size()+" postion = "+position+" devname="+deviceList.get(position).devname+" pushflag="+deviceList.get(position).pushflag);
				holder.devName.setText(deviceList.get(position).devname);
				// Only pushflag "1" shows the switch as on; any other value shows it as off.
				if (deviceList.get(position).pushflag.equals("1")) {
					holder.pushFlagView.setImageResource(R.drawable.switch_on_btn);
					holder.pushFlag = true;
				} else {
					holder.pushFlagView.setImageResource(R.drawable.switch_off_btn);
					holder.pushFlag = false;
				}
				holder.pushFlagView.setOnClickListener(new View.OnClickListener() {
					
					// Reads the flag from deviceList at click time rather than from
					// holder.pushFlag: "1" becomes "0" and anything else becomes "1", and the
					// image is swapped to match. The change stays in memory until save is tapped.
					@Override
					public void onClick(View v) {
						// toggle the push flag of this device
						if (deviceList.get(currentPos).pushflag.equals("1")) {
							((ImageView) v).setImageResource(R.drawable.switch_off_btn);
							BeanCollections.DeviceBean bean = deviceList.get(currentPos);
							bean.pushflag="0";
							deviceList.set(currentPos,bean);
						} else {
							((ImageView) v).setImageResource(R.drawable.switch_on_btn);
							BeanCollections.DeviceBean bean = deviceList.get(currentPos);
							bean.pushflag = "1";
							deviceList.set(currentPos,bean);
						}
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			TextView devName;
			boolean pushFlag;
			ImageView pushFlagView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		LogUtil.v(MonitorApp.tag, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// After unregistering, a result posted while the activity is paused has no subscriber
		// here.
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus calls this on the main thread with the Integer posted from the push callback, and
	 * showMessage maps it to an entry of commit_alarm_set, with -1 giving the first entry.
	 */
	public void onEventMainThread(Integer result) {
		mPdWait.dismiss();
		MonitorApp.showMessage(R.array.commit_alarm_set, result);
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.button_back){
			finish();
		}
		else if (v.getId()==R.id.action_right_bto){
			commitAlarmSet();
		}
	}
	
	private void commitAlarmSet(){

		// A new thread starts only when none exists yet or the previous one has finished.
		if (processThread == null || !processThread.isAlive()) {
			processThread = new Thread() {
				@Override
				public void run() {
					String ua = MonitorApp.loginInstance.ua;
					// The protocol request is sent first, and the push registration follows after
					// it on the same thread.
					ProtocolInteractive.getInstance().alarmSetting(ua, "", deviceList);
					List<com.sydefen.net.BeanCollections.DeviceBean> devices = new ArrayList<>();
					for (int x=0;x<deviceList.size();x++){
						BeanCollections.DeviceBean data = deviceList.get(x);
						com.sydefen.net.BeanCollections.DeviceBean bean =  new com.sydefen.net.BeanCollections.DeviceBean();
						bean.comid = data.comid;
						bean.devname = data.devname;
						bean.devno  = data.devno;
						// pushflag becomes the push bean's flag, while comid, devname and devno
						// are copied unchanged.
						bean.flag   = data.pushflag;
						devices.add(bean);
					}
					PushManager.setPushSever(devices, new INetResponse(){
						@Override
						public void onResult(int i) {
							// The int is boxed to an Integer, which routes it to
							// onEventMainThread.
							EventBus.getDefault().post(i);
						}
					});
				}
			};
			processThread.start();
			// The wait dialog opens once the thread has started, and it is dismissed only in
			// onEventMainThread.
			mPdWait.showDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

}
