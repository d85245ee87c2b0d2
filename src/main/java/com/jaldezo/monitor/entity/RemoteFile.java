/*
 * Holds one search result with its name, record type and start and end times, immutable once
 * built.
 */
package com.jaldezo.monitor.entity;

/** One recording found on a device by a time-range search; ordered by start time. */
public class RemoteFile implements Comparable<RemoteFile> {
	private final String fileName;
	private final int recordType;
	private final long startMills;
	private final long endMills;

	/** fileName is null for recordings that are found and played by time. */
	public RemoteFile(String fileName, int recordType, long startMills, long endMills) {
		this.fileName = fileName;
		this.recordType = recordType;
		this.startMills = startMills;
		this.endMills = endMills;
	}

	public String getFileName() {
		return fileName;
	}

	public long getStartMills() {
		return startMills;
	}

	public long getEndMills() {
		return endMills;
	}

	@Override
	public int compareTo(RemoteFile other) {
		// Long.compare avoids the overflow a subtraction cast to int could give; equal start times
		// compare as 0 whatever else differs.
		return Long.compare(startMills, other.startMills);
	}
}
