/*
 * Serializable bundle of valve data, sensor data and a date in final fields. It travels as an
 * intent extra under the EXTRA key, and SensorDataReciever reads it back from there.
 */
package net.obmetra.balance.service;

import java.io.Serializable;
import java.util.Date;

import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;

public class MeasurementData implements Serializable {

	public static final String EXTRA = "MeasurementData.EXTRA";
	private static final long serialVersionUID = 1L;
	
	public final ValveData valve;
	public final SensorData sensor;
	public final Date date;
	
	public MeasurementData(ValveData valve, SensorData sensor, Date date) {
		this.valve = valve;
		this.sensor = sensor;
		this.date = date;
	}
	
}
