/*
 * Rebuilds the alarm rows from PushServices on every resume and shows them in a two-line list,
 * with an empty view when there are none. Taps on the settings row open AlarmSettingActivity
 * through the listener set in onCreateView.
 */
package com.jaldezo.monitor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.activity.AlarmSettingActivity;
import com.sydefen.service.AlarmMessage;
import com.sydefen.service.PushServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The alarm page: the alarms received since the app started, newest first (type; time, device,
 * channel), and a row that opens the push settings.
 */
public class FragmentAlarm extends FragmentWithListener {
	private ListView alarmList;

	/**
	 * Fragments need a public no-argument constructor to be re-created by the system.
	 */
	public FragmentAlarm() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
		rootView.findViewById(R.id.alarm_setting_layout).setOnClickListener(this);
		alarmList = (ListView) rootView.findViewById(R.id.alarm_list);
		alarmList.setEmptyView(rootView.findViewById(R.id.alarm_empty));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new adapter is made on each resume, so alarms received while another page was shown
		// appear on return.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (AlarmMessage alarm : PushServices.getReceivedAlarms()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("type", alarm.getTypeName());
			row.put("detail", alarm.getAlarmTime() + "  " + alarm.getDeviceName() + "  "
					+ getString(R.string.kchannelname) + (Integer.valueOf(alarm.getChannelId()) + 1));
			rows.add(row);
		}
		alarmList.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] {"type", "detail"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alarm_setting_layout) {
			startActivity(new Intent(getActivity(), AlarmSettingActivity.class));
		}
	}
}
