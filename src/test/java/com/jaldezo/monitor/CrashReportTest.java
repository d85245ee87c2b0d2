/*
 * Robolectric test of the app's uncaught-exception handler. It starts a Wiser SMTP server on a
 * free loopback port, points the handler at it through system properties, crashes a thread, and
 * checks both the mail and the saved file. A second crash, with phone-state permission withdrawn,
 * checks that the subject leaves IMEI and IMSI empty.
 */
package com.jaldezo.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.subethamail.wiser.Wiser;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.Session;

/**
 * An uncaught exception is saved under the app's folder and mailed to an SMTP server on this
 * machine. The handler's exit step then finds no "ps" line ending in the package name, so it kills
 * nothing (and "ps" has no PID in its second column here).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void crashIsSavedAndMailed() throws Exception {
		// Mounted external storage lets the handler write its report file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Granted so the first report's subject can carry IMEI and IMSI.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// JavaMail keeps its first session.
		ReflectionHelpers.setStaticField(Session.class, "defaultSession", null);
		Wiser smtp = new Wiser();
		// Port 0 asks the system for a free loopback port, which is read and then released for
		// Wiser to bind.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			smtp.setPort(free.getLocalPort());
		}
		// Binding to loopback keeps the server off other network interfaces.
		smtp.getServer().setBindAddress(InetAddress.getLoopbackAddress());
		smtp.start();
		// The handler reads its SMTP host and port from these properties; finally clears them so
		// later tests do not inherit them.
		System.setProperty("crash.smtp.host", "127.0.0.1");
		System.setProperty("crash.smtp.port", String.valueOf(smtp.getServer().getPort()));
		try {
			crash("Test crash", smtp, 1);
			// The envelope sender must equal the handler's EMAIL_FROME constant.
			assertEquals(GlobalExceptionHandler.EMAIL_FROME, smtp.getMessages().get(0).getEnvelopeSender());
			String mail = new String(smtp.getMessages().get(0).getData(), "UTF-8");
			// Checks only the fixed start of the subject and the version, leaving out the phone
			// identifiers that follow.
			assertTrue(mail.contains("Subject: examplecorp Crash Report (AppVersion: 1.0"));
			assertTrue(mail.contains("java.lang.IllegalStateException: Test crash"));
			// The same stack trace must also be saved at SAVE_EXCEPTION_PATH.
			String saved = new String(Files.readAllBytes(new File(GlobalExceptionHandler.SAVE_EXCEPTION_PATH).toPath()), "UTF-8");
			assertTrue(saved.contains("java.lang.IllegalStateException: Test crash"));

			// A phone where READ_PHONE_STATE is not granted still mails its report, without IMEI and IMSI.
			Application app = RuntimeEnvironment.getApplication();
			PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
			info.requestedPermissions = new String[0]; // for its own package Robolectric grants whatever is requested
			// The telephony shadow also refuses phone-state reads, so both the permission check
			// and the manager report no access.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
			crash("Test crash without phone state", smtp, 2);
			// Empty values after IMEI and IMSI show that the report is still sent without them.
			assertTrue(new String(smtp.getMessages().get(1).getData(), "UTF-8").contains("Subject: examplecorp Crash Report (AppVersion: 1.0, IMEI: , IMSI: )"));
		} finally {
			smtp.stop();
			System.clearProperty("crash.smtp.host");
			System.clearProperty("crash.smtp.port");
		}
	}

	/** Crashes a thread as the first crash the handler sees (it is one per class loader) and waits for mail number count. */
	private static void crash(final String message, Wiser smtp, int count) throws InterruptedException {
		// Reflection clears caughtException on the installed default handler before every crash,
		// so both calls are handled.
		ReflectionHelpers.setField(Thread.getDefaultUncaughtExceptionHandler(), "caughtException", false);
		Thread crash = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException(message);
			}
		});
		crash.start();
		crash.join();
		// After join, polls for the mail for up to 200 × 100 ms, about twenty seconds; the
		// following assertion fails on a missing message and on an extra one.
		for (int i = 0; i < 200 && smtp.getMessages().size() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, smtp.getMessages().size());
	}
}
