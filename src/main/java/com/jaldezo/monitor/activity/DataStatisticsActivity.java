/*
 * Shows the received, sent and total byte counts, read again on every resume through
 * FlowCountService.count.
 */
package com.jaldezo.monitor.activity;

import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.flow.FlowCountService;

/** Shows the bytes FlowCountService has counted: received, sent and both together. */
public class DataStatisticsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.data_statistics);
		setContentView(R.layout.data_statistics_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// count also adds the traffic since its last call to the stored totals, so this screen is
		// up to date even while the service is between ticks.
		long[] flow = FlowCountService.count(this);
		show(R.id.flow_received_text, flow[0]);
		show(R.id.flow_sent_text, flow[1]);
		// The total is summed here rather than stored.
		show(R.id.flow_total_text, flow[0] + flow[1]);
	}

	private void show(int id, long bytes) {
		((TextView) findViewById(id)).setText(Formatter.formatFileSize(this, bytes));
	}
}
