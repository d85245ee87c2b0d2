package com.jaldezo.monitor.util;

import java.util.Calendar;

public class PickTimeUtil {

	/** Midnight at the start of this week (Monday), moved by weekOffset weeks. */
	public static Calendar getWeekStart(int weekOffset) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_MONTH, -back + 7 * weekOffset);
		return c;
	}
}
