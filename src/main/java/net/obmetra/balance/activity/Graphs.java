/*
 * Shows one measurement chart at a time, picked from the options menu, and passes stored sensor
 * data to the chart on display. Each chart is opened through startFragment, which replaces the
 * content area, remembers the menu id and title, and makes the new fragment the DataReadyListener.
 * When the service connects, onServiceConnected copies the repository for the current sensor and
 * sends it to that listener. In landscape the action bar hides 7 seconds after the last tap.
 */
package net.obmetra.balance.activity;

import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.ui.fragments.graphs.DiffPressureChartFragment_;
import net.obmetra.balance.ui.fragments.graphs.FlowChartFragment_;
import net.obmetra.balance.ui.fragments.graphs.GraphFragment;
import net.obmetra.balance.ui.fragments.graphs.PowerEnergyChartFragment;
import net.obmetra.balance.ui.fragments.graphs.PowerEnergyChartFragment_;
import net.obmetra.balance.ui.fragments.graphs.TemperatureChartFragment_;

public class Graphs extends MenuProcessingActivity {

	public static final String POS = "POS";

	private Handler handler = new Handler();
	private DataReadyListener dataListener;
	int lastFragmentId = R.id.menu_flow;
	String lastFragmentTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runHide();
		// Sends a one-off menu item with lastFragmentId through onOptionsItemSelected, so the
		// first chart opens the same way a user selection would.
		onOptionsItemSelected(
			new MenuBuilder(getApplicationContext())
			.add(0, lastFragmentId, 0, lastFragmentTitle));
	}

	void onEnergy(MenuItem item) {
		Bundle args = new Bundle();
		// Energy charts get an explicit "mode" argument, while onPower passes no arguments.
		args.putSerializable("mode", PowerEnergyChartFragment.Mode.ENERGY);
		startFragment(PowerEnergyChartFragment_.class, item, args);
	}

	void onPower(MenuItem item) {
		startFragment(PowerEnergyChartFragment_.class, item, null);
	}
	
	void onFlow(MenuItem item) {
		startFragment(FlowChartFragment_.class, item, null);
	}
	
	void onTemperature(MenuItem item) {
		startFragment(TemperatureChartFragment_.class, item, null);
	}
	
	void onDiffPressure(MenuItem item) {
		startFragment(DiffPressureChartFragment_.class, item, null);
	}

	static final String CHART_TAG = "graph_tag";
	
	private <T extends GraphFragment> void startFragment(Class<T>clazz, MenuItem item, Bundle args) {
		item.setChecked(true);

		if (args==null) {
			args=new Bundle();
		}
		// Every chart receives its menu title under "name", so a null args bundle is replaced by a
		// new one first.
		args.putString("name", item.getTitle().toString());
		
		try {			
			// If instantiation fails, the exception is only printed. The current chart,
			// dataListener and lastFragmentId then stay as they were.
			GraphFragment fragment = clazz.newInstance();
			fragment.setArguments(args);
			dataListener = fragment;
			lastFragmentId = item.getItemId();
			lastFragmentTitle = item.getTitle().toString();
			// The CHART_TAG replace keeps a single chart in the content area.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, CHART_TAG)
				.commit();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// The copy is refreshed only while the service is connected. Otherwise the old list stays
		// until onServiceConnected replaces it.
		if (getService()!=null) {
			sensorDataRepository = getService().cloneDataRepository(sensorManager.getCurrent());
		}
		
	}
	
	public void onViewClicked() {
		if (isLandscape()) {
			getSupportActionBar().show();
			runHide();
		}
	}
	
	void runHide() {
		// Removing the pending hide first means repeated taps restart one 7000 ms countdown
		// instead of adding more.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, 7000);
	}
	
	Runnable hideRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (isLandscape()) {
				getSupportActionBar().hide();
			}
		}
	};

	private List<MeasurementData> sensorDataRepository = new ArrayList<MeasurementData>();
	

	public void setStore() {
		// Sends the current copy to the chart last opened by startFragment, so a chart must have
		// been started before this is called.
		dataListener.onStoredDataReady(sensorDataRepository);
	}
	
	@Override
	protected void onServiceConnected() {
		// Asks the service for temperature first, then takes a fresh copy for the current sensor
		// and sends it to the chart on display.
		getService().requestTemperature(sensorManager.getCurrent());
		sensorDataRepository = getService().cloneDataRepository(sensorManager.getCurrent());
		dataListener.onStoredDataReady(sensorDataRepository);
	}
	
	/**
	 * Implemented by chart fragments to receive the list of measurements taken from the service.
	 */
	public interface DataReadyListener {
		public void onStoredDataReady(List<MeasurementData> datas);
	}
	
}
