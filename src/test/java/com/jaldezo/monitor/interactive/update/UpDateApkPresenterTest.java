/*
 * Runs the version check twice against the stub server. First the installed build is the latest,
 * so the callback gets 0 and no dialog appears. Then the installed versionCode is lowered to 0, so
 * the callback gets 1 and a dialog appears. Its positive button opens the download address with a
 * view intent.
 */
package com.jaldezo.monitor.interactive.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.jaldezo.monitor.Cloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The version check asks the stub server and offers its newer build to an older one only. */
@RunWith(RobolectricTestRunner.class)
public class UpDateApkPresenterTest {

	@Test
	public void newerBuildIsOfferedAndOpensTheDownloadAddress() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Object> codes = new ArrayList<>();
		// Each result's first value is collected so the codes of both checks can be compared in
		// order.
		UpDateApkPresenter presenter = new UpDateApkPresenter(activity, new PresnenterCallBack() {
			@Override
			public void onAcivityResult(Object... result) {
				codes.add(result[0]);
			}
		});
		presenter.CheckVerson(); // this build (versionCode 1) is the server's latest
		// The answer comes on another thread, so the test waits until the callback has fired once.
		Cloud.await(() -> codes.size() == 1);
		assertEquals(0, codes.get(0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Reinstalling this package's info with versionCode 0 makes the same server answer count
		// as newer.
		PackageInfo older = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		older.versionCode = 0;
		shadowOf(activity.getPackageManager()).installPackage(older);
		presenter.CheckVerson();
		Cloud.await(() -> codes.size() == 2);
		assertEquals(1, codes.get(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs anything the click posted to the main thread before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:8765/avseye-1.0.apk", download.getDataString());
	}
}
