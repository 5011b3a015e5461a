/*
 * Supplies three riding-mode page views to a ViewPager, built once in the constructor and reused
 * across attach and detach. Which set of three layouts appears depends on a device capability
 * check made at construction time. As with the other pager adapters, each view is its own page
 * key.
 */
package com.evrotro.app.ui.main.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.koofy.evrotro.R;
import com.evrotro.app.modules.bluetooth.DeviceCommand;

import java.util.ArrayList;
import java.util.List;

public class WfModePagerAdapter extends PagerAdapter {

	protected List<View> pages;

	public WfModePagerAdapter(Context context) {
		pages = new ArrayList<View>();

		// The check runs only once, so a change in the reported capability affects only adapters
		// created afterwards; both branches add exactly three pages.
		if (DeviceCommand.supportsFastUpgrade()) {
			pages.add(View.inflate(context, R.layout.layout_wfmode_learner, null));
			pages.add(View.inflate(context, R.layout.layout_wfmode_cruise, null));
			pages.add(View.inflate(context, R.layout.layout_wfmode_performance, null));
		} else {
			pages.add(View.inflate(context, R.layout.layout_wfmode_track, null));
			pages.add(View.inflate(context, R.layout.layout_wfmode_training, null));
			pages.add(View.inflate(context, R.layout.layout_wfmode_top_speed, null));
			
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(pages.get(position));
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view instance is added each time its position is shown, relying on destroyItem
		// having removed it first.
		container.addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
