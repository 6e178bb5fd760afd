/*
 * Turns the action bar of a NavigatableFragmentActivity into a list-navigation spinner over the
 * app's screens and starts whichever screen is chosen. afterInject builds a MenuAdapter from three
 * menu resources and registers this class as the navigation listener. It then sets the measurement
 * entry's enabled state from preferences and selects the entry for the current activity. The
 * initial flag links select to onNavigationItemSelected: while it is set, the next selection
 * callback is consumed without starting anything. context and prefs must be set before afterInject
 * runs.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;

import net.obmetra.balance.activity.AndroidBalanceActivity;
import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.activity.Calculator_;
import net.obmetra.balance.activity.FunctionTest;
import net.obmetra.balance.activity.FunctionTest_;
import net.obmetra.balance.activity.Graphs;
import net.obmetra.balance.activity.Graphs_;
import net.obmetra.balance.activity.Measurement;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Media;
import net.obmetra.balance.activity.Media_;
import net.obmetra.balance.activity.Reports;
import net.obmetra.balance.activity.Reports_;
import net.obmetra.balance.activity.TagSymbols;
import net.obmetra.balance.activity.TagSymbols_;
import net.obmetra.balance.activity.ValveData;
import net.obmetra.balance.activity.ValveData_;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;

public class NavigationHelper implements ActionBar.OnNavigationListener {
	
	private static final String TAG = NavigationHelper.class.getSimpleName();
	
	Context context;
	
	BalancePrefs_ prefs;
	
	private MenuAdapter adapter;

	/**
	 * initial is set before the listener is registered, so the first selection callback opens no
	 * screen. updateEnableMeasurement and select come last because both read the adapter built
	 * here.
	 */
	void afterInject() {
		initial = true;
		ActionBar actionBar = getActionBar();
		adapter = new MenuAdapter(actionBar.getThemedContext(), new int[] { R.menu.navigator_home, R.menu.navigator, 
																			R.menu.navigator_end }, R.layout.ab_spinner_item);
		adapter.setDropdownView(R.layout.ab_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(adapter, this);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		updateEnableMeasurement();
		select();
	}

	private ActionBar getActionBar() {
		if (!(context instanceof NavigatableFragmentActivity))
			throw new IllegalArgumentException("Context does not have getSupportActionBar");
		return ((NavigatableFragmentActivity)context).getSupportActionBar();
	}
	
	/**
	 * Reads the preference on every call, so calling it again after the preference changes brings
	 * the entry in line.
	 */
	public void updateEnableMeasurement() {
		adapter.getItemById(R.id.nav_measurement).setEnabled(prefs.show_measurement_in_navigation().get());
	}
	
	/**
	 * Maps the hosting activity's class to its menu id. An id of 0 means no class matched, and
	 * then nothing is selected. getPosById turns the id into a spinner position counted across all
	 * three menus.
	 */
	public void select() {
		long id = 0;
		if (context instanceof AndroidBalanceActivity)
			id = R.id.nav_home;
		else if (context instanceof TagSymbols)
			id = R.id.nav_tags;
		else if (context instanceof FunctionTest)
			id = R.id.nav_function_test;
		else if (context instanceof Measurement)
			id = R.id.nav_measurement;
		else if (context instanceof Media)
			id = R.id.nav_media;
		else if (context instanceof ValveData)
			id = R.id.nav_valve_data;
		else if (context instanceof Graphs)
			id = R.id.nav_graphs;
		else if (context instanceof Calculator)
			id = R.id.nav_calc;
		else if (context instanceof Reports)
			id = R.id.nav_reports;
		else
			Log.w(TAG, "Navigator injected in unknown activity, can't select current item");
		if (id != 0) {
			int pos = adapter.getPosById(id);
			// A changed selection is called back as chosen: that call is swallowed, as the screen is open.
			if (getActionBar().getSelectedNavigationIndex() != pos)
				initial = true;
			getActionBar().setSelectedNavigationItem(pos);
		}
	}
	
	private boolean initial;

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		if (initial) {
			initial = false;
			return true;
		}
		if (!adapter.getItem(position).isEnabled()) // проблема с тем что, даже если пункт disable, мы на него можем нажать
			return true;
		if (id == R.id.nav_home) {
			// NEW_TASK together with CLEAR_TASK empties the current task, so the home screen
			// becomes its only activity.
			AndroidBalanceActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
			return true;
		}
		if (id == R.id.nav_tags) {
			TagSymbols_.intent(context).start();
			return true;
		}
		if (id == R.id.nav_function_test) {
			FunctionTest_.intent(context).start();
			return true;
		}
		if (id == R.id.nav_valve_data) {
			ValveData_.intent(context).start();
			return true;
		}
		if (id == R.id.nav_graphs) {
			Graphs_.intent(context).start();
			return true;
		}
		if (id == R.id.nav_calc) {
			Calculator_.intent(context).start();
			return true;
		}
		if (id == R.id.nav_measurement) {
			// The entry is enabled only while a Measurement screen is open: that one, with its
			// valve, comes to the front.
			Measurement_.intent(context).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).start();
			return true;
		}
		if (id == R.id.nav_media) {
			Media_.intent(context).start();
			return true;
		}
		if (id == R.id.nav_reports) {
			// REORDER_TO_FRONT brings an existing Reports activity forward instead of stacking a
			// new one.
			Reports_.intent(context).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).start();
			return true;
		}
		Log.e(TAG, "Unknown navigation rule");
		return false;
	}
	
}
