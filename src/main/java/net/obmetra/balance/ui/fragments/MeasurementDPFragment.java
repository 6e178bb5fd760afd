package net.obmetra.balance.ui.fragments;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Config;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.ui.view.UnitTextView;

/**
 * The Δp tab of the measurement screen (METHOD3): it shows the sensor's differential pressure in
 * the chosen unit, or the dp-min text while it is below the configured minimum. It receives bus
 * events only between onResume and onPause.
 */
public class MeasurementDPFragment extends Fragment {

	TextView measurement_diff_pressure;
	UnitTextView diff_pressure_unit;

	Bus bus;
	Config cfg;

	void afterViews() {
		displayUnits();
	}

	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
		displayUnits();
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Subscribe
	public void displayData(SensorDataChangedEvent event) {
		double diff = Measurer.getDiffPressure(event.data);
		if (diff < cfg.getDpmin()) {
			measurement_diff_pressure.setText(R.string.dpmin);
		} else {
			measurement_diff_pressure.setText(UnitManager.calculatePositiveOrZeroString(
					UnitManager.inst().diff_pressure(), diff));
		}
		displayUnits();
	}

	private void displayUnits() {
		diff_pressure_unit.setUnitText(UnitManager.inst().diff_pressure().getName());
	}
}
