/*
 * Feeds a ViewPager one GridFragment per tab title. Each fragment receives its tab index and that
 * tab's thumbnail ids through its arguments and shows them in a grid. On a tap it casts its
 * activity to FXSelectListener to report the cell and the tab. The titles and ids arrays are kept
 * by reference, not copied.
 */
package com.brirato.vyslib.slidingtabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirato.vyslib.ImageGridAdapter;
import com.brirato.vyslib.LayoutIds;
import com.brirato.vyslib.ViewIds;

/**
 * One page per title; page i is a grid of the thumbnails in ids[i].
 */
public class FXPagerAdapter extends FragmentPagerAdapter {

	private final String[] titles;
	/**
	 * Parallel to titles, so ids[i] holds tab i's thumbnails. It needs at least as many rows as
	 * there are titles, or getItem throws.
	 */
	private final int[][] ids;

	public FXPagerAdapter(FragmentManager fm, String[] titles, int[][] ids) {
		super(fm);
		this.titles = titles;
		this.ids = ids;
	}

	@Override
	public Fragment getItem(int i) {
		// The tab index and ids travel in arguments rather than fields, so a fragment the system
		// re-creates still has them.
		Bundle args = new Bundle();
		args.putInt("tab", i);
		args.putIntArray("ids", ids[i]);
		Fragment fragment = new GridFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int i) {
		return titles[i];
	}

	/**
	 * A grid of one tab's thumbnails; a tap reports the cell and the tab to the activity.
	 */
	public static class GridFragment extends Fragment {

		/**
		 * Passed to ImageGridAdapter as both cell dimensions, together with CENTER_CROP so each
		 * thumbnail fills its square.
		 */
		private static final int CELL_DP = 100;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final int tab = getArguments().getInt("tab");
			View view = inflater.inflate(LayoutIds.tab_imagechooser, container, false);
			GridView grid = (GridView) view.findViewById(ViewIds.gridview);
			grid.setAdapter(new ImageGridAdapter(getActivity(), getArguments().getIntArray("ids"),
					CELL_DP, CELL_DP, ImageView.ScaleType.CENTER_CROP));
			// The host activity must implement FXSelectListener, or the cast throws
			// ClassCastException on the first tap.
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					((FXSelectListener) getActivity()).onFXSelected(position, tab);
				}
			});
			return view;
		}
	}

}
