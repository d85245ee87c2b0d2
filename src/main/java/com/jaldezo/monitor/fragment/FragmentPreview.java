/*
 * Runs a live-video preview screen: a paged grid of video tiles, a top bar (page-size chooser, PTZ
 * controls, quality radios) and a bottom toolbar of check boxes. onCreateView wraps everything in
 * one LinearLayout and calls onConfigurationChanged, which inflates a fresh layout and runs init
 * for the orientation; init copies checked and visibility state from the old widgets onto the new
 * ones before replacing the fields. Every click, from toolbar, popups or grid tiles, goes through
 * onClick, keyed by view id. Device lists arrive as EventBus events, and a Handler defers bar
 * hiding and first-tile selection. A static instance and playStop flag let other screens query or
 * stop playback.
 */
package com.jaldezo.monitor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.MainActivity;
import com.jaldezo.monitor.MonitorApp;
import com.jaldezo.monitor.activity.ChannelListActivity;
import com.jaldezo.monitor.pagerdraggrid.OnPageChangedListener;
import com.jaldezo.monitor.pagerdraggrid.PagedDragDropGrid;
import com.jaldezo.monitor.pagerdraggrid.example.DeviceInfo;
import com.jaldezo.monitor.pagerdraggrid.example.LivePagedDropGridAdapter;
import com.jaldezo.monitor.ui.component.PageIndicatorsView;
import com.jaldezo.monitor.ui.component.PlayItemContainer;
import com.jaldezo.monitor.ui.component.TouchInterceptLayout;
import com.jaldezo.monitor.ui.component.wheel.NumberPicker;
import com.jaldezo.monitor.util.LogUtil;
import com.jaldezo.monitor.util.ToastUtil;
import com.jaldezo.monitor.util.ViewUtil;

import de.greenrobot.event.EventBus;

import glnk.media.AViewRenderer;

import java.util.ArrayList;

