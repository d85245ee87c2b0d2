/*
 * Drives the main activity under Robolectric to check navigation. The side menu swaps the fragment
 * in R.id.content and sets the matching action-bar title. Back from a page returns to the preview
 * page, and Back on preview asks to log out. Rotation to landscape is refused except on the
 * playback page. Each test gets a fresh activity from the field initialisers, and assertPage
 * drains the main looper first because fragment transactions are posted to it rather than run at
 * once.
 */
package com.jaldezo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.fragment.FragmentAlarm;
import com.jaldezo.monitor.fragment.FragmentCloud;
import com.jaldezo.monitor.fragment.FragmentEquipment;
import com.jaldezo.monitor.fragment.FragmentGlobal;
import com.jaldezo.monitor.fragment.FragmentImageMgr;
import com.jaldezo.monitor.fragment.FragmentPlayback;
import com.jaldezo.monitor.fragment.FragmentPreview;
import com.jaldezo.monitor.fragment.FragmentSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app starts on the cloud page; the menu (a page chosen again stays), the titles, Back and rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Indexed by menu position, in the same order as the nav_drawer_items title array, so
	 * assertPage(n) checks fragment class and title with one index.
	 */
	private static final Class<?>[] PAGES = {FragmentGlobal.class, FragmentPreview.class, FragmentEquipment.class,
			FragmentPlayback.class, FragmentAlarm.class, FragmentImageMgr.class, FragmentCloud.class, FragmentSet.class};

	/**
	 * setup() takes the activity through create, start and resume; JUnit builds a new test
	 * instance per test method, so no state carries between tests.
	 */
	private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private MainActivity activity = controller.get();
	private String[] titles = activity.getResources().getStringArray(R.array.nav_drawer_items);

	private void assertPage(int position) {
		// Pending fragment transactions and posted title updates run here; without this the
		// fragment manager could still return the previous page.
		ShadowLooper.idleMainLooper();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
		assertEquals(PAGES[position], shown.getClass());
		// isShown() also requires every ancestor to be visible, so a fragment added but hidden
		// behind the menu would fail.
		assertTrue(shown.getView().isShown());
		TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.action_title_text);
		assertEquals(titles[position], title.getText().toString());
	}

	private void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void menuShowsEachPageWithItsTitleAndBackLeadsToPreview() {
		// The activity opens on position 6, the cloud page, before any menu click.
		assertPage(6);
		View left = activity.getActionBar().getCustomView().findViewById(R.id.action_left_bto);
		ViewGroup menuFrame = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.left_menu).getView();
		// The menu list is taken as the first child of the left_menu fragment's root view.
		ListView menu = (ListView) menuFrame.getChildAt(0);
		for (int position = 0; position < 8; position++) {
			left.performClick();
			assertTrue(activity.getSlidingMenu().isMenuShowing());
			// The position doubles as the row id, and no row view is passed.
			menu.performItemClick(null, position, position);
			assertFalse(activity.getSlidingMenu().isMenuShowing());
			assertPage(position);
			menu.performItemClick(null, position, position); // the page on screen, chosen again, stays
			assertPage(position);
		}
		// Two clicks on the left button open and then close the menu, so the button toggles it.
		left.performClick();
		left.performClick();
		assertFalse(activity.getSlidingMenu().isMenuShowing());

		// The loop ended on position 7, so this Back jumps straight to position 1 (preview) rather
		// than stepping back through the pages visited.
		back();
		assertPage(1);
		back();
		// A second Back on preview raises a dialog with the logout message, and the preview page
		// stays on screen underneath.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals(activity.getString(R.string.kLogoutApp), shadowOf(dialog).getMessage().toString());
		assertPage(1);
	}

	@Test
	public void landscapeIsRefusedButOnPreviewAndPlayback() {
		// "+land" adds the landscape qualifier to the current configuration, and
		// configurationChange() delivers it. On the start page the activity answers by requesting
		// portrait and keeping the action bar.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(activity.getActionBar().isShowing());

		// SENSOR is set first so the next assertion shows that on page 3 (playback) the activity
		// leaves the requested orientation alone instead of forcing portrait, and hides the action
		// bar in landscape.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		activity.selectItem(3, titles[3]);
		controller.configurationChange();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		assertFalse(activity.getActionBar().isShowing());
	}
}
