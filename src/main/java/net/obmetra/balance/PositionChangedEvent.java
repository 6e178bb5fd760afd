/*
 * Carries an immutable pair of position and kv values, and is Serializable so it can be passed
 * under the EXTRA key.
 */
package net.obmetra.balance;

import java.io.Serializable;

public class PositionChangedEvent implements Serializable {
	
	private static final long			serialVersionUID	= 1L;

	public static final String EXTRA = "PositionChangedEvent.EXTRA";

	public final double pos, kv;

	public PositionChangedEvent(double pos, double kv) {
		this.pos = pos;
		this.kv = kv;
	}
	
}
