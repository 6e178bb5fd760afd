/*
 * XML holder for a set value's flow with an optional unit attribute. getDisplayValue takes the
 * stored number out of that unit with reverseCalculate, then converts it into the flow unit
 * currently selected in UnitManager.
 */
package net.obmetra.balance.xml;

import java.io.Serializable;

import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.UnitHelper;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class Flow implements Serializable {

	private static final long serialVersionUID = 1L;

	@Text(required = false)
	private Double value;

	@Attribute(required = false)
	private String unit;

	public Flow() {
		value = Double.NaN;
	}

	public String getUnit() {
		return unit;
	}

	public Double getValue() {
		return value;
	}

	/**
	 * The value in the flow unit the app shows, converted from the file's unit.
	 */
	public Double getDisplayValue() {
		return UnitManager.inst().flow().calculate(new UnitHelper("flow", unit).reverseCalculate(value));
	}

}
