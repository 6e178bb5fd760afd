/*
 * Turns measurement records into XML and back, and loads the valve catalogue from a raw resource.
 * Each read and write goes through createSerializer, which builds a fresh Persister, so calls
 * share no serializer state. The string-returning saveMeasurement overloads fill a Measurements
 * tree from live readings, caller values or a catalogue entry, convert numbers through UnitManager
 * helpers via putString, and serialize the tree to a string. The file overload and
 * readMeasurementObject move that tree to and from disk. The catalogue is parsed once and cached
 * in manufactures under lock.
 */
package net.obmetra.balance.xml;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.obmetra.balance.Config;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.xml.DynamicRepo.Dynamic;
import net.obmetra.balance.xml.Measurements.PredefinedValues;
import net.obmetra.balance.xml.Measurements.Unit;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

public class DataSerializer {

	/**
	 * Set in DataSerializer_.init_ together with cfg and ctx; supplies the file text for
	 * readMeasurementObject.
	 */
	FileManager fm;

	/**
	 * Its flags decide whether static pressure and power elements are written.
	 */
	Config cfg;

	Context ctx;

	/**
	 * Taken only by loadDynamicData; no other method synchronizes on it.
	 */
	Object lock = new Object();

	/**
	 * Cached catalogue that stays null until a parse succeeds, so a failed load is tried again on
	 * the next call.
	 */
	DynamicRepo manufactures;

