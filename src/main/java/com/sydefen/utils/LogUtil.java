/*
 * Logs SDK messages: the English text goes to logcat while debug is on and, when a log file is
 * set, is appended to that file after a timestamp and the tag. The debug flag and the file can be
 * changed from any thread, because both fields are volatile.
 */
package com.sydefen.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The push SDK's log; each message comes in Chinese and English, and the English one is logged (to
 * logcat in debug mode) and, once a log file is set, appended to it.
 */
public class LogUtil {
	/**
	 * On by default, so messages reach logcat until setDebug(false) is called.
	 */
	private static volatile boolean debug = true;
	private static volatile File logFile;

	public static void setDebug(boolean on) {
		debug = on;
	}

	/** Every later message is also appended to this file (null: none). */
	public static void setLogFile(File file) {
		logFile = file;
	}

	public static void print(Context ctx, String tag, String zhMsg, String enMsg) {
		if (debug) {
			Log.d(tag, enMsg);
		}
		// The field is read once into a local, so a concurrent setLogFile(null) cannot change the
		// file between the null check and the write.
		File file = logFile;
		if (file == null) {
			return;
		}
		// Each entry is one line: a yyyy-MM-dd HH:mm:ss timestamp, the tag and the message
		// separated by spaces, then a newline.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag + " " + enMsg + "\n";
		// The class lock serialises appends, so lines from different threads never interleave. The
		// file is opened in append mode and closed for every message, and a failed write only logs
		// a warning.
		synchronized (LogUtil.class) {
			try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
				out.write(line);
			} catch (IOException e) {
				Log.w(tag, "log file " + file + ": " + e.getMessage());
			}
		}
	}
}
