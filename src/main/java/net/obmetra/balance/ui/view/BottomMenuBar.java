/*
 * Turns a list of menu items into a row of equal-width image buttons, and each button passes its
 * click to the hosting activity's onOptionsItemSelected. setItems stores the list and rebuilds the
 * row right away. update can be called again later to rebuild it, but only after setItems, because
 * it iterates the stored list.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import net.obmetra.balance.R;

public class BottomMenuBar extends LinearLayout {
	/**
	 * Set only by setItems; update reads it without a null check.
	 */
	private List<MenuItem> items;

	public BottomMenuBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItems(final List<MenuItem> items) {
		this.items = items;
		update();
	}

	public void update() {
		// The view's context must be a SherlockFragmentActivity, or this cast throws
		// ClassCastException.
		final SherlockFragmentActivity act = (SherlockFragmentActivity) getContext();

		// Rebuilds from scratch, so calling update again after an item's visibility changes drops
		// old buttons instead of stacking duplicates.
		removeAllViews();
		for (final MenuItem item : items) {
			if (!item.isVisible())
				continue;
			final ImageButton button = new ImageButton(getContext());

			button.setImageDrawable(item.getIcon());
			button.setId(item.getItemId());
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					act.onOptionsItemSelected(item);
				}
			});
			// Zero width plus weight 1 splits the bar evenly: four visible items each get a
			// quarter.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			params.weight = 1;
			button.setLayoutParams(params);
			button.setBackgroundResource(R.drawable.bottombar_button);
			addView(button);
		}
	}
}
