/*
 * Defines what each app supplies, a name and a user URL, plus a shared log tag and bean
 * collection.
 */
package com.jaldezo.monitor;

import com.jaldezo.monitor.interactive.BeanCollections;

/**
 *
 * 每个应用派生这个类用于实现通用的一些函数
 */
public interface BaseApp {

	public static final String tag = "FreecamPro";

	public static BeanCollections mBeanCollections = new BeanCollections();

	public String getAppName();

	public String getUserURl();
}
