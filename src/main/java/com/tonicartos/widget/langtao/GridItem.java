/*
 * A serialisable media entry that holds a path and a modification time, with the day string
 * computed once in the constructor. section and select are mutable view state, set by whoever owns
 * the list.
 */
package com.tonicartos.widget.langtao;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One picture or video file in the grid; time is the day it was last modified, which names its section. */
public class GridItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	private long modified;
	private String time;
	/**
	 * Header id for the grid; all items of one section share the same value.
	 */
	private int section;
	private boolean select;

	public GridItem(String path, long modified) {
		this.path = path;
		this.modified = modified;
		// Formats in the default time zone, so the same file can fall on a different day in
		// another zone.
		this.time = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(modified));
	}

	public String getPath() {
		return path;
	}

	public long getModified() {
		return modified;
	}

	public String getTime() {
		return time;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
