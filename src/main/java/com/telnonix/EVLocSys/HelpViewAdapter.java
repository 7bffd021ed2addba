/*
 * Feeds a fixed list of prebuilt views to a ViewPager: the page count is the list size, and each
 * page's key object is the view itself.
 */
package com.telnonix.EVLocSys;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the help screen: one view a page, in the order of the list.
 */
public class HelpViewAdapter extends PagerAdapter {

	private List<View> views;

	public HelpViewAdapter(List<View> views, Context context) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity test, which holds because instantiateItem returns the very view it added to the
		// container.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}
}
