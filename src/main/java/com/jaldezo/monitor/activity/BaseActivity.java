/*
 * Gives each screen that extends it a field holding the GlnkClient singleton, fetched when the
 * screen object is built.
 */
package com.jaldezo.monitor.activity;

import android.app.Activity;

import glnk.client.GlnkClient;

/** The app's screens share the camera SDK client. */
public class BaseActivity extends Activity {
	protected GlnkClient gClient = GlnkClient.getInstance();
}
