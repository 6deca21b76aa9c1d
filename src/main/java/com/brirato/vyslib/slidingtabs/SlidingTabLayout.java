/*
 * A horizontal scroll view holding one TabStrip, which is a LinearLayout of TextView tabs that
 * setViewPager builds from the pager adapter's titles. Tab clicks move the pager to the tab's
 * index in the strip. The page listener feeds the position and offset back into the strip, which
 * marks the selected child and redraws its bar, while the scroll view scrolls along with the
 * swipe. The bar colour comes only from the TabColorizer, so no bar is drawn until one is set.
 */
package com.brirato.vyslib.slidingtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of a ViewPager. A tap on a tab shows its page, and the row
 * follows the pager; the selected tab gets a bar along its bottom.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final TabStrip tabStrip;
	private boolean distributeEvenly = false;
	/**
	 * Stays null until setCustomTabColorizer is called, and onDraw draws nothing while it is null.
	 */
	private TabColorizer tabColorizer;
	/**
	 * Zero means no colour was chosen, so tabs keep the TextView default.
	 */
	private int textColorId = 0;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Lets the strip stretch to the full width when the tabs are spread evenly.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Takes effect on the tabs made by the next setViewPager.
	 */
	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		// Redraws so the bar takes on the new colours at once.
		tabStrip.invalidate();
	}

	/**
	 * colorResId is a colour resource id, not a colour. Like setDistributeEvenly, it takes effect
	 * on the tabs made by the next setViewPager.
	 */
	public void setTextColor(int colorResId) {
		textColorId = colorResId;
	}

	/**
	 * Makes one tab per page title of the pager's adapter and starts following the pager.
	 */
	public void setViewPager(ViewPager viewPager) {
		// Drops the tabs of any earlier pager so the strip holds exactly one view per page.
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(new PageListener());
		PagerAdapter adapter = viewPager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		// 16 dp and 12 dp converted to pixels. At density 2.0 this gives 32 px sideways and 24 px
		// top and bottom.
		int padH = (int) (16 * density), padV = (int) (12 * density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(12);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setAllCaps(true);
			tab.setPadding(padH, padV, padH, padV);
			if (textColorId != 0) {
				tab.setTextColor(getResources().getColor(textColorId));
			}
			// With even distribution each tab gets width 0 and weight 1, so the strip's width,
			// which fills the viewport, is split equally. Otherwise each tab is as wide as its
			// text.
			LinearLayout.LayoutParams lp = distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tab.setOnClickListener(new TabClickListener());
			tabStrip.addView(tab, lp);
		}
		// Marks the pager's current page right away instead of waiting for the first page event.
		tabStrip.select(viewPager.getCurrentItem(), 0f);
	}

	private final class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// A tab's index among the strip's children equals its page index, because the tabs
			// were added in page order.
			viewPager.setCurrentItem(tabStrip.indexOfChild(v));
		}
	}

	private final class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Ignores page positions that have no tab in the strip.
			if (position >= tabStrip.getChildCount()) {
				return;
			}
			tabStrip.select(position, positionOffset);
			View tab = tabStrip.getChildAt(position);
			// Moves the scroll by the same fraction of the tab's width as the page has scrolled.
			// Halfway from a tab at left 200 with width 100 gives scrollX 250.
			scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
		}

		@Override
		public void onPageSelected(int position) {
			// Settles the bar on the chosen page with no offset.
			tabStrip.select(position, 0f);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Holds the tab views and draws the indicator under the selected one, sliding it towards the
	 * next tab by the scroll offset.
	 */
	private final class TabStrip extends LinearLayout {

		private final Paint paint = new Paint();
		private final int thickness;
		/**
		 * The selected tab index and the fraction of the way towards the next tab. select sets
		 * both, and onDraw reads them.
		 */
		private int selected = 0;
		private float offset = 0f;

		TabStrip(Context context) {
			super(context);
			// A LinearLayout without a background skips onDraw, so this is needed for the bar to
			// appear at all.
			setWillNotDraw(false);
			// A 3 dp bar, for example 6 px at density 2.0.
			thickness = (int) (3 * getResources().getDisplayMetrics().density);
		}

		void select(int position, float positionOffset) {
			selected = position;
			offset = positionOffset;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(i == position);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// A stale index, as after removeAllViews, or a missing colorizer means no bar is
			// drawn.
			if (selected >= getChildCount() || tabColorizer == null) {
				return;
			}
			View tab = getChildAt(selected);
			float left = tab.getLeft(), right = tab.getRight();
			// Both edges slide linearly towards the next tab's edges. With offset 0.25, a tab
			// spanning 0 to 100 and a next tab spanning 100 to 300, the bar spans 25 to 150. The
			// last tab has no next tab, so it never slides.
			if (offset > 0f && selected < getChildCount() - 1) {
				View next = getChildAt(selected + 1);
				left += offset * (next.getLeft() - left);
				right += offset * (next.getRight() - right);
			}
			paint.setColor(tabColorizer.getIndicatorColor(selected));
			// The bar fills the bottom thickness pixels of the strip.
			canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
		}
	}

}
