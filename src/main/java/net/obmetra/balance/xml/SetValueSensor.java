/*
 * XML entry holding one sensor's set values: identity strings, position and kv read through
 * EasyDoubleConverter, and optional differential pressure and flow holders. Unknown elements are
 * ignored, and object is a back link set through setObject rather than read from XML.
 */
package net.obmetra.balance.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(name = "sensor", strict = false)
public class SetValueSensor implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute
	private String id;

	private SetValueObject object;

	@Element(required = false)
	private String system = "";

	@Element(required = false)
	private String name = "";
	
	@Element(required = false)
	private String model = "";

	@Element(required = false)
	private String size = "";

	@Element(required = false)
	@Convert(EasyDoubleConverter.class)
	private Double position = 0.0;

	/**
	 * Initialised from position when the object is created, so it starts at 0.0 and does not
	 * follow a position parsed later.
	 */
	@Element(required = false)
	@Convert(EasyDoubleConverter.class)
	private Double kv = position;

	/**
	 * Null when the element is absent; the SetValueSensor overload of
	 * DataSerializer.saveMeasurement needs both this and flow to be present.
	 */
	@Element(required = false)
	private DiffPressure diffpressure;

	@Element(required = false)
	private Flow flow;

	public String getId() {
		return id;
	}

	public String getSystem() {
		return system;
	}

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public String getSize() {
		return size;
	}

	public Double getPosition() {
		return position;
	}

	public Double getKv() {
		return kv;
	}

	public DiffPressure getDiffpressure() {
		return diffpressure;
	}

	public Flow getFlow() {
		return flow;
	}

	public SetValueObject getObject() {
		return object;
	}

	public void setObject(SetValueObject object) {
		this.object = object;
	}

	@Override
	public String toString() {
		return "SetValueSensor [id=" + id + ", system=" + system + ", name=" + name + ", model=" + model + ", size="
				+ size + ", position=" + position + ", kv=" + kv + ", diffpressure=" + diffpressure + ", flow=" + flow
				+ ", object=" + object + "]";
	}

}
