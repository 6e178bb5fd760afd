/*
 * XML holder for a set value's differential pressure, with an optional text value and unit
 * attribute; value stays NaN unless the XML supplies text.
 */
package net.obmetra.balance.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class DiffPressure implements Serializable {

	private static final long serialVersionUID = 1L;

	@Text(required = false)
	private Double value;

	@Attribute(required = false)
	private String unit;
	
	public DiffPressure() {
		value = Double.NaN;
	}

	public String getUnit() {
		return unit;
	}

	public Double getValue() {
		return value;
	}

}
