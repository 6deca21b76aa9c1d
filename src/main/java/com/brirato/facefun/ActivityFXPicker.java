/*
 * Lets the user pick one effect from two tabbed pages, "Warp" and "Mix", and returns the choice to
 * the calling activity. onCreate hands the tab titles and the per-tab raw resource id arrays to
 * FXPagerAdapter, binds it to the ViewPager and SlidingTabLayout, and then restores the last tab.
 * The tab index is saved in the instance bundle for recreation and in the "fsprefs" preferences on
 * stop, so a fresh launch reopens the tab last used. A pick arrives through onFXSelected, which
 * sets the result and closes the activity.
 */
package com.brirato.facefun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.brirato.vyslib.slidingtabs.FXPagerAdapter;
import com.brirato.vyslib.slidingtabs.FXSelectListener;
import com.brirato.vyslib.slidingtabs.SlidingTabLayout;

public class ActivityFXPicker extends ActivityBase implements FXSelectListener {

	private final String logTag = "ActivityFXPicker";

	ViewPager viewPager;
	FXPagerAdapter pagerAdapter;
	SlidingTabLayout tabLayout;
	/**
	 * Row i of fxResourceIds belongs to tab i, so this order must match the rows below: row 0 has
	 * 12 warp resources and row 1 has 22 mix resources.
	 */
	private final String[] tabTitles={"Warp","Mix"};
	private final int[][] fxResourceIds = new int[][] {
			{R.raw.w00,R.raw.w01,R.raw.w02,R.raw.w03,R.raw.w04,R.raw.w05,R.raw.w06,R.raw.w07,R.raw.w08,R.raw.w09,R.raw.w10,R.raw.w11},
			{R.raw.m00,R.raw.m01,R.raw.m02,R.raw.m03,R.raw.m04,R.raw.m05,R.raw.m06,R.raw.m07,R.raw.m08,R.raw.m09,R.raw.m10,R.raw.m11,
				R.raw.m12,R.raw.m13,R.raw.m14,R.raw.m15,R.raw.m16,R.raw.m17,R.raw.m18,R.raw.m19,R.raw.m20,R.raw.m21,}
	};

	@Override
	public final void onFXSelected(int fxId, int fxCatId) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("fxid", fxId);
		returnIntent.putExtra("fxcatid", fxCatId);
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_fx);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_fxchooser);
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pagerAdapter =  new FXPagerAdapter(getSupportFragmentManager(), tabTitles, fxResourceIds);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setCustomTabColorizer(new TabColorProvider(this));
		tabLayout.setTextColor(R.color.tabtext);
		tabLayout.setViewPager(viewPager);

		// The tab is restored only after the adapter and tabs are bound; earlier, setCurrentTab
		// would find viewPager null and do nothing. A saved bundle wins over preferences, and with
		// neither present the first tab (0) is shown.
		if(savedInstanceState !=null){
			setCurrentTab(savedInstanceState.getInt("fxtab"));
		} else {
			SharedPreferences sharedPreferences = getSharedPreferences("fsprefs", Context.MODE_PRIVATE);
			this.setCurrentTab(sharedPreferences.getInt("fxtab",0));
		}
		FaceFunApp application = (FaceFunApp)getApplication();
		application.getTracker(TrackerType.APP_TRACKER);

	}

	@Override
	public final void showHelp()
	{
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The base class flags are set before invalidateOptionsMenu, which makes Android prepare
		// the options menu again.
		helpHidden = true;moreAppsHidden = true;emailHidden = true;loveHidden = true;
		invalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// apply() writes the tab index in the background, so stopping is not held up by disk
		// access.
		SharedPreferences sharedPreferences = getSharedPreferences("fsprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("fxtab",getCurrentTab());
		editor.apply();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private int getCurrentTab(){
		// Falls back to tab 0 when called before onCreate has set viewPager.
		if(viewPager!=null){
			return viewPager.getCurrentItem();
		}
		return 0;
	}

	private void setCurrentTab(int tab){
		if(viewPager!=null){
			viewPager.setCurrentItem(tab);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fxtab", this.getCurrentTab());
	}

}