	/**
	 * Reads the whole file into a string and parses it non-strictly, so XML content not mapped in
	 * Measurements is ignored; any read or parse failure is printed and yields null.
	 */
	public Measurements readMeasurementObject(File fi) {
		Serializer s = createSerializer();
		String xml = fm.getFileContent(fi);
		try {
			return s.read(Measurements.class, xml, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Holding lock across the null check and the parse means concurrent first callers parse only
	 * once and all receive the same instance.
	 */
	public DynamicRepo loadDynamicData() {
		synchronized (lock) {
			if (manufactures != null)
				return manufactures;
			// The resource is read once as text only for the debug log, then opened again as a
			// stream for the actual parse.
			String xml = Utils.readRawResourceFile(ctx, R.raw.dynamic_valves);
			Serializer s = createSerializer();
			Log.d("SERIALIZED_STRING", xml);
			// try-with-resources closes the stream even when parsing throws; the exception is
			// printed and the still-null cache is returned.
			try (InputStream in = ctx.getResources().openRawResource(R.raw.dynamic_valves)) {
				manufactures = s.read(DynamicRepo.class, in, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return manufactures;
		}
	}

	/**
	 * Adapts a DateFormat to Simple's Transform so Date fields are written and read as text; a
	 * parse error propagates to the serializer call.
	 */
	public class DateFormatTransformer implements Transform<Date> {
		private DateFormat dateFormat;

		public DateFormatTransformer(DateFormat format) {
			dateFormat = format;
		}

		public Date read(String value) throws Exception {
			return dateFormat.parse(value);
		}

		public String write(Date value) throws Exception {
			return dateFormat.format(value);
		}
	}

	private Serializer createSerializer() {
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/y H:m:s", Locale.ENGLISH);
		RegistryMatcher rm = new RegistryMatcher();
		rm.bind(Date.class, new DateFormatTransformer(sdf));
		return new Persister(new AnnotationStrategy(), rm);
	}

	/**
	 * Stores the helper's conversion of the raw reading v together with that helper's name, so the
	 * number and its unit attribute always come from the same helper.
	 */
	private void putString(UnitHelper unit, Unit u, double v) {
		u.value = unit.calculate(v);
		u.unit = unit.getName();
	}

	/**
	 * Returns false, the failure printed, when the file could not be written.
	 */
	public boolean saveMeasurement(Measurements m, File fi) {
		Serializer s = createSerializer();
		try {
			s.write(m, fi);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds a record from live valve and sensor readings plus the set values in setValue, and
	 * returns it as XML. setValue.getFlow() and setValue.getDiffpressure() must be non-null.
	 */
	public String saveMeasurement(ValveData vd, SensorData sd, SetValueSensor setValue, String category, String remark,
			String setValueId, String lambda) {
		Measurements m = new Measurements();
		m.category = category;
		m.date = new Date();

		m.sensor = new Measurements.Sensor();
		m.sensor.id = setValueId;
		// Valves for which isAsterix is true report their manufacturer through
		// getAstericsManufacturer instead.
		String man = vd.isAsterix() ? vd.getAstericsManufacturer() : vd.getManufacturer();
		m.sensor.manufacturer = man;
		m.sensor.model = vd.getModel();
		m.sensor.size = vd.getSize();
		m.sensor.name = sd.getSensorName();

		UnitManager unit = UnitManager.inst();
		m.measurement = new Measurements.Measurement();
		m.measurement.remark = remark;
		m.measurement.position = vd.getPosition();
		// kv records the factor as displayed, while the power calculation below uses vd.getKv().
		m.measurement.kv = vd.getFactorForDisplay();
		m.measurement.flowFactor = unit.flowFactor().getName();
		m.measurement.lambda = lambda;

		m.measurement.diffpressure = new Unit();
		double dpPa = Measurer.getDiffPressure(sd);
		putString(unit.diff_pressure(), m.measurement.diffpressure, dpPa);

		// Static pressure and power elements are filled only when the configuration enables them;
		// otherwise they stay null and are left out of the XML.
		if (cfg.hasStatPressure()) {
			m.measurement.statpressure = new Unit();
			double spPa = Measurer.getStaticPressure(sd);
			putString(unit.stat_pressure(), m.measurement.statpressure, spPa);
		}

		m.measurement.flow = new Unit();
		double f = Measurer.getFlow(vd, sd);
		putString(unit.flow(), m.measurement.flow, f);

		if (cfg.hasPowerEnergy()) {
			m.measurement.power = new Unit();
			double p = Measurer.getPower(sd, vd.getKv());
			putString(unit.power(), m.measurement.power, p);
		}

		m.measurement.temperature = new Unit();
		putString(unit.temperature(), m.measurement.temperature, sd.getTempInt());

		// An external temperature is recorded only when its switch is on and the probe reads as
		// connected.
		if (MediaFunctionManager.getSwitch1() && Measurer.isTemperatureProbeConnected(sd.getTempExt1())) {
			m.measurement.T1 = new Unit();
			putString(unit.temperature(), m.measurement.T1, sd.getTempExt1());
		}

		if (MediaFunctionManager.getSwitch2() && Measurer.isTemperatureProbeConnected(sd.getTempExt2())) {
			m.measurement.T2 = new Unit();
			putString(unit.temperature(), m.measurement.T2, sd.getTempExt2());
		}

		// Design flow and the predefined flow both copy the set value's number and unit as stored,
		// with no unit conversion.
		m.measurement.designFlow = new Unit();
		m.measurement.designFlow.value = setValue.getFlow().getValue();
		m.measurement.designFlow.unit = setValue.getFlow().getUnit();

		m.predefinedValues = new PredefinedValues();

		m.predefinedValues.diffpressure = new Unit();
		m.predefinedValues.diffpressure.value = setValue.getDiffpressure().getValue();
		m.predefinedValues.diffpressure.unit = setValue.getDiffpressure().getUnit();
		m.predefinedValues.flow = new Unit();
		m.predefinedValues.flow.value = setValue.getFlow().getValue();
		m.predefinedValues.flow.unit = setValue.getFlow().getUnit();
		m.predefinedValues.kv = setValue.getKv();
		m.predefinedValues.position = setValue.getPosition();

		// A write failure is printed, and whatever the writer already holds, possibly nothing, is
		// returned.
		Serializer s = createSerializer();
		StringWriter w = new StringWriter();
		try {
			s.write(m, w);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return w.toString();
	}

	/**
	 * Builds the same record as the SetValueSensor overload, but the design flow comes from the
	 * caller and predefinedValues is written empty.
	 */
	public String saveMeasurement(ValveData vd, SensorData sd, String category, String remark, String setValueId,
			String lambda, double designFlow) {
		Measurements m = new Measurements();
		m.category = category;
		m.date = new Date();

		m.sensor = new Measurements.Sensor();
		String man = vd.isAsterix() ? vd.getAstericsManufacturer() : vd.getManufacturer();
		m.sensor.id = setValueId;
		m.sensor.manufacturer = man;
		m.sensor.model = vd.getModel();
		m.sensor.size = vd.getSize();
		m.sensor.name = sd.getSensorName();

		UnitManager unit = UnitManager.inst();
		m.measurement = new Measurements.Measurement();
		m.measurement.remark = remark;
		m.measurement.position = vd.getPosition();
		m.measurement.kv = vd.getFactorForDisplay();
		m.measurement.flowFactor = unit.flowFactor().getName();
		m.measurement.lambda = lambda;

		m.measurement.diffpressure = new Unit();
		double dpPa = Measurer.getDiffPressure(sd);
		putString(unit.diff_pressure(), m.measurement.diffpressure, dpPa);

		if (cfg.hasStatPressure()) {
			m.measurement.statpressure = new Unit();
			double spPa = Measurer.getStaticPressure(sd);
			putString(unit.stat_pressure(), m.measurement.statpressure, spPa);
		}

		m.measurement.flow = new Unit();
		double f = Measurer.getFlow(vd, sd);
		putString(unit.flow(), m.measurement.flow, f);

		if (cfg.hasPowerEnergy()) {
			m.measurement.power = new Unit();
			double p = Measurer.getPower(sd, vd.getKv());
			putString(unit.power(), m.measurement.power, p);
		}

		m.measurement.temperature = new Unit();
		putString(unit.temperature(), m.measurement.temperature, sd.getTempInt());

		if (MediaFunctionManager.getSwitch1() && Measurer.isTemperatureProbeConnected(sd.getTempExt1())) {
			m.measurement.T1 = new Unit();
			putString(unit.temperature(), m.measurement.T1, sd.getTempExt1());
		}

		if (MediaFunctionManager.getSwitch2() && Measurer.isTemperatureProbeConnected(sd.getTempExt2())) {
			m.measurement.T2 = new Unit();
			putString(unit.temperature(), m.measurement.T2, sd.getTempExt2());
		}

		// designFlow is stored unconverted under the current flow unit's name, so the caller must
		// pass it already in that unit.
		m.measurement.designFlow = new Unit();
		m.measurement.designFlow.unit = unit.flow().getName();
		m.measurement.designFlow.value = designFlow;

		m.predefinedValues = new PredefinedValues();

		Serializer s = createSerializer();
		StringWriter w = new StringWriter();
		try {
			s.write(m, w);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return w.toString();
	}

	/**
	 * Builds a record for a calculated dynamic-valve result, with no sensor readings. flow and dPMin
	 * are unboxed, so null for either throws.
	 */
	public String saveMeasurement(Dynamic d, Double flow, double position, double diffPressure, String category,
			String remark, Double dPMin) {
		Measurements m = new Measurements();
		m.category = category;
		m.date = new Date();

		m.sensor = new Measurements.Sensor();
		// These names come from parent links that DynamicRepo.getManufactures assigns; if those
		// links are unset, getParent returns null and these calls throw.
		m.sensor.manufacturer = d.getParent().getParent().name;
		m.sensor.model = d.getParent().name;
		m.sensor.size = d.name;

		UnitManager unit = UnitManager.inst();
		m.measurement = new Measurements.Measurement();
		m.measurement.remark = remark;
		// Rounds to two decimals, e.g. 3.14159 becomes round(314.159) = 314, then 3.14.
		m.measurement.position = Math.round(position * 100.0) / 100.00;

		m.measurement.designFlow = new Unit();
		putString(unit.flow(), m.measurement.designFlow, flow);

		m.measurement.dpmin = new Unit();
		putString(unit.diff_pressure(), m.measurement.dpmin, dPMin);

		m.measurement.diffpressure = new Unit();
		putString(unit.diff_pressure(), m.measurement.diffpressure, diffPressure);

		// Compares the raw inputs before conversion; e.g. diffPressure 10 against dPMin 12 omits
		// the flow and lambda elements, while designFlow still carries flow.
		boolean canCalculate = diffPressure > dPMin;

		if (canCalculate) {
			m.measurement.flow = new Unit();
			putString(unit.flow(), m.measurement.flow, flow);
			m.measurement.lambda = "100";
		}

		// The predefined values here are fixed constants, run through the same unit helpers as the
		// measured values.
		m.predefinedValues = new PredefinedValues();
		m.predefinedValues.diffpressure = new Unit();
		putString(unit.diff_pressure(), m.predefinedValues.diffpressure, 100.0);

		m.predefinedValues.flow = new Unit();
		putString(unit.flow(), m.predefinedValues.flow, 200.0);

		m.predefinedValues.kv = 200.0;
		m.predefinedValues.position = 2.0;

		Serializer s = createSerializer();
		StringWriter w = new StringWriter();
		try {
			s.write(m, w);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return w.toString();
	}

}
