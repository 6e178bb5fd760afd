/*
 * Format strings for one, two or three decimals and one plain string.
 */
package net.obmetra.balance;

public interface Constants {
	static String DOUBLE_FORMAT1 = "%.1f";
	static String DOUBLE_FORMAT2 = "%.2f";
	static String DOUBLE_FORMAT3 = "%.3f";

	static String POSITION_FORMAT_NICE = "%s";
}
