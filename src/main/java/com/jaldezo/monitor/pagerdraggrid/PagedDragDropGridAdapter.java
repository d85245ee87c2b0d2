package com.jaldezo.monitor.pagerdraggrid;

import android.view.View;

/** What PagedDragDropGrid asks of the adapter that owns its cells; indexes run across all pages. */
public interface PagedDragDropGridAdapter {

	int pageCount();

	/** Cells per row, and rows per page. */
	int columnCount();

	int itemCount();

	View item(int index);

	/** A cell was dragged onto another: the two change places. */
	void swapItems(int first, int second);

	/** The grid is now width x height pixels: the cells get their exact pixel size. */
	void sizeCells(int width, int height);
}
