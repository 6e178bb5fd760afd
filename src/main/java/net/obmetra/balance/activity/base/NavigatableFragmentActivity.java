package net.obmetra.balance.activity.base;

import android.content.res.Configuration;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.obmetra.balance.NavigationHelper;

/**
 * Activity with the action bar list navigation between the app's screens. The `_` subclasses
 * assign navigator before onCreate.
 */
public class NavigatableFragmentActivity extends SherlockFragmentActivity {

	protected NavigationHelper navigator;

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Up from the action bar closes this screen and returns to the one below.
	 */
	protected void onHome() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Measurement becomes available once a zeroing has finished while this screen was hidden,
		// and the list shows this screen's own entry again after another was chosen from it.
		if (navigator != null) {
			navigator.updateEnableMeasurement();
			navigator.select();
		}
	}
}
