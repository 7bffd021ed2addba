/*
 * Shows a ten-page help pager with a row of page dots and four section icons that highlight the
 * section of the current page. Pages 0–2 belong to the start icon, 3–4 to location, 5–7 to sound
 * and 8–9 to prompt. Swiping calls setCurrentDot through onPageSelected, and tapping an icon jumps
 * to its section's first page; both paths clear every icon and light one. The icons are static so
 * that the static clearSelected can reach them, which requires onActivityCreated to have run
 * first.
 */
package com.telnonix.EVLocSys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Fragment_help extends Fragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Holds one dot per page, taken from the children of the dot layout; currentIndex is the lit
	 * dot.
	 */
	private ImageView[] dots;

	private int currentIndex;

	private View rootView;

	private static ImageView startImageView = null;
	private static ImageView locImageView = null;
	private static ImageView soundImageView = null;
	private static ImageView promptImageView = null;

	private List<View> views;

	private ViewPager vp;

	private HelpViewAdapter vpAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(R.layout.help,
				container, false);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initViews must run first, because initDots sizes the dot array from the page list it
		// builds.
		initViews();
		initDots();

		startImageView = (ImageView) getView().findViewById(
				R.id.help_item_start);
		locImageView = (ImageView) getView().findViewById(R.id.help_item_loc);
		soundImageView = (ImageView) getView()
				.findViewById(R.id.help_item_sound);
		promptImageView = (ImageView) getView().findViewById(
				R.id.help_item_prompt);

		// Page 0 is shown at start, so its section icon is lit here.
		startImageView.setImageResource(R.drawable.help_start);
		startImageView.setOnClickListener(this);
		locImageView.setOnClickListener(this);
		soundImageView.setOnClickListener(this);
		promptImageView.setOnClickListener(this);
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		views = new ArrayList<View>();
		// The pages are added in order, and their positions are the ones that setCurrentDot and
		// onClick map to sections.
		views.add(inflater.inflate(R.layout.help_page_1, null));
		views.add(inflater.inflate(R.layout.help_page_2, null));
		views.add(inflater.inflate(R.layout.help_page_3, null));
		views.add(inflater.inflate(R.layout.help_page_4, null));
		views.add(inflater.inflate(R.layout.help_page_5, null));
		views.add(inflater.inflate(R.layout.help_page_6, null));
		views.add(inflater.inflate(R.layout.help_page_7, null));
		views.add(inflater.inflate(R.layout.help_page_8, null));
		views.add(inflater.inflate(R.layout.help_page_9, null));
		views.add(inflater.inflate(R.layout.help_page_10, null));

		vpAdapter = new HelpViewAdapter(views, getActivity());
        vp = (ViewPager) getView().findViewById(R.id.helpviewpager);
		vp.setAdapter(vpAdapter);
		vp.setOnPageChangeListener(this);
	}

	private void initDots() {
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.page_dot);

		dots = new ImageView[views.size()];
		// The dot layout needs at least as many children as there are pages, because getChildAt
		// returns null for a missing child.
		for (int i = 0; i < views.size(); i++) {
			dots[i] = (ImageView) ll.getChildAt(i);
		}

		currentIndex = 0;
		dots[currentIndex].setImageResource(R.drawable.dot);

	}

	private void setCurrentDot(int position) {
		// Out-of-range or unchanged positions return early. This also makes the second call
		// harmless when vp.setCurrentItem fires onPageSelected for a page that onClick has already
		// set.
		if (position < 0 || position > views.size() - 1
				|| currentIndex == position) {
			return;
		}
		dots[position].setImageResource(R.drawable.dot);
		dots[currentIndex].setImageResource(R.drawable.dot_off);

		currentIndex = position;
		clearSelected();
		// Example: position 4 fails the first test and passes the second, so the location icon is
		// lit.
		if (position < 3) {
			startImageView.setImageResource(R.drawable.help_start);
		} else if (position >= 3 && position < 5) {
			locImageView.setImageResource(R.drawable.help_loc_path);
		} else if (position >= 5 && position < 8) {
			soundImageView.setImageResource(R.drawable.help_snd_rail);
		} else {
			promptImageView.setImageResource(R.drawable.help_prompt);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}

	public static void clearSelected() {
		startImageView.setImageResource(R.drawable.help_start_off);
		locImageView.setImageResource(R.drawable.help_loc_path_off);
		soundImageView.setImageResource(R.drawable.help_snd_rail_off);
		promptImageView.setImageResource(R.drawable.help_prompt_off);
	}

	@Override
	public void onClick(View v) {
		// Icons are cleared and lit here as well as in setCurrentDot, because setCurrentDot
		// returns early when the tapped section's page is already current and would leave every
		// icon off.
		clearSelected();
		switch (v.getId()) {
		case R.id.help_item_start:
			startImageView.setImageResource(R.drawable.help_start);
			setCurrentDot(0);
			vp.setCurrentItem(0);
			break;
		case R.id.help_item_loc:
			locImageView.setImageResource(R.drawable.help_loc_path);
			setCurrentDot(3);
			vp.setCurrentItem(3);
			break;
		case R.id.help_item_sound:
			soundImageView.setImageResource(R.drawable.help_snd_rail);
			setCurrentDot(5);
			vp.setCurrentItem(5);
			break;
		case R.id.help_item_prompt:
			promptImageView.setImageResource(R.drawable.help_prompt);
			setCurrentDot(8);
			vp.setCurrentItem(8);
			break;
		}
	}

}
