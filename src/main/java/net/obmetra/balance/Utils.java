/*
 * Static helpers for reading text from streams and raw resources, spotting marker values in
 * doubles, looking up a map key by value and formatting numbers in the English locale.
 */
package net.obmetra.balance;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

public class Utils {
	
	/**
	 * Every line read gets a trailing newline, the last line included. On an IOException the stack
	 * trace is printed and the text read so far is returned.
	 */
	public static String readFile(InputStream s) {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(s));
			String line = null;
			if (s != null)
				while((line = reader.readLine()) != null)
					sb.append(line + "\n");
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	public static String readRawResourceFile(Context ctx, int resId) {
		InputStream s = ctx.getResources().openRawResource(resId);
		return readFile(s);
	}
	
	public static boolean isNullValue(double value) {
		return			Double.isNaN(value)
		||				Double.isInfinite(value)
		||				value == Double.MAX_VALUE;
	}

	/**
	 * Returns the key of the first entry, in the map's iteration order, whose value equals the
	 * argument, or null if none does. The argument must not be null, because equals is called on
	 * it.
	 */
	public static <T, E> T getEniqueKeyByValue(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet())
			if (value.equals(entry.getValue()))
				return entry.getKey();
		return null;
	}

	public static String formatDouble1(double value) {
	return formatDouble(value, Constants.DOUBLE_FORMAT1);
	}	

	public static String formatDouble2(double value) {
		return formatDouble(value, Constants.DOUBLE_FORMAT2);
	}
	
	public static String formatDouble3(double value) {
		return formatDouble(value, Constants.DOUBLE_FORMAT3);
	}	
	
	/**
	 * Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
	 */
	public static String formatDouble(double value, String format) {
		return String.format(Locale.ENGLISH,
				format,
				value);
	}	
	
	public static String formatDoubleEx(double value) {
		return formatDouble(value, "%s");
	}
	
}
