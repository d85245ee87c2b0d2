/*
 * Static helpers shared by Robolectric tests that run against a stub cloud server. They reset the
 * login state, make fresh account names and accounts, and run the main looper until an
 * asynchronous condition holds.
 */
package com.jaldezo.monitor;

import com.jaldezo.monitor.interactive.BeanCollections;
import com.jaldezo.monitor.interactive.ProtocolInteractive;

import de.greenrobot.event.EventBus;

import org.robolectric.shadows.ShadowLooper;

import java.util.Random;
import java.util.concurrent.Callable;

/** Test helpers for the cloud stub server (scripts/stubs.sh starts it): fresh accounts, waiting, logging out. */
public class Cloud {

	/** Leaves no login behind for the next test (main: the activity a test opened, or null). */
	public static void logOut(MainActivity main) {
		MonitorApp.loginInstance = null;
		EventBus.getDefault().post(new ProtocolInteractive.LBSAddressSet(false)); // as a logout does: no query on the null list
		BaseApp.mBeanCollections.dlist = null;
		BaseApp.mBeanCollections.clist = null;
		if (main != null)
			main.selectItem(0, ""); // FragmentCloud leaves the process-wide EventBus
	}

	/** A mobile number that no account has yet. */
	public static String newName() {
		// Eleven characters: "139" followed by eight zero-padded random digits. A clash with an
		// existing account is unlikely but not excluded.
		return String.format("139%08d", new Random().nextInt(100000000));
	}

	/** Registers a new account with password 123456 and question "Q?" / answer "a". */
	public static String newAccount() {
		BeanCollections.RegisterBean bean = new BeanCollections.RegisterBean();
		bean.ua = newName();
		bean.up = "123456";
		bean.securityQu = "Q?";
		bean.securityAn = "a";
		// register returns 1 on success; any other result fails the test at once.
		if (ProtocolInteractive.getInstance().register(bean) != 1)
			throw new AssertionError("the stub server did not register " + bean.ua);
		return bean.ua;
	}

	/** Runs the main looper until the condition holds (the app's network calls run on threads). */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds with a 20 ms sleep each, about ten seconds plus the looper work, before
		// it times out.
		for (int i = 0; i < 500; i++) {
			// Runs the queued main-thread tasks before each check, so callbacks posted by worker
			// threads take effect first.
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
