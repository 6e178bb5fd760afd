/*
 * Declares the settings as methods: three boolean flags and eleven string values, each naming one
 * stored key.
 */
package net.obmetra.balance;

public interface BalancePrefs {

	boolean autoconnect();

	boolean show_measurement_in_navigation();

	boolean show_picture();

	String diff_pressure();
	String stat_pressure();
	String flow();
	String temperature();
	String flowFactor();
	String power();
	String energy();
	String time();
	String tags();
	String lastTag();
	String logging();

}
