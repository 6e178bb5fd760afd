/*
 * Simple converter for Double elements that never fails a read: text that does not parse is logged
 * and read as NaN. Writing calls toString on the value, so it must be non-null.
 */
package net.obmetra.balance.xml;

import android.util.Log;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class EasyDoubleConverter implements Converter<Double> {

	@Override
	public Double read(InputNode node) throws Exception {
		Double d = Double.NaN;
		try {
			d = Double.valueOf(node.getValue());
		} catch (Exception e) {
			Log.e("EasyDoubleConverter", "Failed to parse as double :" + node.getValue());
		}
		return d;
	}

	@Override
	public void write(OutputNode node, Double value) throws Exception {
		node.setValue(value.toString());
	}

}
