/*
 * Shows the sensor's name, protocol string and four calibration constants, refreshed by a receiver
 * that is registered only after the subclass has bound the six views. Each MeasurementData
 * rewrites every view.
 */
package net.obmetra.balance.ui.fragments;

import android.widget.TextView;

import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;

/**
 * Shows the connected sensor's name, protocol version and calibration constants C0-C3 from each
 * GETDATA broadcast.
 */
public class FunctionTestServiceFragment extends BaseSensorFragment {

    /**
     * These are filled in by the subclass's onViewChanged and are null before it runs.
     */
    TextView username;
    TextView protocol;
    TextView c0;
    TextView c1;
    TextView c2;
    TextView c3;

	/**
	 * Called after binding. Registering any earlier would let onSensorData reach null views.
	 */
	void afterViews() {
		registerReciever(dataReceiver);
	}

	/**
	 * The constants are turned into text with String.valueOf. The name and protocol are set as
	 * returned.
	 */
	SensorDataReciever dataReceiver = new SensorDataReciever() {
		@Override
		protected void onSensorData(MeasurementData data) {
			SensorData sensor = data.sensor;
			username.setText(sensor.getSensorName());
			protocol.setText(sensor.getSensorProtocol());
			c0.setText(String.valueOf(sensor.getC0()));
			c1.setText(String.valueOf(sensor.getC1()));
			c2.setText(String.valueOf(sensor.getC2()));
			c3.setText(String.valueOf(sensor.getC3()));
		}
	};
}
