/*
 * Receiver that takes the MeasurementData extra out of each matching broadcast and hands it to
 * onSensorData. It listens for SensorService.ACTION_GETDATA unless another action is given, and
 * passes null when the extra is absent.
 */
package net.obmetra.balance.service;

import android.content.Intent;

public abstract class SensorDataReciever extends SensorReciever {

	public SensorDataReciever() {
		super(SensorService.ACTION_GETDATA);
	}

	public SensorDataReciever(String action) {
		super(action);
	}

	@Override
	protected void onAction(Intent intent) {
		onSensorData((MeasurementData) intent.getSerializableExtra(MeasurementData.EXTRA));
	}

	protected abstract void onSensorData(MeasurementData data);
}
