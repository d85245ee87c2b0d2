/*
 * Compares by modification time and breaks ties by path, so items with equal times still have a
 * total, repeatable order.
 */
package com.tonicartos.widget.langtao;

import java.util.Comparator;

/**
 * Orders grid items oldest first by modification time (then by path). FragmentImageMgr numbers the
 * sections in this order and then reverses the list, so the grid shows the newest first.
 */
public class YMComparator implements Comparator<GridItem> {

	@Override
	public int compare(GridItem a, GridItem b) {
		int c = Long.compare(a.getModified(), b.getModified());
		return c != 0 ? c : a.getPath().compareTo(b.getPath());
	}
}
