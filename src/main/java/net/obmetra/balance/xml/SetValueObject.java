/*
 * XML root named object that groups set-value sensor entries under a required name; the inline
 * sensor list is optional, so getSensors returns null when no sensor elements are present.
 */
package net.obmetra.balance.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "object")
public class SetValueObject implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute
	private String name;

	@ElementList(inline = true, required = false, empty = false)
	private List<SetValueSensor> sensors;

	public String getName() {
		return name;
	}

	public List<SetValueSensor> getSensors() {
		return sensors;
	}

}
