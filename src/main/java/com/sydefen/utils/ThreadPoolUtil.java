/*
 * One shared cached thread pool: execute hands each task to it, and the pool creates threads as
 * needed and reuses idle ones.
 */
package com.sydefen.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The push SDK's worker threads. */
public class ThreadPoolUtil {
	private static final ThreadPoolUtil instance = new ThreadPoolUtil();

	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static ThreadPoolUtil getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		pool.execute(task);
	}
}
