/*
 * Shows the media folder's images and videos in a sectioned grid and lets the user pick several to
 * share or delete. Each onResume rescans the folder behind a progress dialog. The scan callback
 * sorts the items, numbers them into sections by their time value, reverses them and hands that
 * same list to a new StickyGridAdapter. Later clicks change the list in place and tell the adapter
 * to redraw, so mGirdList and the adapter always share one list. Edit mode decides whether a grid
 * tap toggles a selection or opens the full-screen viewer.
 */
package com.jaldezo.monitor.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.activity.ViewPagerActivity;
import com.jaldezo.monitor.ui.component.ActionSheet;
import com.tonicartos.widget.langtao.FileUtil;
import com.tonicartos.widget.langtao.GridItem;
import com.tonicartos.widget.langtao.ImageDirScanner;
import com.tonicartos.widget.langtao.StickyGridAdapter;
import com.tonicartos.widget.langtao.YMComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class FragmentImageMgr extends FragmentWithListener implements AdapterView.OnItemClickListener {
	private GridView mGridView;
	/**
	 * Empty until the first scan finishes, so clicks that arrive earlier see size zero and return.
	 */
	private ArrayList<GridItem> mGirdList = new ArrayList<GridItem>();
	private ImageDirScanner mDirScanner;
	private ProgressDialog mProgressDialog;
	/**
	 * Static, so section numbers keep rising across scans and across instances of this fragment.
	 */
	private static int section = 1;
	private StickyGridAdapter mAdapter;
	/**
	 * Keeps each time value on the number it was first given, so items with equal times share one
	 * section.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	LinearLayout image_view_toolbar_layout;
	Button image_view_share_btn;
	Button image_view_delete_btn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_mgr, container,
                false);
		image_view_toolbar_layout = (LinearLayout) rootView.findViewById(R.id.image_view_toolbar_layout);
		image_view_share_btn = (Button) rootView.findViewById(R.id.image_view_share_btn);
		image_view_delete_btn = (Button) rootView.findViewById(R.id.image_view_delete_btn);
		image_view_share_btn.setOnClickListener(this);
		image_view_delete_btn.setOnClickListener(this);
		mGridView = (GridView) rootView.findViewById(R.id.asset_grid);
		mGridView.setOnItemClickListener(this);
		
		return rootView;
	}

	@Override
	public void onResume() {
		File dir = new File(MonitorApp.context.getMediaPath());
		mDirScanner = new ImageDirScanner(getActivity(), dir);
		mProgressDialog = ProgressDialog.show(getActivity(), null,
				getResources().getText(R.string.kRefreshing));
		mDirScanner.scanImages(new ImageDirScanner.ScanDirCompleteCallBack() {
			@Override
			public void scanComplete(ArrayList<GridItem> girdList) {
				mProgressDialog.dismiss();
				mGirdList = girdList;
				// Sorting comes before numbering, so sections are handed out in the comparator's
				// order; e.g. sorted times A, A, B on a first scan give sections 1, 1, 2, and a
				// later scan that adds C keeps A=1, B=2 and gives C the next counter value.
				Collections.sort(mGirdList, new YMComparator());
				ListIterator<GridItem> it = mGirdList.listIterator();
				while (it.hasNext()) {
					GridItem mGridItem = it.next();
					String ym = mGridItem.getTime();
					if (!sectionMap.containsKey(ym)) {
						mGridItem.setSection(section);
						sectionMap.put(ym, section);
						section++;
					}else {
						mGridItem.setSection(sectionMap.get(ym));
					}
				}
				// Reversal comes after numbering, so the grid shows the sorted order backwards
				// while section numbers stay as assigned.
				Collections.reverse(mGirdList);
				// The adapter gets mGirdList itself, which is why the selection changes and
				// removals below appear after notifyDataSetChanged.
				mAdapter = new StickyGridAdapter(mGridView.getContext(), mGirdList,mGridView);
				mGridView.setAdapter(mAdapter);

			}
		});
		
		
		super.onResume();
		
		
	}

	@Override
	public void onPause() {
		// The next onResume scans again with a dialog of its own.
		mProgressDialog.dismiss();
		super.onPause();
	}

	/**
	 * False means taps open the viewer; true means taps toggle selection and the share/delete
	 * toolbar is shown.
	 */
	private boolean isEditMode = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_right_bto: {
			// With no items, edit mode is not entered, so the toolbar never appears over an empty
			// grid.
			if (mGirdList == null || mGirdList.size() == 0) {
				return;
			}
			if (isEditMode) {
				((ImageButton)v).setImageResource(R.drawable.device_edit_s);
				image_view_toolbar_layout.setVisibility(View.GONE);
				// Leaving edit mode clears every selection so the next edit session starts with
				// nothing picked.
				for (int i = 0; i < mGirdList.size(); i++) {
					mGirdList.get(i).setSelect(false);
				}
				mAdapter.notifyDataSetChanged();
			}else {
				((ImageButton) v).setImageResource(R.drawable.images_cancel_btn_selector);
				image_view_toolbar_layout.setVisibility(View.VISIBLE);
			}
			isEditMode = !isEditMode;
			break;
			
		}
		case R.id.image_view_share_btn: {
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			boolean hasVideo = false;
			for (GridItem item:mGirdList) {
				if (item.isSelect()) {
					File file = new File(item.getPath());
					if (FileUtil.isVideo(item.getPath())) {
						hasVideo = true;
					}
					uris.add(Uri.fromFile(file));
				}
				
			}
			
			// With nothing selected the intent is still started, carrying an empty stream list.
			Intent intent= new Intent(Intent.ACTION_SEND_MULTIPLE);
			if (hasVideo) {
				intent.setType("*/*");
			}else {
				intent.setType("image/*");
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
			startActivity(intent);
	        break;
		}
		case R.id.image_view_delete_btn:
			ActionSheet.showSheet(getActivity(), new ActionSheet.OnActionSheetSelected() {

				@Override
				public void onClick(int whichButton) {
					switch (whichButton) {
					case 0: {
						// Selected items are gathered first and removed after the loop, because
						// removing from mGirdList inside the for-each would throw
						// ConcurrentModificationException.
						ArrayList<GridItem> items = new ArrayList<GridItem>();
						for (GridItem item:mGirdList) {
							if (item.isSelect()) {
								try {
									File file = new File(item.getPath());
									file.delete();
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The item leaves the list whatever delete() returns.
								items.add(item);
							}
							
						}
						mGirdList.removeAll(items);
						mAdapter.notifyDataSetChanged();
					}
					// Any other button index leaves files and list untouched.
					default:
						break;
					}
					
					
					
				}
			}, null);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isEditMode) {
			if (mGirdList == null || mGirdList.size() == 0) {
				return;
			}
			// position is used directly as an index into mGirdList, the list the adapter was
			// given.
			GridItem item = mGirdList.get(position);
			item.setSelect(!item.isSelect());
			mAdapter.notifyDataSetChanged();
		}else {
			Intent intent = new Intent(getActivity(), ViewPagerActivity.class);
			// The whole list, in its displayed reversed order, goes to the viewer along with the
			// tapped position.
			intent.putExtra("list", mGirdList);
			intent.putExtra("position", position);
			startActivity(intent);
		}
	}
	
	

}
