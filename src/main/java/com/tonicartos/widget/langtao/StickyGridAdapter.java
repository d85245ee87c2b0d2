/*
 * Adapts a list of GridItems to a sticky-header grid: getView builds each cell, and getHeaderId
 * and getHeaderView group cells by the item's section number, taking the header text from the
 * item's day string. The adapter keeps the caller's list rather than a copy, so changes to an
 * item's select flag show once the grid redraws.
 */
package com.tonicartos.widget.langtao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldezo.avseye.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

/**
 * The media grid: one thumbnail per item (videos marked, selected items ticked) under a header per
 * section. The grid (a StickyGridHeadersGridView) inserts the headers and hands item clicks on
 * with positions in this list.
 */
public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	/**
	 * Passed to loadBitmap, which decodes pictures with the longer side at most about twice this,
	 * 320 pixels.
	 */
	private static final int THUMB_SIZE = 160;
	private final LayoutInflater inflater;
	private final List<GridItem> list;

	public StickyGridAdapter(Context context, List<GridItem> list, GridView gridView) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell when one is given; otherwise it inflates a new cell without
		// attaching it to the parent.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.media_grid_item, parent, false);
		// The thumbnail below is decoded on the calling thread every time a cell is bound, and a
		// null bitmap clears the image.
		GridItem item = list.get(position);
		((ImageView) view.findViewById(R.id.media_item_image)).setImageBitmap(FileUtil.loadBitmap(item.getPath(), THUMB_SIZE));
		view.findViewById(R.id.media_item_video).setVisibility(FileUtil.isVideo(item.getPath()) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.media_item_select).setVisibility(item.isSelect() ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// The grid groups adjacent items with equal ids under one header, so the list must be
		// ordered by section.
		return list.get(position).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView != null ? (TextView) convertView
				: (TextView) inflater.inflate(R.layout.media_grid_header, parent, false);
		// The header shows the day string of the item at that position, which is the first item of
		// its section.
		view.setText(list.get(position).getTime());
		return view;
	}
}
