package com.tonicartos.widget.langtao;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

// TODO(issue 7): write StickyGridAdapter for real (thumbnails under section headers); for now each item is a blank image.
public class StickyGridAdapter extends BaseAdapter {
	private final Context context;
	private final List<GridItem> list;

	public StickyGridAdapter(Context context, List<GridItem> list, GridView gridView) {
		this.context = context;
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
		return convertView instanceof ImageView ? convertView : new ImageView(context);
	}
}
