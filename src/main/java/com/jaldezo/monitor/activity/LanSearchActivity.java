/*
 * Searches the local network for devices and lets the user pick one that is not yet in the app's
 * device list, returning its gid to the calling activity. onCreate builds the UI, then initData
 * collects the known device numbers, binds the adapter to mData, starts a LanSearcher with this
 * activity as listener and shows a wait dialog. Each onSearched call appends a row to mData, and
 * onSearchFinish posts REFRESH so the handler redraws the list, closes the dialog and shows a
 * toast if nothing was found. Tapping a row flagged isHas true sets RESULT_OK with the gid under
 * LANSEARCHRESULT and finishes.
 */
package com.jaldezo.monitor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.Configure;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.util.DialogUtil;
import com.jaldezo.monitor.util.ToastUtil;
import com.jaldezo.monitor.util.ViewUtil;

import glnk.client.GlnkClient;
import glnk.client.LanSearcher;
import glnk.client.OnLanSearchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LanSearchActivity extends BaseActivity implements OnLanSearchListener {
	/**
	 * Extra key under which the chosen gid is returned in the result intent.
	 */
	public static final String LANSEARCHRESULT = "lansearchresult";
	private final static int REFRESH = 5;
	private LinearLayout llWaitPlease;
	private ListView mLvResult = null;
	private ListViewAdapter mAdapter = null;
	/**
	 * Each row holds "gid", "ip" and "isHas"; the adapter holds this same list instance, so rows
	 * added in onSearched appear only after notifyDataSetChanged runs.
	 */
	private ArrayList<HashMap<String, Object>> mData = null;
	private LanSearcher mLanSearcher = null;
	private ProgressBar progressBar;
	private boolean searching = false;
	private ImageButton button_back;
	/**
	 * Used as a set (key and value are both devno) of devices the app already knows, so search
	 * hits can be marked as known or new.
	 */
	private Map<String, String> deviceMap;
    private DialogUtil mPdWait;
	
	/**
	 * Created with no looper argument, so it binds to the thread that constructs the activity,
	 * which is the main thread; REFRESH is the only message it acts on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
			case REFRESH:
				mAdapter.notifyDataSetChanged();
				mPdWait.dismiss();
				// Also fires when devices answered but every result was dropped by the filter in
				// onSearched.
				if(mData == null || mData.size() <= 0){
					ToastUtil.showToast(LanSearchActivity.this, R.string.kNoDevice);
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lansearch);
		mPdWait = new DialogUtil(this);
		initUI();
		initData();
	}

	/*
	 * initialize the UI
	 */
	private void initUI(){
		mLvResult = (ListView)findViewById(R.id.lv_result);
		ViewUtil.getImageButtonById(this, R.id.button_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void setCentralProgressBarVisible(boolean visible){
		if(visible==true){
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.GONE);
		}
	}

	/*
	 * initialize the data.
	 */
	private void initData(){
		// Filled before the search starts so every onSearched call can classify its gid; duplicate
		// devno entries collapse into one key.
		deviceMap = new HashMap<String, String>();
		if (MonitorApp.mBeanCollections.dlist!=null){
			for (int i = 0; i < MonitorApp.mBeanCollections.dlist.size(); i++) {
				BeanCollections.DeviceBean deviceBean = MonitorApp.mBeanCollections.dlist.get(i);
				deviceMap.put(deviceBean.devno, deviceBean.devno);
			}
		} 
		mData = new ArrayList<HashMap<String,Object>>();
		mAdapter = new ListViewAdapter(this, mData);
		mLvResult.setAdapter(mAdapter);
		mLvResult.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows with isHas true, meaning devices not yet in the list, return a result;
				// tapping a known device does nothing.
				Map<String, Object> map = mData.get(position);
				if(map != null && map.containsKey("isHas")){
					if(Boolean.valueOf(map.get("isHas").toString()) == true){
						Intent intent = new Intent();
						String gid = map.get("gid").toString();
						intent.putExtra(LANSEARCHRESULT, gid);
						setResult(android.app.Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		});
		// The wait dialog shown next is dismissed only by the REFRESH message, which is sent once
		// the search reports it has finished.
		mLanSearcher = new LanSearcher(GlnkClient.getInstance(), this);
		mLanSearcher.start();
		mPdWait.showDialog();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Redraws any rows added while the activity was in the background.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the searcher tied to this listener before the activity goes away.
		mLanSearcher.release();
		mLanSearcher = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSearchFinish() {
		System.out.println("onSearchFinish");
		handler.sendEmptyMessage(REFRESH);
	}

	@Override
	public void onSearched(String gid, String ip) {
		// When AppIsOnlyView is false every result is kept; when true only gids starting with "ch"
		// or "vn", so "vn123" is kept in both modes while "ab1" is kept only in the first.
		if(!Configure.AppIsOnlyView() || (gid != null && (gid.startsWith("ch")||gid.startsWith("vn")))){
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("gid", gid);
			m.put("ip", ip);
			// deviceMap is always set by initData, so every stored row carries "isHas", which
			// getView reads without a check.
			if (deviceMap!=null){
				if(deviceMap.containsKey(gid)){
					m.put("isHas", false);
				}else{
					m.put("isHas", true);
				}
			}
			mData.add(m);
		}
	}

	/*
	 * Class for Item
	 */
	class ListViewItem{
		TextView tvName;
	}
	/*
	 * Class for Adapter
	 */
	class ListViewAdapter extends BaseAdapter{
		private Context mContext = null;
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> items = null;
		/*
		 * Constructor
		 */
		public ListViewAdapter(Context context, ArrayList<HashMap<String, Object>> items){
			mContext = context;
			this.items = items;
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// Returns 0 when no list was given, so the ListView draws nothing instead of failing.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from mData by the click handler, not through this method.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewItem item = null;
			// Reuses recycled row views, keeping the TextView lookup in the tag so findViewById
			// runs once per inflated row.
			if(convertView==null){
				item = new ListViewItem();
				convertView = mInflater.inflate(R.layout.item_lan_search_list, null);
				item.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(item);
			}else{
				item = (ListViewItem) convertView.getTag();
			}
			HashMap<String, Object> map = items.get(position);
			item.tvName.setText((String)map.get("gid"));
			
			// Devices already in the list are drawn red and new ones black, matching which rows
			// the click handler accepts.
			if (Boolean.valueOf(map.get("isHas").toString()) == false) {
				item.tvName.setTextColor(Color.RED);
			} else {
				item.tvName.setTextColor(Color.BLACK);
			}
			return convertView;
		}
	}
}