public class FragmentPreview extends FragmentWithListener implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Portrait toolbar icons, in slot order: 0 capture, 1 record, 2 PTZ, 3 quality, 4 stop, 5
	 * sound, 6 voice talk, 7 enlarge. These ids also become the toolbar check boxes' view ids,
	 * which is why onClick switches on R.drawable values. checkBoxs uses the same indices.
	 */
	int[] btoIDs = { R.drawable.liveview_capturepic_selector, R.drawable.liveview_record_selector,
			R.drawable.liveview_ptz_selector, R.drawable.liveview_quality_selector,
			R.drawable.liveview_stop_selector, R.drawable.liveview_sound_selector,
			R.drawable.liveview_voicetalk_selector, R.drawable.liveview_enlarge_selector };

	/**
	 * Landscape icons in the same slot order as btoIDs; only the image changes, the box id always
	 * comes from btoIDs.
	 */
	int[] btoIDsland = { R.drawable.landscape_capturepic_selector, R.drawable.landscape_record_selector,
			R.drawable.landscape_ptz_selector, R.drawable.landscape_quality_selector,
			R.drawable.landscape_stop_selector, R.drawable.landscape_sound_selector,
			R.drawable.landscape_voicetalk_selector, R.drawable.landscape_enlarge_selector };

	LinearLayout rootLayout;
	PagedDragDropGrid gridview;
	TouchInterceptLayout gridview_container;
	FrameLayout topControlBar;
	RelativeLayout bottomToolBar;
	PageIndicatorsView indicatorsView;

	/**
	 * Toolbar boxes by btoIDs slot. A portrait rebuild skips slots 3, 4 and 7, so those keep
	 * whatever box was there before, or null. The code that reads those slots runs only in
	 * landscape.
	 */
	CheckBox[] checkBoxs;
	/**
	 * Portrait-only stop and zoom boxes from the layout; they stand in for slots 4 and 7 and share
	 * those slots' onClick branches.
	 */
	CheckBox ckStop;
	CheckBox ckZoom;

	LivePagedDropGridAdapter gridAdapter;

	LinearLayout ptz_pop_focal_length_frame;
	LinearLayout ptz_pop_focus_frame;
	LinearLayout ptz_pop_aperture_frame;
	LinearLayout ptz_pop_preset_frame;

	ImageButton ptz_pop_focal_length_add;
	ImageButton ptz_pop_focal_length_subtract;
	ImageButton ptz_pop_focus_add;
	ImageButton ptz_pop_focus_subtract;
	ImageButton ptz_pop_aperture_add;
	ImageButton ptz_pop_aperture_subtract;

	Button ptz_pop_preset_set;
	Button ptz_pop_preset_del;
	Button ptz_pop_preset_get;

	// 百，十，个位数
	NumberPicker hundred_picker_view, ten_picker_view, one_picker_view;

	ViewGroup upBarPtz;
	CheckBox ptz_auto;
	CheckBox ptz_focal_length;
	CheckBox ptz_focus;
	CheckBox ptz_aperture;
	CheckBox ptz_preset_point;

	RadioGroup upBarPageChooser;
	RadioGroup upBarQuality;

	/**
	 * Set by the constructor, so the static helpers act on the most recently constructed fragment.
	 */
	private static FragmentPreview instance;

	/**
	 * True while playback is stopped, and it starts true. Stop clicks, device events and
	 * closePlayingDevice update it; onResume and the channel-list intents read it.
	 */
	private static boolean playStop = true;

	public FragmentPreview() {
		instance = this;
	}

	/**
	 * Scans the adapter's current play list for a device number equal to gid. Returns false when
	 * there is no adapter or list. A null instance or null gid throws inside the try, which is
	 * caught and printed, so the result is also false.
	 */
	public static boolean isDevicePlaying(String gid) {
		boolean find = false;
		try {
			ArrayList<DeviceInfo> children = instance.getCurrentPlayChildren();
			if (children != null) {
				for (DeviceInfo deviceInfo : children) {
					if (gid.equals(deviceInfo.getDevno())) {
						find = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return find;
	}

	/**
	 * Stops the adapter's playback on a new background thread and marks playback stopped. Does
	 * nothing without an instance or adapter; any exception is only printed.
	 */
	public static void closePlayingDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (instance != null && instance.gridAdapter != null) {
						instance.gridAdapter.stopPlay();
						playStop = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public ArrayList<DeviceInfo> getCurrentPlayChildren() {
		if (gridAdapter != null) {
			return gridAdapter.getCurrentPlayChildren();
		} else {
			return null;
		}
	}

	/**
	 * rootLayout must exist before onConfigurationChanged, which clears and refills it. init,
	 * reached through that call, creates gridAdapter and gridview, so the first tile can be
	 * selected only afterwards.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = new LinearLayout(mActivity);
		// Registration lets onEventMainThread receive device lists; onDestroyView undoes it.
		EventBus.getDefault().register(this);
		onConfigurationChanged(getResources().getConfiguration());
		if (gridAdapter.currentChooseItem == null) {
			gridAdapter.currentChooseItem = (PlayItemContainer) gridview.getView(0, 0);
			gridAdapter.currentChooseItem.setChecked(true);
		}

		return rootLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Rebuilds the wiring for a freshly inflated layout. Order matters. upBarPtz is replaced
	 * before initPtz reads its boxes and before initScrollTollBar checks its visibility. ckStop is
	 * looked up before initLandView may check it. upBarQuality is replaced before initLandView
	 * sets its visibility. The zoom state is read from the old container before it is replaced.
	 */
	private void init(View rootView, boolean land) {
		topControlBar = (FrameLayout) rootView.findViewById(R.id.liveview_controlbar);
		bottomToolBar = (RelativeLayout) rootView.findViewById(R.id.toolbar_container);
		showBar(true);

		RadioGroup upBarPageChoosernew = (RadioGroup) rootView.findViewById(R.id.liveview_splite_page_frame);
		ViewGroup.LayoutParams params1 = upBarPageChoosernew.getLayoutParams();
		// Portrait stretches the page chooser to the full screen width.
		if (!land) {
			params1.width = MonitorApp.screenWidth;
			upBarPageChoosernew.setLayoutParams(params1);
		}
		if (upBarPageChooser != null) {
			upBarPageChoosernew.check(upBarPageChooser.getCheckedRadioButtonId());
			upBarPageChoosernew.setVisibility(upBarPageChooser.getVisibility());
		} else {
			// First build defaults to the four-tile layout, matching the initial value 2 of
			// lastCheckedMode and currentCheckedMode.
			upBarPageChoosernew.check(R.id.liveview_page_four_img);
		}
		upBarPageChooser = upBarPageChoosernew;

		ViewGroup upBarPtznew = (ViewGroup) rootView.findViewById(R.id.liveview_ptz_frame);
		if (upBarPtz != null) {
			upBarPtznew.setVisibility(upBarPtz.getVisibility());
			// A visible PTZ bar keeps the page chooser hidden, as the PTZ click handler does.
			if (upBarPtz.getVisibility() == View.VISIBLE) {
				upBarPageChooser.setVisibility(View.GONE);
			}
		}
		upBarPtz = upBarPtznew;
		initPtz(rootView);

		RadioGroup upBarQualitynew = (RadioGroup) rootView.findViewById(R.id.liveview_quality_frame);
		if (upBarQuality != null) {
			upBarQualitynew.setVisibility(upBarQuality.getVisibility());
			upBarQualitynew.check(upBarQuality.getCheckedRadioButtonId());
		}
		upBarQuality = upBarQualitynew;

		initScrollTollBar(land, rootView);

		////////////////////////////////////////////////////////////////////////////////////////////////
		ckStop = (CheckBox) rootView.findViewById(R.id.ckBoxStop);
		ckZoom = (CheckBox) rootView.findViewById(R.id.ckBoxZoom);
		indicatorsView = (PageIndicatorsView) rootView.findViewById(R.id.liveview_pageindicator);

		if (land) {
			indicatorsView.setTextColor(0xbbffffff);
		} else {
			indicatorsView.setTextColor(0xbb000000);
		}

		initLandView(land, rootView);

		/////////////////////////////////////////////////////////////////////////////////////////////////
		boolean isInZoomMode = false;
		// Remembered so zoom can be replayed on the new layout at the end of init.
		if (gridview_container != null) {
			isInZoomMode = gridview_container.isInterceptZoom();
		}
		gridview_container = (TouchInterceptLayout) rootView.findViewById(R.id.gridview_container);
		// Empties the old grid of its tiles before the adapter is pointed at the new grid.
		if (gridview != null) {
			gridview.removeAllViews();
		}
		gridview = (PagedDragDropGrid) rootView.findViewById(R.id.gridview);

		// The adapter is created once and outlives rebuilds, so the chosen tile and play state
		// carry across orientation changes.
		if (gridAdapter == null) {
			gridAdapter = new LivePagedDropGridAdapter(mActivity, gridview);
		} else {
			gridAdapter.setGridView(gridview);
		}
		gridview.setAdapter(gridAdapter);
		// Tile clicks reach onClick's default branch.
		gridview.setClickListener(this);
		gridview.setBackgroundColor(0xffcccccc);

		gridview.setOnPageChangedListener(new OnPageChangedListener() {

			@Override
			public void onPageChanged(PagedDragDropGrid sender, int newPageNumber) {
				indicatorsView.setPageInfo(newPageNumber, gridAdapter.pageCount());
			}

			@Override
			public void onPageSizeChanged(PagedDragDropGrid sender, int newPageSize) {
				indicatorsView.setPageInfo(gridview.currentPage(), gridAdapter.pageCount());
			}
		});

		// Maps the chooser's radio ids to resetPages arguments 1 to 4; getUpBarCheckId maps them
		// back. For example, the nine-tile radio gives resetPages(3).
		upBarPageChooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.liveview_page_one_img:
					gridAdapter.resetPages(1);
					break;
				case R.id.liveview_page_four_img:
					gridAdapter.resetPages(2);
					break;
				case R.id.liveview_page_nine_img:
					gridAdapter.resetPages(3);
					break;
				case R.id.liveview_page_sixteen_img:
					gridAdapter.resetPages(4);
					break;
				default:
					break;
				}

				// Leaves zoom when the layout changes. setChecked(true) followed by performClick
				// toggles the box to unchecked and runs onClick's zoom branch, which takes the
				// restore path.
				if (gridview_container != null && gridview_container.isInterceptZoom()) {
					if (!land) {
						ckZoom.setChecked(true);
						ckZoom.performClick();
					} else {
						checkBoxs[7].setChecked(true);
						checkBoxs[7].performClick();
					}
				}

				gridview.notifyDataSetChanged();
				indicatorsView.setPageInfo(gridview.currentPage(), gridAdapter.pageCount());
			}
		});

		// Built once and reused across rebuilds, so resetQualityCheck can detach and reattach the
		// same object.
		if (qualityCheckListener == null) {
			qualityCheckListener = new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Maps radio ids to the modes that resetQualityCheck maps back. Keep
					// both tables in step. An unknown id leaves mode 0.
					int mode = 0;
					switch (checkedId) {
					case R.id.quality_low:
						mode = PlayItemContainer.TLV_VIEWMODE_LLD;
						break;
					case R.id.quality_clear:
						mode = PlayItemContainer.TLV_VIEWMODE_SD;
						break;
					case R.id.quality_high:
						mode = PlayItemContainer.TLV_VIEWMODE_HD;
						break;
					case R.id.quality_fluent:
						mode = PlayItemContainer.TLV_VIEWMODE_LD;
						break;
					default:
						break;
					}

					// A connected tile whose current mode allows switching gets the new mode.
					// Otherwise the radios are put back to the tile's real mode when they differ.
					// With no connected tile the group falls back to clear. That check fires this
					// listener once more, and re-checking the already-checked id is a no-op in
					// RadioGroup, so it does not loop.
					if (gridAdapter.currentChooseItem != null && gridAdapter.currentChooseItem.isConnected()) {
						if (gridAdapter.currentChooseItem.isCurrentVideoModeEnable()) {
							gridAdapter.currentChooseItem.setVideoMode(mode);
						} else {
							if (gridAdapter.currentChooseItem.getCurrentVideoMode() != mode) {
								resetQualityCheck();
							}
						}
					} else {
						upBarQuality.check(R.id.quality_clear);
					}
				}
			};
		}

		upBarQuality.setOnCheckedChangeListener(qualityCheckListener);

		indicatorsView.setPageInfo(gridview.currentPage(), gridAdapter.pageCount());
		// The adapter is handed the active stop box: landscape slot 4 or portrait ckStop.
		if (land) {
			gridAdapter.setEmptyIndicator(checkBoxs[4]);
		} else {
			gridAdapter.setEmptyIndicator(ckStop);
		}

		// Replays zoom 500 ms after the rebuild. setChecked(false) then performClick toggles the
		// box to checked and runs onClick's zoom-in path against the new views.
		if (isInZoomMode) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!land) {
						ckZoom.setChecked(false);
						ckZoom.performClick();
					} else {
						checkBoxs[7].setChecked(false);
						checkBoxs[7].performClick();
					}
				}
			}, 500);
		}
	}

	/**
	 * Unchecking the old PTZ boxes fires onCheckedChanged, which hides their popups and turns move
	 * interception off. That runs on the old gridview_container, since init replaces it later.
	 */
	private void initPtz(View rootView) {
		if (ptz_auto != null) {
			resetPtzBar();
		}
		ptz_pop_focal_length_frame = (LinearLayout) rootView.findViewById(R.id.ptz_pop_focal_length_frame);
		ptz_pop_focus_frame = (LinearLayout) rootView.findViewById(R.id.ptz_pop_focus_frame);
		ptz_pop_aperture_frame = (LinearLayout) rootView.findViewById(R.id.ptz_pop_aperture_frame);
		ptz_pop_preset_frame = (LinearLayout) rootView.findViewById(R.id.ptz_pop_preset_frame);

		ptz_pop_focal_length_add = (ImageButton) rootView.findViewById(R.id.ptz_pop_focal_length_add);
		ptz_pop_focal_length_subtract = (ImageButton) rootView.findViewById(R.id.ptz_pop_focal_length_subtract);
		ptz_pop_focus_add = (ImageButton) rootView.findViewById(R.id.ptz_pop_focus_add);
		ptz_pop_focus_subtract = (ImageButton) rootView.findViewById(R.id.ptz_pop_focus_subtract);
		ptz_pop_aperture_add = (ImageButton) rootView.findViewById(R.id.ptz_pop_aperture_add);
		ptz_pop_aperture_subtract = (ImageButton) rootView.findViewById(R.id.ptz_pop_aperture_subtract);

		ptz_pop_focal_length_add.setOnClickListener(this);
		ptz_pop_focal_length_subtract.setOnClickListener(this);
		ptz_pop_focus_add.setOnClickListener(this);
		ptz_pop_focus_subtract.setOnClickListener(this);
		ptz_pop_aperture_add.setOnClickListener(this);
		ptz_pop_aperture_subtract.setOnClickListener(this);

		hundred_picker_view = (NumberPicker) rootView.findViewById(R.id.hundred_picker_view);
		ten_picker_view = (NumberPicker) rootView.findViewById(R.id.ten_picker_view);
		one_picker_view = (NumberPicker) rootView.findViewById(R.id.one_picker_view);

		// The hundreds digit is limited to 0 to 2; the tens and ones pickers keep their own data.
		// The three digits together are capped at 256.
		ArrayList<String> stringData = new ArrayList<String>();
		stringData.add("0");
		stringData.add("1");
		stringData.add("2");
		hundred_picker_view.setData(stringData);
		hundred_picker_view.setOnSelectListener(onSelectListener);
		ten_picker_view.setOnSelectListener(onSelectListener);
		one_picker_view.setOnSelectListener(onSelectListener);

		ptz_pop_preset_set = (Button) rootView.findViewById(R.id.ptz_pop_preset_set);
		ptz_pop_preset_del = (Button) rootView.findViewById(R.id.ptz_pop_preset_del);
		ptz_pop_preset_get = (Button) rootView.findViewById(R.id.ptz_pop_preset_get);

		ptz_pop_preset_set.setOnClickListener(this);
		ptz_pop_preset_del.setOnClickListener(this);
		ptz_pop_preset_get.setOnClickListener(this);

		// Looked up inside upBarPtz, so init must assign the new PTZ bar first.
		ptz_auto = (CheckBox) upBarPtz.findViewById(R.id.ptz_auto);
		ptz_focal_length = (CheckBox) upBarPtz.findViewById(R.id.ptz_focal_length);
		ptz_focus = (CheckBox) upBarPtz.findViewById(R.id.ptz_focus);
		ptz_aperture = (CheckBox) upBarPtz.findViewById(R.id.ptz_aperture);
		ptz_preset_point = (CheckBox) upBarPtz.findViewById(R.id.ptz_preset_point);

		ptz_auto.setOnCheckedChangeListener(this);
		ptz_focal_length.setOnCheckedChangeListener(this);
		ptz_focus.setOnCheckedChangeListener(this);
		ptz_aperture.setOnCheckedChangeListener(this);
		ptz_preset_point.setOnCheckedChangeListener(this);
	}

	/**
	 * Adds one 72 dp-wide box per toolbar slot to the scroll bar, all sharing a single
	 * LayoutParams. Portrait skips quality, stop and enlarge (slots 3, 4, 7) because ckStop and
	 * ckZoom take those roles. A box copies the checked state of the previous box in its slot; on
	 * the first build the stop control starts checked.
	 */
	private void initLandView(boolean isLand, View rootView) {
		LinearLayout scrollInnerLayout = (LinearLayout) rootView.findViewById(R.id.base_toolbar_inner_layout);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtil.dip2px(mActivity, 72),
				ViewGroup.LayoutParams.MATCH_PARENT);

		if (checkBoxs == null) {
			checkBoxs = new CheckBox[btoIDs.length];
		}
		for (int i = 0; i < btoIDs.length; i++) {
			if (!isLand && (i == 3 || i == 4 || i == 7)) {// 竖屏不在工具栏中添加画质、停止、放大按钮
				continue;
			}
			CheckBox cBox = new CheckBox(mActivity);
			if (isLand) {
				cBox.setButtonDrawable(btoIDsland[i]);
			} else {
				cBox.setButtonDrawable(btoIDs[i]);
			}

			int resID = btoIDs[i];
			cBox.setId(resID); // 以竖屏图标资源id作为控件id
			cBox.setOnClickListener(this);
			cBox.setLayoutParams(layoutParams);
			if (checkBoxs[i] != null) {
				cBox.setChecked(checkBoxs[i].isChecked());
			} else if (i == 4) {// stop按钮
				if (isLand) {
					cBox.setChecked(true);
				} else {
					ckStop.setChecked(true);
				}
			}
			checkBoxs[i] = cBox;
			scrollInnerLayout.addView(cBox);
		}

		// In landscape the quality radios stay hidden until the quality box opens them; in
		// portrait they are always shown.
		if (isLand) {
			upBarQuality.setVisibility(View.GONE);
		} else {
			ckStop.setLayoutParams(layoutParams);
			ckZoom.setLayoutParams(layoutParams);
			ckStop.setOnClickListener(this);
			ckZoom.setOnClickListener(this);
			upBarQuality.setVisibility(View.VISIBLE);
		}
	}

	private void initScrollTollBar(boolean isLand, View rootView) {
		// Both orientations hold the toolbar's scroller; only portrait snaps it by pages.
		scrollTollBar = (HorizontalScrollView) rootView.findViewById(R.id.hs_control_view);
		scollContainer = (RelativeLayout) rootView.findViewById(R.id.scollview_container);
		if (!isLand) {
			// On finger lift, snaps the scroller to one of two pages, scroll 0 or screenWidth;
			// scollRight true means it rests on the first page. For example, with screenWidth 1080
			// on the first page, lifting at scrollX 120 (more than 108) moves to 1080. On the
			// second page, lifting at 900 (less than 972) returns to 0. Returning true consumes
			// ACTION_UP, so the view's own fling does not run.
			scrollTollBar.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					boolean handled = false;
					HorizontalScrollView sv = (HorizontalScrollView) v;
					switch (ev.getAction()) {
					case MotionEvent.ACTION_UP:
						if (scollRight) {
							if (sv.getScrollX() > MonitorApp.screenWidth / 10) {
								sv.smoothScrollTo(MonitorApp.screenWidth, 0);
								scollRight = false;
							} else {
								sv.smoothScrollTo(0, 0);
							}
						} else {
							if (sv.getScrollX() < MonitorApp.screenWidth * 9 / 10) {
								sv.smoothScrollTo(0, 0);
								scollRight = true;
							} else {
								sv.smoothScrollTo(MonitorApp.screenWidth, 0);
							}
						}
						handled = true;
						break;

					default:
						break;
					}
					return handled;
				}
			});
			// The second page is made exactly one screen wide, so scrolling to screenWidth lands
			// at its start.
			LinearLayout scrollLy = (LinearLayout) rootView.findViewById(R.id.scoll_page_two);
			ViewGroup.LayoutParams params2 = scrollLy.getLayoutParams();
			params2.width = MonitorApp.screenWidth;
			scrollLy.setLayoutParams(params2);
			if (upBarPtz.getVisibility() == View.VISIBLE) {
				setScrollTollBarVisible(View.GONE);
			}
		}
	}

	/**
	 * After any picker stops, joins the three digits, for example "2","7","3" into 273. Anything
	 * above 256 moves the tens and ones pickers with setDefault(5) and setDefault(6), the digits
	 * of the 256 cap.
	 */
	NumberPicker.OnSelectListener onSelectListener = new NumberPicker.OnSelectListener() {

		@Override
		public void endSelect(int id, String text) {
			String current = hundred_picker_view.getSelectedText() + ten_picker_view.getSelectedText()
					+ one_picker_view.getSelectedText();
			if (Integer.parseInt(current) > 256) {
				ten_picker_view.setDefault(5);
				one_picker_view.setDefault(6);
			}
		}

		@Override
		public void selecting(int id, String text) {
		}
	};

	/**
	 * Joins the three picker digits and parses them; leading zeros are fine, so "0","4","2" gives
	 * 42. Values above 256 are clamped to 256, and the pickers are moved as in onSelectListener.
	 */
	private int getPresetNumber() {
		String current = hundred_picker_view.getSelectedText() + ten_picker_view.getSelectedText()
				+ one_picker_view.getSelectedText();
		int number = Integer.parseInt(current);
		if (number > 256) {
			ten_picker_view.setDefault(5);
			one_picker_view.setDefault(6);
			number = 256;
		}
		return number;
	}

	/**
	 * Each box that was checked fires onCheckedChanged when cleared, so its popup hides, and
	 * clearing the auto box also ends move interception.
	 */
	private void resetPtzBar() {
		ptz_auto.setChecked(false);
		ptz_focal_length.setChecked(false);
		ptz_focus.setChecked(false);
		ptz_aperture.setChecked(false);
		ptz_preset_point.setChecked(false);
	}

	/**
	 * Makes the five PTZ boxes mutually exclusive. Checking one clears the others, each of which
	 * then runs its own unchecked branch and hides its popup. Auto mode binds the currently chosen
	 * tile to the grid container and turns on move interception. The tile bound is the one chosen
	 * at check time.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.ptz_auto:
			if (isChecked) {
				ptz_focal_length.setChecked(false);
				ptz_focus.setChecked(false);
				ptz_aperture.setChecked(false);
				ptz_preset_point.setChecked(false);
				gridview_container.setItemContainer(gridAdapter.currentChooseItem);
				gridview_container.setInterceptMove(true);
			} else {
				gridview_container.setInterceptMove(false);
			}
			break;
		case R.id.ptz_focal_length:
			if (isChecked) {
				ptz_pop_focal_length_frame.setVisibility(View.VISIBLE);
				ptz_auto.setChecked(false);
				ptz_focus.setChecked(false);
				ptz_aperture.setChecked(false);
				ptz_preset_point.setChecked(false);
			} else {
				ptz_pop_focal_length_frame.setVisibility(View.GONE);
			}
			break;
		case R.id.ptz_focus:
			if (isChecked) {
				ptz_pop_focus_frame.setVisibility(View.VISIBLE);
				ptz_auto.setChecked(false);
				ptz_focal_length.setChecked(false);
				ptz_aperture.setChecked(false);
				ptz_preset_point.setChecked(false);
			} else {
				ptz_pop_focus_frame.setVisibility(View.GONE);
			}
			break;
		case R.id.ptz_aperture:
			if (isChecked) {
				ptz_pop_aperture_frame.setVisibility(View.VISIBLE);
				ptz_auto.setChecked(false);
				ptz_focal_length.setChecked(false);
				ptz_focus.setChecked(false);
				ptz_preset_point.setChecked(false);
			} else {
				ptz_pop_aperture_frame.setVisibility(View.GONE);
			}
			break;
		case R.id.ptz_preset_point:
			if (isChecked) {
				ptz_pop_preset_frame.setVisibility(View.VISIBLE);
				ptz_auto.setChecked(false);
				ptz_focal_length.setChecked(false);
				ptz_focus.setChecked(false);
				ptz_aperture.setChecked(false);
			} else {
				ptz_pop_preset_frame.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Toolbar boxes carry drawable ids, so cases mix R.drawable and R.id. The portrait ckZoom and
	 * ckStop share branches with the enlarge and stop slots. Grid tiles have no fixed id and fall
	 * to default. For check boxes, performClick has already toggled the checked state before this
	 * runs.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.drawable.liveview_alarm_selector:
			break;
		case R.drawable.liveview_capturepic_selector:
			if (gridAdapter.currentChooseItem != null) {
				// The capture result is not acted on.
				if (gridAdapter.currentChooseItem.doCapture(MonitorApp.context.getMediaPath())) {

				}
			}
			break;
		// Zoom works only for a connected chosen tile; otherwise the box is unchecked again.
		// Zooming in hides PTZ and switches to one tile. The container then gets the renderer
		// matrix, the viewport size, the video size and the tile top. Landscape uses the full
		// display minus 19 dp of height. Portrait uses width minus 2 px minus 1 dp, and a height
		// of width*10/16; for example, 1080 wide gives 675 high.
		case R.drawable.liveview_enlarge_selector:
		case R.id.ckBoxZoom:
			CheckBox checkBox = (CheckBox) v;
			if (gridAdapter.currentChooseItem != null && gridAdapter.currentChooseItem.isConnected()) {
				if (checkBox.isChecked()) {
					// 放大
					upBarPtz.setVisibility(View.GONE);
					resetPtzBar();
					// Checking one-tile runs the page listener before setInterceptZoom(true) on
					// the next line, so that listener does not bounce zoom back off.
					upBarPageChooser.check(R.id.liveview_page_one_img);
					gridview_container.setInterceptZoom(true);
					AViewRenderer renderer = gridAdapter.currentChooseItem.getVideoRenderer();

					WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
					int width = wm.getDefaultDisplay().getWidth();
					int height = wm.getDefaultDisplay().getHeight();
					if (isLand) {
						gridview_container.setMatrix(renderer.getMatrix(), width,
								height - ViewUtil.dip2px(getActivity(), 19), renderer.getVideoWidth(),
								renderer.getVideoHeight(), gridAdapter.currentChooseItem.getTop(), null);
					} else {
						gridview_container.setMatrix(renderer.getMatrix(), width - 2 - ViewUtil.dip2px(getActivity(), 1), width *10/16,
								renderer.getVideoWidth(), renderer.getVideoHeight(), gridAdapter.currentChooseItem.getTop(), null);
					}
					// 更新云台按钮状态
					checkBoxs[2].setChecked(false);
					// 更新画质按钮状态
					if (isLand) {
						checkBoxs[3].setChecked(false);
						upBarQuality.setVisibility(View.GONE);
					}

				} else {
					// 恢复
					if (isLand) {
						upBarQuality.setVisibility(View.GONE);
					}
					upBarPtz.setVisibility(View.GONE);
					gridview_container.setInterceptZoom(false);
					gridview_container.clearMatrix();
				}
			} else {
				checkBox.setChecked(false);
			}

			break;
		// Showing the PTZ bar hides the page and quality bars in landscape or the scroller in
		// portrait, and forces one-tile layout. Hiding it clears the PTZ boxes and restores those
		// bars. Either way zoom ends and its box is unchecked.
		case R.drawable.liveview_ptz_selector:
			if (gridAdapter.currentChooseItem != null && gridAdapter.currentChooseItem.isConnected()) {
				if (checkBoxs[2].isChecked()) {
					if (isLand) {
						upBarPageChooser.setVisibility(View.GONE);
						upBarQuality.setVisibility(View.GONE);
					} else {
						setScrollTollBarVisible(View.GONE);
					}
					upBarPtz.setVisibility(View.VISIBLE);
					upBarPageChooser.check(R.id.liveview_page_one_img);
				} else {
					upBarPtz.setVisibility(View.GONE);
					resetPtzBar();
					upBarPageChooser.setVisibility(View.VISIBLE);
					if (isLand) {
						upBarQuality.setVisibility(View.GONE);
					} else {
						setScrollTollBarVisible(View.VISIBLE);
					}
				}
				if (isLand) {
					checkBoxs[3].setChecked(false);
				}
			} else {
				((CheckBox) v).setChecked(false);
			}
			gridview_container.setInterceptZoom(false);
			if (isLand) {
				checkBoxs[7].setChecked(false);
			} else {
				ckZoom.setChecked(false);
			}

			break;
		// Landscape swaps the page chooser and the quality radios in the top bar. Both
		// orientations then leave PTZ and zoom.
		case R.drawable.liveview_quality_selector:
			if (isLand) {
				if (checkBoxs[3].isChecked()) {
					upBarPageChooser.setVisibility(View.GONE);
					upBarQuality.setVisibility(View.VISIBLE);
					upBarPtz.setVisibility(View.GONE);
				} else {
					upBarPageChooser.setVisibility(View.VISIBLE);
					upBarQuality.setVisibility(View.GONE);
					upBarPtz.setVisibility(View.GONE);
				}
				checkBoxs[7].setChecked(false);
			} else {
				ckZoom.setChecked(false);
			}
			resetPtzBar();
			checkBoxs[2].setChecked(false);
			gridview_container.setInterceptZoom(false);
			break;
		// doRecord receives the box so it can set the box's checked state.
		case R.drawable.liveview_record_selector:
			if (gridAdapter.currentChooseItem != null) {
				gridAdapter.currentChooseItem.doRecord((CheckBox) v, MonitorApp.context.getMediaPath());
			} else {
				((CheckBox) v).setChecked(false);
			}
			break;
		// Sound and talk pass each other's boxes, slots 5 and 6, so each action can see the
		// other's box.
		case R.drawable.liveview_sound_selector:
			if (gridAdapter.currentChooseItem != null) {
				boolean result = gridAdapter.currentChooseItem.doTrackHalfDup(checkBoxs[6], (CheckBox) v);
				if (!result) {
					ToastUtil.showToast(mActivity, R.string.kFail);
				}
			} else {
				((CheckBox) v).setChecked(false);
			}
			break;
		// Debounce: a click within 1000 ms of lastClickTimeMills flips the box back, undoing
		// performClick's toggle, and shows a toast. That field is shared with tile taps, so a tile
		// tap under a second earlier also blocks. Stopping sets the indicator to page 0 of 1;
		// replaying restores page 0 of pageCount.
		case R.drawable.liveview_stop_selector:
		case R.id.ckBoxStop:
			Log.i("", "间隔：" + (System.currentTimeMillis() - lastClickTimeMills));
			if (System.currentTimeMillis() - lastClickTimeMills < 1000) {
				if (!isLand) {
					if (ckStop.isChecked()) {
						ckStop.setChecked(false);
					} else {
						ckStop.setChecked(true);
					}
				} else if (checkBoxs[4].isChecked()) {
					checkBoxs[4].setChecked(false);
				} else {
					checkBoxs[4].setChecked(true);
				}
				ToastUtil.showToast(getActivity(), getResources().getString(R.string.kToast_Noquick));
				break;
			}
			lastClickTimeMills = System.currentTimeMillis();
			if (!isLand) {
				if (ckStop.isChecked()) {
					gridAdapter.stopPlay();
					gridview.notifyDataSetChanged();
					indicatorsView.setPageInfo(0, 1);
					playStop = true;
				} else {
					gridAdapter.rePlay();
					gridview.notifyDataSetChanged();
					indicatorsView.setPageInfo(0, gridAdapter.pageCount());
					playStop = false;
				}

			} else {
				if (checkBoxs[4].isChecked()) {
					gridAdapter.stopPlay();
					gridview.notifyDataSetChanged();
					indicatorsView.setPageInfo(0, 1);
					playStop = true;
				} else {
					gridAdapter.rePlay();
					gridview.notifyDataSetChanged();
					indicatorsView.setPageInfo(0, gridAdapter.pageCount());
					playStop = false;
				}
			}
			resetToolBar();
			break;
		case R.drawable.liveview_voicetalk_selector:
			if (gridAdapter.currentChooseItem != null) {
				boolean result = gridAdapter.currentChooseItem.doTalkHalfDup((CheckBox) v, checkBoxs[5]);
				if (!result) {
					ToastUtil.showToast(mActivity, R.string.kErrorStartIntercomFail);
				}

			} else {
				((CheckBox) v).setChecked(false);
			}
			break;
		// Opens the channel list with the stop flag and the devices now in the grid.
		case R.id.action_right_bto:
			Intent intent = new Intent(mActivity, ChannelListActivity.class);
			intent.putExtra("isStop", playStop);
			intent.putExtra("beans", gridAdapter.getCurrentPlayChildren());
			startActivity(intent);
			break;
		// Add and subtract buttons send a step command whose second argument is 4. The three
		// preset buttons send their command with the picker number instead. The first arguments
		// pass through unchanged.
		case R.id.ptz_pop_focal_length_add:
			gridAdapter.currentChooseItem.sentPtzCMD(6, 4);
			break;
		case R.id.ptz_pop_focal_length_subtract:
			gridAdapter.currentChooseItem.sentPtzCMD(5, 4);
			break;
		case R.id.ptz_pop_focus_add:
			gridAdapter.currentChooseItem.sentPtzCMD(7, 4);
			break;
		case R.id.ptz_pop_focus_subtract:
			gridAdapter.currentChooseItem.sentPtzCMD(8, 4);
			break;
		case R.id.ptz_pop_aperture_add:
			gridAdapter.currentChooseItem.sentPtzCMD(13, 4);
			break;
		case R.id.ptz_pop_aperture_subtract:
			gridAdapter.currentChooseItem.sentPtzCMD(14, 4);
			break;
		case R.id.ptz_pop_preset_set:
			gridAdapter.currentChooseItem.sentPtzCMD(17, getPresetNumber());
			break;
		case R.id.ptz_pop_preset_del:
			gridAdapter.currentChooseItem.sentPtzCMD(18, getPresetNumber());
			break;
		case R.id.ptz_pop_preset_get:
			gridAdapter.currentChooseItem.sentPtzCMD(16, getPresetNumber());
			break;

		// Two taps on the same tile within 500 ms toggle between one-tile and the previous layout.
		// For example, in 3x3 the first double tap stores 2 and 3 and checks one-tile. The next
		// double tap stores 3 and sees 1, so getUpBarCheckId(3) restores nine-tile. A double tap
		// leaves lastClickTimeMills unchanged.
		default:
			if (v instanceof PlayItemContainer) {
				PlayItemContainer playItemContainer = (PlayItemContainer) v;
				if (lastClickedView == playItemContainer && System.currentTimeMillis() - lastClickTimeMills < 500) {
					lastCheckedMode = currentCheckedMode;
					currentCheckedMode = gridAdapter.columnCount();
					if(currentCheckedMode != 1){
						upBarPageChooser.check(R.id.liveview_page_one_img);
					}else{
						upBarPageChooser.check(getUpBarCheckId(lastCheckedMode));
					}
				} else {
					lastClickTimeMills = System.currentTimeMillis();
					lastClickedView = playItemContainer;
				}
				// Choosing another tile unchecks the old one and resets the toolbar and quality
				// radios to it. Tapping the chosen tile again in landscape toggles the bars.
				if (playItemContainer != gridAdapter.currentChooseItem) {
					gridAdapter.currentChooseItem.setChecked(false);
					gridAdapter.currentChooseItem = playItemContainer;
					resetToolBar();
					resetQualityCheck();
				}else{
					if(isLand){
						showBar(!isBarShowing);
					}
				}
				// A tile without a device opens the channel list; the tile's click is still
				// forwarded afterwards.
				DeviceInfo item = gridAdapter.currentChooseItem.getItem();
				if (item == null || item.isEmpty()) {
					Intent intent1 = new Intent(mActivity, ChannelListActivity.class);
					intent1.putExtra("isStop", playStop);
					intent1.putExtra("beans", gridAdapter.getCurrentPlayChildren());
					startActivity(intent1);
				}
				gridAdapter.currentChooseItem.click(mActivity);
			}
			break;
		}
	}
	
	/**
	 * Inverse of the page listener's mapping, 1 to 4 tiles per side. Any other value gives the
	 * four-tile radio.
	 */
	private int getUpBarCheckId(int page){
		int checkId = R.id.liveview_page_four_img;
		switch (page) {
		case 1:
			checkId = R.id.liveview_page_one_img;
			break;
		case 2:
			checkId = R.id.liveview_page_four_img;
			break;
		case 3:
			checkId = R.id.liveview_page_nine_img;
			break;
		case 4:
			checkId = R.id.liveview_page_sixteen_img;
			break;
		default:
			break;
		}
		return checkId;
	}

	/**
	 * Unchecks the record, PTZ, listen and talk slots, along with quality and zoom for the
	 * orientation. These boxes have click listeners only, so setChecked changes just their look.
	 * It also hides the PTZ bar, shows the scroller and ends zoom interception.
	 */
	private void resetToolBar() {
		// 录制
		checkBoxs[1].setChecked(false);
		// PTZ
		checkBoxs[2].setChecked(false);
		// 监听
		checkBoxs[5].setChecked(false);
		// 对讲
		checkBoxs[6].setChecked(false);
		if (isLand) {
			upBarPageChooser.setVisibility(View.VISIBLE);
			upBarQuality.setVisibility(View.GONE);
			checkBoxs[3].setChecked(false);
			checkBoxs[7].setChecked(false);
		} else {
			ckZoom.setChecked(false);
		}
		indicatorsView.setPageInfo(gridview.currentPage(), gridAdapter.pageCount());
		upBarPtz.setVisibility(View.GONE);
		resetPtzBar();
		setScrollTollBarVisible(View.VISIBLE);
		gridview_container.setInterceptZoom(false);
	}

	/**
	 * Toggles the scroller together with its two arrow views, kept in step.
	 */
	private void setScrollTollBarVisible(int visible) {
		scrollTollBar.setVisibility(visible);
		scollContainer.findViewById(R.id.base_toolbar_container_arrowleft).setVisibility(visible);
		scollContainer.findViewById(R.id.base_toolbar_container_arrowright).setVisibility(visible);
	}

	/**
	 * Detaches the listener while checking programmatically, so syncing the radios does not call
	 * setVideoMode back. An unrecognised mode leaves the radios as they are; with no connected
	 * tile the group shows clear.
	 */
	private void resetQualityCheck() {
		upBarQuality.setOnCheckedChangeListener(null);
		if (gridAdapter.currentChooseItem != null && gridAdapter.currentChooseItem.isConnected()) {
			switch (gridAdapter.currentChooseItem.getCurrentVideoMode()) {
			case PlayItemContainer.TLV_VIEWMODE_LLD:
				upBarQuality.check(R.id.quality_low);
				break;
			case PlayItemContainer.TLV_VIEWMODE_LD:
				upBarQuality.check(R.id.quality_fluent);
				break;
			case PlayItemContainer.TLV_VIEWMODE_SD:
				upBarQuality.check(R.id.quality_clear);
				break;
			case PlayItemContainer.TLV_VIEWMODE_HD:
				upBarQuality.check(R.id.quality_high);
				break;
			default:
				break;
			}
		} else {
			upBarQuality.check(R.id.quality_clear);
		}

		upBarQuality.setOnCheckedChangeListener(qualityCheckListener);
	}

	RadioGroup.OnCheckedChangeListener qualityCheckListener;
	private HorizontalScrollView scrollTollBar;
	RelativeLayout scollContainer;

	/**
	 * Set in onAttach; init and onEventMainThread need it.
	 */
	private Context mActivity;
	private View lastClickedView;
	/**
	 * Shared by the stop debounce and tile double-tap timing.
	 */
	private long lastClickTimeMills = 0;
	/**
	 * Tiles-per-side before and after the last double tap; 2 matches the default four-tile layout.
	 */
	private int lastCheckedMode = 2;
	private int currentCheckedMode = 2;
	/**
	 * True while the portrait scroller rests on its first page.
	 */
	private boolean scollRight = true;

	/**
	 * Message 0 comes 4000 ms after a landscape rebuild. It shows the bars in portrait or while
	 * zoomed and hides them otherwise. Message 1 shows the bars. Message 2 comes 500 ms after a
	 * device list and selects and clicks the first tile if one exists.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showBar(!isLand || gridview_container.isInterceptZoom());
				break;
			case 1:
				showBar(true);
				break;
			case 2:
				if(gridAdapter.getPlayItemContainer(0) != null){
					gridAdapter.currentChooseItem = gridAdapter.getPlayItemContainer(0);
					gridAdapter.currentChooseItem.setChecked(true);
					gridAdapter.currentChooseItem.click(mActivity);
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Starts true and is set on each orientation rebuild.
	 */
	boolean isLand = true;

	boolean isBarShowing = true;

	/**
	 * EventBus delivers posted ArrayList<DeviceInfo> events here on the main thread. A non-empty
	 * list marks playback running. The list goes to the adapter, and the host, cast to
	 * MainActivity, switches to live view. The first tile is selected later through message 2.
	 * onResume posts an empty list, which still runs these steps.
	 */
	public void onEventMainThread(ArrayList<DeviceInfo> children) {
		if (children != null) {
			LogUtil.v(MonitorApp.tag, "children size = " + children.size());
			if (children.size() > 0) {
				playStop = false;
			}
			gridAdapter.addChildren(children);
			MainActivity parentActivity = (MainActivity) mActivity;
			parentActivity.switchLiveShow();
			handler.sendEmptyMessageDelayed(2, 500);
		}
	}

	/**
	 * isBarShowing lets a same-tile tap in landscape toggle the bars.
	 */
	private void showBar(boolean show) {
		if (show) {
			topControlBar.setVisibility(View.VISIBLE);
			bottomToolBar.setVisibility(View.VISIBLE);
		} else {
			topControlBar.setVisibility(View.GONE);
			bottomToolBar.setVisibility(View.GONE);
		}
		isBarShowing = show;
	}

	/**
	 * Inflates a fresh layout and makes it rootLayout's only child, then rebuilds for the
	 * orientation. Views from the previous layout survive only in fields until init replaces them.
	 * Landscape also schedules the bars to hide after 4 seconds.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View rootView = View.inflate(mActivity, R.layout.fragment_preview, null);
		rootLayout.removeAllViews();
		rootLayout.addView(rootView);

		switch (newConfig.orientation) {

		case Configuration.ORIENTATION_PORTRAIT:
			isLand = false;
			init(rootView, false);
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			isLand = true;
			init(rootView, true);
			// 隐藏顶部和底部
			handler.sendEmptyMessageDelayed(0, 4000);
			break;

		default:
			break;
		}
	}

	/**
	 * mActivity is stored before super.onAttach, since onCreateView and init build views with it.
	 */
	@Override
	public void onAttach(Activity activity) {
		mActivity = activity;
		FragmentPlayback.closePlayingDevice();
		super.onAttach(activity);
	}

	/**
	 * When stopped, posting an empty list re-runs onEventMainThread on this registered fragment,
	 * and resetToolBar clears the toolbar before the screen resumes.
	 */
	@Override
	public void onResume() {
		if (playStop) {
			EventBus.getDefault().post(new ArrayList<DeviceInfo>());
			resetToolBar();
		}
		super.onResume();
	}
}
