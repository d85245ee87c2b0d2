package com.jaldezo.monitor.pagerdraggrid.example;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.jaldezo.avseye.R;
import com.jaldezo.monitor.pagerdraggrid.PagedDragDropGrid;
import com.jaldezo.monitor.pagerdraggrid.PagedDragDropGridAdapter;
import com.jaldezo.monitor.ui.component.PlayItemContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The live view cells: one PlayItemContainer per channel, then empty cells so that every page of
 * columnCount x columnCount is full (at least 16 cells). New items, and a replay, put fresh cells
 * in place of the old ones, so that no cell keeps the views and state of its last stream.
 */
public class LivePagedDropGridAdapter implements PagedDragDropGridAdapter {

	private static final int MIN_CELLS = 16;

	/** The chosen (red framed) cell the toolbar acts on. */
	public PlayItemContainer currentChooseItem;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<PlayItemContainer> cells = new ArrayList<PlayItemContainer>();
	private PagedDragDropGrid gridview;
	private CheckBox emptyIndicator;
	private int columns = 2;
	private boolean playing;

	public LivePagedDropGridAdapter(Context context, PagedDragDropGrid gridview) {
		this.context = context;
		this.gridview = gridview;
		fill(new ArrayList<DeviceInfo>(), 0);
	}

	public void setGridView(PagedDragDropGrid gridview) {
		this.gridview = gridview;
	}

	/** The items of the non-empty cells, in grid order. */
	public ArrayList<DeviceInfo> getCurrentPlayChildren() {
		ArrayList<DeviceInfo> children = new ArrayList<DeviceInfo>();
		for (PlayItemContainer cell : new ArrayList<PlayItemContainer>(cells)) {
			if (!cell.getItem().isEmpty()) {
				children.add(cell.getItem());
			}
		}
		return children;
	}

	/** Stops every cell; the items stay for rePlay. Cells are views, so this runs on the main thread. */
	public void stopPlay() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					stopPlay();
				}
			});
			return;
		}
		for (PlayItemContainer cell : cells) {
			cell.stop();
		}
		playing = false;
		showState();
	}

	/** Starts the cells' items again, each in the place it had. */
	public void rePlay() {
		ArrayList<DeviceInfo> items = new ArrayList<DeviceInfo>();
		for (PlayItemContainer cell : cells) {
			items.add(cell.getItem());
		}
		fill(items, cells.indexOf(currentChooseItem));
	}

	/** The chosen channels take the cells from the first one on and play; the rest are emptied. */
	public void addChildren(ArrayList<DeviceInfo> children) {
		fill(children, 0);
	}

	@Override
	public int pageCount() {
		return cells.size() / (columns * columns);
	}

	@Override
	public int columnCount() {
		return columns;
	}

	@Override
	public int itemCount() {
		return cells.size();
	}

	@Override
	public View item(int index) {
		return cells.get(index);
	}

	@Override
	public void swapItems(int first, int second) {
		Collections.swap(cells, first, second);
	}

	/** columns x columns cells a page (1 to 4); the grid then shows the page of the chosen cell. */
	public void resetPages(int columns) {
		this.columns = Math.max(1, Math.min(4, columns));
		int perPage = this.columns * this.columns;
		int used = 0;
		for (int i = 0; i < cells.size(); i++) {
			if (!cells.get(i).getItem().isEmpty()) {
				used = i + 1;
			}
		}
		int count = (Math.max(MIN_CELLS, used) + perPage - 1) / perPage * perPage;
		while (cells.size() > count) {
			cells.remove(cells.size() - 1);
		}
		while (cells.size() < count) {
			cells.add(newCell(new DeviceInfo()));
		}
		if (!cells.contains(currentChooseItem)) {
			currentChooseItem = cells.get(0);
			currentChooseItem.setChecked(true);
		}
		sizeCells(gridview.getWidth(), gridview.getHeight());
		gridview.setCurrentPage(cells.indexOf(currentChooseItem) / perPage);
	}

	/** The stop box: checked while nothing plays. */
	public void setEmptyIndicator(CheckBox indicator) {
		emptyIndicator = indicator;
		showState();
	}

	/** The cell at index in grid order, or null. */
	public PlayItemContainer getPlayItemContainer(int index) {
		return index >= 0 && index < cells.size() ? cells.get(index) : null;
	}

	@Override
	public void sizeCells(int width, int height) {
		int[] size = cellSize(width, height);
		for (PlayItemContainer cell : cells) {
			ViewGroup.LayoutParams lp = cell.getLayoutParams();
			if (lp.width != size[0] || lp.height != size[1]) {
				lp.width = size[0];
				lp.height = size[1];
				cell.setLayoutParams(lp);
				DeviceInfo item = cell.getItem();
				// Only a cell with a user has a video view to fit.
				if (!item.isEmpty() && item.getDevuser() != null) {
					cell.resetVideoSize();
				}
			}
		}
	}

	private void fill(List<DeviceInfo> items, int chosen) {
		for (PlayItemContainer cell : cells) {
			cell.stop();
		}
		cells.clear();
		int perPage = columns * columns;
		int count = (Math.max(MIN_CELLS, items.size()) + perPage - 1) / perPage * perPage;
		for (int i = 0; i < count; i++) {
			DeviceInfo item = i < items.size() ? items.get(i) : new DeviceInfo();
			item.setChecked(false);
			cells.add(newCell(item));
		}
		currentChooseItem = cells.get(chosen > 0 && chosen < count ? chosen : 0);
		currentChooseItem.setChecked(true);
		playing = !getCurrentPlayChildren().isEmpty();
		showState();
		gridview.notifyDataSetChanged();
	}

	/** A tile holding item, with exact pixel layout params before setItem (which sizes its video from them). */
	private PlayItemContainer newCell(DeviceInfo item) {
		PlayItemContainer cell = (PlayItemContainer) View.inflate(context, R.layout.live_grid_item, null);
		int[] size = cellSize(gridview.getWidth(), gridview.getHeight());
		cell.setLayoutParams(new ViewGroup.LayoutParams(size[0], size[1]));
		cell.setItem(item);
		return cell;
	}

	private int[] cellSize(int width, int height) {
		if (width <= 0 || height <= 0) {
			// The grid is not laid out yet: the screen width and a 16:10 video area.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			width = dm.widthPixels;
			height = Math.min(dm.heightPixels, width * 10 / 16);
		}
		return new int[] { width / columns, height / columns };
	}

	private void showState() {
		if (emptyIndicator != null) {
			emptyIndicator.setChecked(!playing);
		}
	}
}
