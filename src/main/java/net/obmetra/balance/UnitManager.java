/*
 * Holds a shared registry of UnitHelper objects keyed by category name, with shortcuts for the
 * categories defined here. It also has static helpers for clamping values and for the Kv/Cv flow
 * factor. inst creates the shared instance on first use, and add returns this so that calls can be
 * chained. The Kv/Cv conversions read the helper registered under FLOWFACTOR, so that helper must
 * be added first.
 */
package net.obmetra.balance;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.obmetra.balance.natives.UnitHelper;

public class UnitManager {
	
	public static final String
	TEMPERATURE = "temperature",
	DIFF_PRESSURE = "diff_pressure",
	STAT_PRESSURE = "stat_pressure",
	FLOW = "flow",
	POWER = "power",
	ENERGY = "energy",
	FLOWFACTOR = "flowfactor";
	
	public static final String
	FACTOR_EU = "Kv",
	FACTOR_US = "Cv";
	
	public static final double RATIO_KV_TO_CV = 0.865;
	
	Map<String, UnitHelper> units = new HashMap<String, UnitHelper>();
	
	public UnitManager add(UnitHelper helper) {
		units.put(helper.getCategory(), helper);
		return this;
	}
	
	public UnitManager add(String name, UnitHelper helper) {
		units.put(name, helper);
		return this;
	}
	
	public UnitHelper get(String name) {
		return units.get(name);
	}

	public UnitHelper temperature() {
		return units.get(TEMPERATURE);
	}
	
	public UnitHelper diff_pressure() {
		return units.get(DIFF_PRESSURE);
	}

	public UnitHelper stat_pressure() {
		return units.get(STAT_PRESSURE);
	}

	public UnitHelper flow() {
		return units.get(FLOW);
	}

	public UnitHelper power() {
		return units.get(POWER);
	}
	
	public UnitHelper energy() {
		return units.get(ENERGY);
	}
	
	public UnitHelper flowFactor() {
		return units.get(FLOWFACTOR);
	}
	
	static UnitManager s_instance;
	
	public static UnitManager inst() {
		if (s_instance == null)
			s_instance = new UnitManager();
		return s_instance;
	}
	
	/**
	 * Negative values are clamped to 0 before conversion, but NaN passes through because it is not
	 * less than 0.
	 */
	public static String calculatePositiveOrZeroString(UnitHelper units, double value) {
		if (value < 0)
			value = 0;
		return units.calculateString(value);
	}

	public static double calculatePositiveOrZero(UnitHelper units, double value) {
		if (value < 0)
			value = 0;
		return units.calculate(value);
	}

	/**
	 * Applies only to text that ends with a colon and is longer than the current unit name. The
	 * colon is dropped, and the other unit, matched in any case, is replaced by the current unit
	 * in upper case. With Cv current, "Kv value:" becomes "CV value". Text without a trailing
	 * colon is returned unchanged, colon included.
	 */
	public static String replaceUnitInText(String text, UnitHelper flowFactor) {
		String currentUnit = flowFactor.getName().toUpperCase();
		if (text.length() > currentUnit.length() && text.charAt(text.length() - 1) == ':') {
			String oldUnit = currentUnit.equals(FACTOR_US.toUpperCase()) ? FACTOR_EU : FACTOR_US;
			oldUnit = oldUnit.toUpperCase();
			String cutText = text.substring(0, text.length() - 1);
			return cutText.replaceAll("(?i)" + Pattern.quote(oldUnit), currentUnit);
		}
		return text;
	}	
	
	/**
	 * With Cv selected, 10 Cv becomes 10 * 0.865 = 8.65 Kv. With any other unit name, the factor
	 * is returned as is. convertFactorToCv reverses this.
	 */
	public double convertFactorToKv(double factor) {
		if (flowFactor().getName().equals(FACTOR_US))
			return factor * RATIO_KV_TO_CV;
		return factor;
	}

	public double convertFactorToCv(double factor) {
		if (flowFactor().getName().equals(FACTOR_US))
			return factor / RATIO_KV_TO_CV;
		return factor;
	}

	public double[] convertDataFactorsToCv(double[] data) {
		double[] cv = new double[data.length];
		for (int i = 0; i < data.length; ++i)
			cv[i] = convertFactorToCv(data[i]);
		return cv;
	}
	
	/**
	 * Multiplies by the ratio whichever unit is selected.
	 */
	public static double convertToBaseFactor(double factor) {
		return factor * RATIO_KV_TO_CV;
	}	
	
}
