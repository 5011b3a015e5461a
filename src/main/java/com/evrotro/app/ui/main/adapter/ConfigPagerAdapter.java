/*
 * Supplies three configuration page views to a ViewPager, inflating all of them once in the
 * constructor and reusing the same view objects. instantiateItem attaches the stored view and
 * returns it as the page key, and destroyItem detaches it again. isViewFromObject matches by
 * identity because the key and the view are the same object.
 */
package com.evrotro.app.ui.main.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.koofy.evrotro.R;

import java.util.ArrayList;
import java.util.List;

public class ConfigPagerAdapter extends PagerAdapter {

	protected List<View> pages;

	public ConfigPagerAdapter(Context context) {
		pages = new ArrayList<View>();
		pages.add(View.inflate(context, R.layout.layout_config_1, null));
		pages.add(View.inflate(context, R.layout.layout_config_2, null));
		pages.add(View.inflate(context, R.layout.layout_config_3, null));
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
		container.addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
