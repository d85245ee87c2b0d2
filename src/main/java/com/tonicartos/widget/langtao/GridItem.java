package com.tonicartos.widget.langtao;

import java.io.Serializable;

/** One picture or video file in the grid; time names the section it is grouped under. */
public class GridItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String path;
	private String time;
	private int section;
	private boolean select;

	public GridItem(String path, String time) {
		this.path = path;
		this.time = time;
	}

	public String getPath() {
		return path;
	}

	public String getTime() {
		return time;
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
