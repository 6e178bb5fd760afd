package net.obmetra.balance;

import java.io.Serializable;

/**
 * Identifies a sensor by its Bluetooth MAC address ("OFFLINE" before one is chosen); equal
 * addresses are the same sensor. Serializable so it can be put into an Intent.
 */
public class SensorDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String macAddress;

	public SensorDescriptor(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SensorDescriptor && macAddress.equals(((SensorDescriptor) o).macAddress);
	}

	@Override
	public int hashCode() {
		return macAddress.hashCode();
	}

	@Override
	public String toString() {
		return macAddress;
	}
}
