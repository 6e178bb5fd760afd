/*
 * Wraps one SensorData value in an event whose field cannot be reassigned.
 */
package net.obmetra.balance;

import net.obmetra.balance.natives.SensorData;

public class SensorDataChangedEvent {

	public final SensorData data;

	public SensorDataChangedEvent(SensorData data) {
		this.data = data;
	}
	
}
