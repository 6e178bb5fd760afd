/*
 * Runs a sensor calibration through the activity's SensorService. Start asks for an average ATM
 * value on the current sensor, disables the button and shows progress. The ATM broadcast then
 * restores the controls. Sensor data updates the reference ATM text.
 */
package net.obmetra.balance.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.obmetra.balance.R;
import net.obmetra.balance.activity.FunctionTest;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.service.SensorReciever;
import net.obmetra.balance.service.SensorService;

public class FunctionTestCalibrationFragment extends BaseSensorFragment {

    TextView log;
    View btnStart;
    TextView offsetVoltage;
    View progressBar;
	
	void afterViews() {
		registerReciever(atmReceiver);
		registerReciever(dataReceiver);
	}
	
	void onStartCalibration() {
		SensorService service = ((FunctionTest)getActivity()).getService();
		// With no connected current sensor, nothing happens and the button stays enabled.
		if(service.isConnected(sensorManager.getCurrent())) {
			service.requestAverageATMValue(sensorManager.getCurrent());
			btnStart.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			log.setText(R.string.function_calibration_started);
		}
	}
	
	public void onCalibrationFinished() {
		btnStart.setEnabled(true);
		progressBar.setVisibility(View.INVISIBLE);
		log.setText(R.string.function_calibration_finished);
	}
	
	SensorReciever atmReceiver = new SensorReciever(SensorService.ACTION_ATMVALUE) {
		@Override
		protected void onAction(Intent intent) {
			onCalibrationFinished();
		}
	};
	
	SensorDataReciever dataReceiver = new SensorDataReciever() {
		@Override
		protected void onSensorData(MeasurementData data) {
			// Any sensor data re-enables Start, even while a calibration is running.
			btnStart.setEnabled(true);
			offsetVoltage.setText(String.valueOf(data.sensor.getRefATM()));
		}
	};

}
