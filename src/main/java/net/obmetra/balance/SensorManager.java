/*
 * Tracks the current sensor descriptor and every descriptor that has ever been made current,
 * starting with one named OFFLINE.
 */
package net.obmetra.balance;

import java.util.ArrayList;
import java.util.List;

public class SensorManager {

	List<SensorDescriptor> sensors = new ArrayList<SensorDescriptor>();

	SensorDescriptor current;
	
	public SensorManager() {
		setCurrent(new SensorDescriptor("OFFLINE"));		
	}
	
	public SensorDescriptor getCurrent() {
		return current;
	}
	
	public List<SensorDescriptor> getAll() {
		return sensors;
	}

	/**
	 * Appends without a duplicate check, so a descriptor set current twice is listed twice.
	 */
	public void setCurrent(SensorDescriptor current) {
		sensors.add(current);
		this.current = current;
	}
	
}
