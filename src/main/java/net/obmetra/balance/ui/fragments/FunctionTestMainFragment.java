/*
 * Fills seven text views with the connected sensor's name, model, version, three battery figures
 * and the getRefATM reading each time its receiver gets a MeasurementData. The subclass binds the
 * views first and then calls afterViews, so the receiver is registered only after the fields are
 * set.
 */
package net.obmetra.balance.ui.fragments;

import android.widget.TextView;

import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;

/**
 * Shows the connected sensor's identity, battery state and offset voltage from each GETDATA
 * broadcast.
 */
public class FunctionTestMainFragment extends BaseSensorFragment {

    /**
     * These are package-private so the subclass can assign them in onViewChanged. They are null
     * until then.
     */
    TextView username;
    TextView model;
    TextView version;
    TextView batteryCapacity;
    TextView batteryUsed;
    TextView batteryTime;
    TextView offsetVoltage;

	/**
	 * Registering here, after binding, rather than earlier keeps onSensorData from writing to
	 * views that are still null.
	 */
	void afterViews() {
		registerReciever(dataReceiver);
	}

	/**
	 * Each update overwrites all seven views. Numeric getters go through String.valueOf so they
	 * are shown as their digits.
	 */
	SensorDataReciever dataReceiver = new SensorDataReciever() {
		@Override
		protected void onSensorData(MeasurementData data) {
			SensorData sensor = data.sensor;
			username.setText(sensor.getSensorName());
			model.setText(sensor.getSensorModel());
			version.setText(sensor.getSensorVersion());
			batteryCapacity.setText(String.valueOf(sensor.getBatteryCapacity()));
			batteryUsed.setText(String.valueOf(sensor.getBatteryUsed()));
			batteryTime.setText(String.valueOf(sensor.getBatteryDischarge()));
			offsetVoltage.setText(String.valueOf(sensor.getRefATM()));
		}
	};
}
