/*
 * Gives the ViewPager an inline PagerAdapter whose pages are inflated on demand and used as their
 * own keys. Each page loads its picture from the item's path. A page for a video path also shows
 * the video marker and starts the player with that path when tapped.
 */
package com.jaldezo.monitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldezo.avseye.R;
import com.tonicartos.widget.langtao.FileUtil;
import com.tonicartos.widget.langtao.GridItem;

import java.util.ArrayList;

/**
 * Pages through the media grid's items ("list", starting at "position"): pictures are shown
 * whole, and a tap on a video page plays it in LocalVideoPlayActivity.
 */
public class ViewPagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		@SuppressWarnings("unchecked")
		final ArrayList<GridItem> list = (ArrayList<GridItem>) getIntent().getSerializableExtra("list");
		// The screen height in pixels is handed to FileUtil.loadBitmap for every page.
		final int size = getResources().getDisplayMetrics().heightPixels;
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so the key and the view are the
				// same object.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final String path = list.get(position).getPath();
				View page = getLayoutInflater().inflate(R.layout.view_pager_item, container, false);
				((ImageView) page.findViewById(R.id.view_pager_image)).setImageBitmap(FileUtil.loadBitmap(path, size));
				boolean video = FileUtil.isVideo(path);
				page.findViewById(R.id.view_pager_video).setVisibility(video ? View.VISIBLE : View.GONE);
				if (video) {
					page.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(ViewPagerActivity.this, LocalVideoPlayActivity.class).putExtra("path", path));
						}
					});
				}
				// The pager does not attach pages itself; without this the page would never
				// appear.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages the pager drops are detached here, so only the pages it keeps stay in
				// memory.
				container.removeView((View) object);
			}
		});
		// Set after the adapter, so the starting page exists when it is selected.
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		setContentView(pager);
	}
}
