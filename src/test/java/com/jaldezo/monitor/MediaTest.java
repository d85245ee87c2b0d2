/*
 * Checks the media page (menu position 5), its full-screen pager and the local video player. Files
 * are written into the app's media directory with chosen modification times. openPage then shows
 * the page and waits until its wait dialog closes, which marks the end of the background scan.
 * Grid positions count section headers and fillers, so at() maps a file to its grid position while
 * shown() gives the media items alone in display order. The player test drives the shadowed
 * VideoView by hand, firing its prepared callback and setting its duration.
 */
package com.jaldezo.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.VideoView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.activity.LocalVideoPlayActivity;
import com.jaldezo.monitor.activity.ViewPagerActivity;
import com.jaldezo.monitor.fragment.FragmentSet;
import com.tonicartos.widget.langtao.GridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pictures and videos page and its pager, and the local video player. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * Scans, captures and the file helpers all use this one directory, the path the app itself
	 * reports.
	 */
	private final File media = new File(MonitorApp.context.getMediaPath());

	/**
	 * Creates an empty file, and any missing folders, with its last-modified time set from a
	 * "yyyy-MM-dd HH:mm" string in the default time zone. The page sorts and groups by this time,
	 * not by file name.
	 */
	private File put(File dir, String name, String time) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		f.createNewFile();
		f.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime());
		return f;
	}

	/** Shows page 5, waits for its scan and answers its grid. */
	private GridView openPage(MainActivity activity) throws Exception {
		activity.selectItem(5, "");
		ShadowLooper.idleMainLooper();
		// Polls for up to 500 × 10 ms, or 5 s, while the wait dialog is showing, idling the looper
		// each round so the scan's result, posted from another thread, can close it.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return (GridView) activity.findViewById(R.id.asset_grid);
	}

	/** The grid's items in the order shown (headers and fillers left out). */
	private List<GridItem> shown(GridView grid) {
		List<GridItem> items = new ArrayList<GridItem>();
		ListAdapter adapter = grid.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			// Null entries are section headers or fillers and are skipped, so indexes here match
			// the order the pager receives.
			if (adapter.getItem(p) != null) items.add((GridItem) adapter.getItem(p));
		}
		return items;
	}

	/** The grid position (headers counted) that shows the file. */
	private int at(GridView grid, File file) {
		int p = 0;
		while (grid.getAdapter().getItem(p) == null || !((GridItem) grid.getAdapter().getItem(p)).getPath().equals(file.getPath())) p++;
		return p;
	}

	private void tap(GridView grid, File file) {
		grid.performItemClick(null, at(grid, file), 0);
	}

	private String[] paths(List<GridItem> items) {
		String[] paths = new String[items.size()];
		for (int i = 0; i < paths.length; i++) paths[i] = items.get(i).getPath();
		return paths;
	}

	@Test
	public void mediaPageGroupsByDayOpensSharesAndDeletesTheSelection() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View right = activity.getActionBar().getCustomView().findViewById(R.id.action_right_bto);
		// With no media files the grid is empty, and the right action-bar button then does not
		// bring up the selection toolbar.
		assertEquals(0, shown(openPage(activity)).size());
		right.performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.image_view_toolbar_layout).getVisibility());

		// a is late in the evening and b the morning of the same day; c is half past midnight the
		// next day, and the text file later still.
		File a = put(media, "a.jpg", "2026-12-01 23:30"), b = put(media, "b.mp4", "2026-12-01 08:00");
		File c = put(media, "c.png", "2026-12-02 00:30");
		put(media, "notes.txt", "2026-12-03 10:00");
		GridView grid = openPage(activity);
		View toolbar = activity.findViewById(R.id.image_view_toolbar_layout);
		List<GridItem> items = shown(grid);
		// The text file is left out as not media, and items run newest first: c, a, b. Although a
		// and c are only an hour apart, c gets its own section and a shares b's, so sections
		// follow calendar days.
		assertArrayEquals(new String[] {c.getPath(), a.getPath(), b.getPath()}, paths(items));
		assertNotEquals(items.get(0).getSection(), items.get(1).getSection());
		assertEquals(items.get(1).getSection(), items.get(2).getSection());
		// The video badge is visible for the .mp4 file and gone for the .jpg.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(at(grid, b), null, grid).findViewById(R.id.media_item_video).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(at(grid, a), null, grid).findViewById(R.id.media_item_video).getVisibility());

		tap(grid, b);
		Intent pager = shadowOf(activity).getNextStartedActivity();
		// The extra is b's index among media items (c=0, a=1, b=2), not its grid position, which
		// includes headers; the pager opens on that same index.
		assertEquals(2, pager.getIntExtra("position", -1));
		ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, pager).setup().get();
		ViewPager viewPager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, viewPager.getCurrentItem());
		// The pager's children are not in page order, so each one is clicked. The first started
		// activity read back must be the player, given b's path.
		for (int i = 0; i < viewPager.getChildCount(); i++) viewPager.getChildAt(i).performClick();
		Intent play = shadowOf(viewer).getNextStartedActivity();
		assertEquals(LocalVideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(b.getPath(), play.getStringExtra("path"));

		// The right button enters selection mode and shows the toolbar; from here taps mark items
		// instead of opening the pager.
		right.performClick();
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		tap(grid, a);
		tap(grid, c);
		activity.findViewById(R.id.image_view_share_btn).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("image/*", share.getType());
		// The shared URIs follow display order (c before a), not the order of the taps (a then c).
		assertEquals(Arrays.asList(Uri.fromFile(c), Uri.fromFile(a)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		activity.findViewById(R.id.image_view_delete_btn).performClick();
		// Cancel on the confirmation sheet leaves both selected files on disk.
		ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_cancel).performClick();
		assertTrue(a.exists() && c.exists());
		activity.findViewById(R.id.image_view_delete_btn).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// Delete closes the sheet, removes the selected files from disk and from the grid, and
		// leaves the unselected b.
		sheet.findViewById(R.id.action_sheet_delete).performClick();
		assertFalse(sheet.isShowing());
		assertFalse(a.exists() || c.exists());
		assertTrue(b.exists());
		assertArrayEquals(new String[] {b.getPath()}, paths(shown(grid)));

		// b is selected and selection mode is then left: the toolbar hides and b's select flag is
		// cleared, so a new selection starts empty.
		tap(grid, b);
		right.performClick();
		assertEquals(View.GONE, toolbar.getVisibility());
		assertFalse(shown(grid).get(0).isSelect());
	}

	@Test
	public void aScanThatEndsAfterThePageIsLeftIsDropped() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.selectItem(5, "");
		activity.getSupportFragmentManager().executePendingTransactions();
		// The page is left for the settings page before its scan can finish.
		activity.selectItem(7, "");
		activity.getSupportFragmentManager().executePendingTransactions();
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the page's wait dialog goes with it
		// Waits up to 5 s for the scan thread to post its result, which makes the main queue
		// non-idle.
		for (int i = 0; i < 500 && Looper.getMainLooper().getQueue().isIdle(); i++) Thread.sleep(10);
		ShadowLooper.idleMainLooper(); // the scan's answer reaches a page that is gone
		// Delivering a result to a page already removed must not throw or change the page shown.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof FragmentSet);
	}

	@Test
	public void localPlayerPlaysPausesSeeksMutesCapturesAndCloses() throws Exception {
		File video = put(media, "v.mp4", "2026-12-01 08:00");
		ActivityController<LocalVideoPlayActivity> controller = Robolectric.buildActivity(LocalVideoPlayActivity.class,
				new Intent().putExtra("path", video.getPath())).setup();
		LocalVideoPlayActivity player = controller.get();
		VideoView view = (VideoView) player.findViewById(R.id.video_view);
		ShadowVideoView shadow = shadowOf(view);
		// The player hands the extra path to the VideoView as its URI string.
		assertEquals(video.getPath(), shadow.getVideoURIString());
		CheckBox playPause = (CheckBox) player.findViewById(R.id.localplay_play_pause_btn);
		// Before the video is prepared, the play button does not start playback.
		playPause.performClick();
		assertFalse(view.isPlaying());
		shadow.setDuration(120000);
		// The prepared callback, with a 120000 ms duration set, starts playback and checks the
		// play box.
		shadow.getOnPreparedListener().onPrepared(null);
		assertTrue(view.isPlaying() && playPause.isChecked());
		playPause.performClick();
		assertFalse(view.isPlaying());
		// Pausing shows a centre start button, which resumes playback.
		assertEquals(View.VISIBLE, player.findViewById(R.id.localplay_startplaybtn).getVisibility());
		player.findViewById(R.id.localplay_startplaybtn).performClick();
		assertTrue(view.isPlaying());

		// The seek bar runs 0–100 as a share of the duration: 25 × 120000 / 100 = 30000 ms.
		player.onProgressChanged(null, 25, true);
		assertEquals(30000, view.getCurrentPosition());
		// The frame is registered at 30000 × 1000 because MediaMetadataRetriever times are in
		// microseconds. The toolbar's first child captures the current frame as one
		// VIDEO_CAPTURE-*.jpg in the media directory.
		ShadowMediaMetadataRetriever.addFrame(player, Uri.fromFile(video), 30000 * 1000L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		((ViewGroup) player.findViewById(R.id.localplay_toolbar_layout)).getChildAt(0).performClick();
		assertEquals(1, media.list((d, n) -> n.startsWith("VIDEO_CAPTURE-") && n.endsWith(".jpg")).length);

		player.findViewById(R.id.localplay_sound_btn).performClick();
		// The sound button mutes the music stream through AudioManager.
		assertTrue(((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
		// Each tap on the video toggles the toolbar, first hiding it and then showing it.
		view.performClick();
		assertEquals(View.GONE, player.findViewById(R.id.localplay_toolbar_layout).getVisibility());
		view.performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.localplay_toolbar_layout).getVisibility());
		player.findViewById(R.id.localplay_back_btn).performClick();
		assertTrue(player.isFinishing());
		// The activity is taken through pause, stop and destroy after finishing, so the handler
		// check covers teardown.
		controller.pause().stop().destroy();
		assertFalse(((Handler) ReflectionHelpers.getField(player, "handler")).hasMessages(2)); // no progress ticks
	}
}
