/*
 * Keeps a row of clickable tabs in step with a ViewPager. setViewPager takes over the pager's
 * page-change listener slot and builds one tab per page in notifyDataSetChanged. Taps go from a
 * tab's tag to the pager, and swipes come back through onPageSelected. setCurrentItem is the
 * single place that stores the selection, moves the pager and marks the selected tab. A listener
 * set through setOnPageChangeListener receives every pager callback forwarded.
 */
package net.obmetra.balance.ui.view.indicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

/**
 * Row of tabs for a ViewPager, one per page, each showing the page's icon (when the adapter is an
 * IconPagerAdapter) above its title. It stands in for ViewPagerIndicator's TabPageIndicator, which
 * needs IcsLinearLayout. The tabs take the theme's vpiTabPageIndicatorStyle.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	/**
	 * This is the scroll view's only child, and it holds one TextView per page.
	 */
	private final LinearLayout tabLayout;

	private ViewPager viewPager;
	/**
	 * This is the outside listener. The pager's own listener is this indicator, which forwards
	 * each callback here.
	 */
	private ViewPager.OnPageChangeListener listener;
	/**
	 * Kept across rebuilds so notifyDataSetChanged can reselect the same page, clamped to the new
	 * count.
	 */
	private int selectedTabIndex;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag holds the page index that addTab stored on each tab.
			viewPager.setCurrentItem((Integer) view.getTag());
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// The tabs share the width when there is room for them.
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		// The row wraps its content in width and fills the height.
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager is a no-op, so the tabs are not rebuilt twice.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			// Clears this indicator from the previous pager so it stops driving this indicator's
			// tabs.
			viewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		// The listener is set before the tabs are built, and setCurrentItem inside
		// notifyDataSetChanged needs viewPager already assigned.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// The tabs are built first, so the initial position can mark its tab as selected.
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		// The tabs are rebuilt from scratch each time, so their count always equals the adapter's.
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			// Icons come only from an IconPagerAdapter. 0 means no icon, and addTab then sets no
			// drawable.
			int icon = adapter instanceof IconPagerAdapter ? ((IconPagerAdapter) adapter).getIconResId(i) : 0;
			// A null title becomes an empty string, so the tab is still created and keeps its
			// index.
			addTab(i, title == null ? "" : title, icon);
		}
		// For example, with tab 4 selected and the adapter shrunk to 3 pages, the selection
		// becomes 2. With no pages it becomes 0.
		if (selectedTabIndex >= count) {
			selectedTabIndex = Math.max(count - 1, 0);
		}
		setCurrentItem(selectedTabIndex);
		requestLayout();
	}

	private void addTab(int index, CharSequence title, int iconResId) {
		// The third argument is the default-style attribute, so the tab's look comes from the
		// theme.
		TextView tab = new TextView(getContext(), null, com.viewpagerindicator.R.attr.vpiTabPageIndicatorStyle);
		tab.setTag(index);
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setFocusable(true);
		tab.setOnClickListener(tabClickListener);
		if (iconResId != 0) {
			tab.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
		}
		// Width 0 with weight 1 gives every tab an equal share of the row.
		tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void setCurrentItem(int item) {
		// Calling this before setViewPager is an error.
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		// The index is stored first, then the pager moves. Every tab's state is reset, so only the
		// tab at item is marked, and an item beyond the tab count marks none.
		selectedTabIndex = item;
		viewPager.setCurrentItem(item);
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabLayout.getChildAt(i).setSelected(i == item);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Swipes reach the tabs this way. The outside listener hears the selection after the tabs
		// are updated.
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
