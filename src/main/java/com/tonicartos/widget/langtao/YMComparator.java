package com.tonicartos.widget.langtao;

import java.util.Comparator;

/** Orders grid items newest first by their time text; items without time come last. */
public class YMComparator implements Comparator<GridItem> {

	@Override
	public int compare(GridItem a, GridItem b) {
		String ta = a.getTime();
		String tb = b.getTime();
		if (ta == null || tb == null) {
			return ta == null ? (tb == null ? 0 : 1) : -1;
		}
		return tb.compareTo(ta);
	}
}
