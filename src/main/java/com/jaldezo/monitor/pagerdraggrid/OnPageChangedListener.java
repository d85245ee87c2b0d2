/*
 * Notified by PagedDragDropGrid when its current page or its cells per page change.
 */
package com.jaldezo.monitor.pagerdraggrid;

public interface OnPageChangedListener {

	void onPageChanged(PagedDragDropGrid sender, int newPageNumber);

	void onPageSizeChanged(PagedDragDropGrid sender, int newPageSize);
}
