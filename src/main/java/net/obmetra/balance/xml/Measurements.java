/*
 * Schema for one saved measurement record: a root with date and category attributes, required
 * sensor and measurement elements, and optional predefined values. Unit pairs a numeric text value
 * with a unit attribute, both required, and starts at NaN. Optional elements left null are skipped
 * on write, which is how DataSerializer leaves out readings it does not take.
 */
package net.obmetra.balance.xml;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class Measurements {

	@Root
	public static class Unit {
		@Text
		public Double value;
		@Attribute
		public String unit;

		public Unit() {
			value = Double.NaN;
		}
	}

	@Root
	public static class Sensor {
		@Element(required = false)
		public String manufacturer;
		@Element(required = false)
		public String model;
		@Element(required = false)
		public String size;
		@Element(required = false)
		public String name;
		@Attribute(required = false)
		public String id;
	}

	@Root
	public static class Measurement {
		/**
		 * Required attribute, unlike every other field of Measurement.
		 */
		@Attribute
		public String remark;
		@Element(required = false)
		public Unit diffpressure;
		@Element(required = false)
		public Unit statpressure;
		@Element(required = false)
		public Unit flow;
		@Element(required = false)
		public Unit temperature;
		@Element(required = false)
		public Unit T1;
		@Element(required = false)
		public Unit T2;
		@Element(required = false)
		public Unit power;
		@Element(required = false)
		public Unit designFlow;
		@Element(required = false)
		public Double position;
		@Element(required = false)
		public Double kv;
		@Element(required = false)
		public String lambda;
		@Attribute(required = false)
		public String flowFactor;
		@Element(required = false)
		public Unit dpmin;
	}

	public static class PredefinedValues {
		@Element(required = false)
		public Unit diffpressure;
		@Element(required = false)
		public Unit flow;
		@Element(required = false)
		public Double position;
		@Element(required = false)
		public Double kv;
	}

	@Attribute(required = false)
	public Date date;
	@Attribute(required = false)
	public String category;

	/**
	 * Has no annotation, so it is neither written to nor read from XML.
	 */
	public String filename;

	@Element
	public Sensor sensor;
	@Element
	public Measurement measurement;
	@Element(required = false)
	public PredefinedValues predefinedValues;

}
