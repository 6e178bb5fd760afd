/*
 * Shows a valve chart and reports the chosen valve position back to the caller as the activity
 * result. onCreate builds a dynamic chart fragment when a Dynamic record is set and a plain chart
 * fragment otherwise, puts it over the whole content area, and hides the action bar in landscape.
 * While resumed, the activity listens on the bus and on local sensor broadcasts, turning each
 * measurement into a SensorDataChangedEvent. A PositionChangedEvent updates the valve and sets the
 * result at once; the result is set again on back.
 */
package net.obmetra.balance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.PositionChangedEvent;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.SensorManager;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment;
import net.obmetra.balance.ui.fragments.chart.ChartFragmentBase;
import net.obmetra.balance.ui.fragments.chart.ChartFragment_;
import net.obmetra.balance.ui.fragments.chart.DynamicChartFragment_;
import net.obmetra.balance.xml.DynamicRepo;

public class Chart extends BaseSensorFragmentActivity
		implements SaveAsDialogFragment.ISaveListenerProvider {
	ChartFragmentBase chartFragment;
	DynamicRepo.Dynamic dyn;
	net.obmetra.balance.natives.ValveData valve;
	Double designFlow;
	Method method = Method.METHOD1;
	/**
	 * Becomes true once a position is chosen and is retained across rotation, so onCreate sets the
	 * result again on the new instance, which starts with no result of its own.
	 */
	Boolean wasSet = false;
	
	static final String CHART_TAG = "chart_tag";
	
	Bus bus;
	
	SensorManager sensorManager;
	
	SensorDataReciever dataReceiver = new SensorDataReciever() {

		@Override
		protected void onSensorData(MeasurementData data) {
			// Forwards only the sensor field of each broadcast measurement to bus subscribers.
			bus.post(new SensorDataChangedEvent(data.sensor));
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (wasSet)
			setPositionResult();
		
		if (dyn != null)
			chartFragment = DynamicChartFragment_.builder()
				.valve(valve)
				.dyn(dyn)
				.requiedFlow(designFlow)
				.build();
		else
			chartFragment = ChartFragment_.builder()
				.valve(valve)
				.method(method)
				.designFlow(designFlow)
				.build();
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// replace removes whatever fragment is already in the content container, so after a
		// rotation only the freshly built chart remains.
		ft.replace(android.R.id.content, chartFragment, CHART_TAG).commit();
		
		if (isLandscape())
			getSupportActionBar().hide();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Registration here is undone in onPause, so bus events and sensor broadcasts arrive only
		// while the activity is in the foreground.
		bus.register(this);

		getLocalBroadcastManager().registerReceiver(dataReceiver,
				dataReceiver.createFilter());
	}

	@Override
	public void onPause() {
		super.onPause();

		bus.unregister(this);
		
		getLocalBroadcastManager().unregisterReceiver(dataReceiver);
	}

	@Subscribe
	public void onPositionChosen(PositionChangedEvent e) {
		wasSet = true;
		// Requires valve to be non-null; setPositionResult dereferences it as well.
		valve.setPosition(e.pos);
		valve.setFactorFromDisplay(e.kv);
		setPositionResult();
	}
	
	@Override
	public void onBackPressed() {
        // With no valve, nothing is set and the result stays as it was last set, which is
        // RESULT_CANCELED if it was never set.
        if (valve != null) {
        	Intent i = new Intent();
	        i.putExtra(PositionChangedEvent.EXTRA, new PositionChangedEvent(valve.getPosition(), valve.getKv()));
	        setResult(RESULT_OK, i);
        }
        
        super.onBackPressed();
	}
	
	void setPositionResult() {
		Intent i = new Intent();
		i.putExtra(PositionChangedEvent.EXTRA,
				new PositionChangedEvent(valve.getPosition(), valve.getKv()));
		setResult(RESULT_OK, i);
	}

	@Override
	public SaveAsDialogFragment.ISaveDialogListener getSaveListener() {
		// The cast requires the current chart fragment to implement ISaveDialogListener.
		return (SaveAsDialogFragment.ISaveDialogListener) chartFragment;
	}

}
