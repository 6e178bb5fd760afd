package net.obmetra.balance;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.bluetooth.BluetoothStream;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.Sensor;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.natives.XmlHelper;
import net.obmetra.balance.standin.ShadowStandInSocket;
import net.obmetra.balance.standin.StandInSensor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The native core: units, valve tables, flow and the media correction, on the raw data files. */
public class NativesTest extends AppTest {

	/** Reads the paired stand-in through the Sensor natives: initialise, zero (atmosphere, bypass open), close value, temperatures. */
	static SensorData measure() {
		BluetoothStream stream = new BluetoothStream(SENSOR_ADDRESS);
		stream.openConnection();
		Sensor sensor = new Sensor(stream);
		sensor.onRequestInitialize();
		sensor.stabilizePressure(true);
		sensor.onRequestAverageATMValue(8);
		sensor.onRequestAverageOpenValue();
		sensor.onRequestAverageCloseValue();
		sensor.onRequestTemperature();
		SensorData data = sensor.getData();
		stream.closeConnection();
		return data;
	}

	/** The first valve of valves.xml (Obmetra STV DN15) set to position 2.5, Kv 1.91. */
	static ValveData valve() {
		ValveData valve = ValveData.createDefaultByFirstPositionInXml();
		valve.setPosition(2.5);
		valve.setKv(ValveData.findKvNative(valve, 2.5));
		return valve;
	}

	@Test
	public void theAppStartsOnItsDataAndTheValveChooserListsComeFromValvesXml() {
		Robolectric.buildActivity(AndroidBalanceActivity_.class).setup(); // Config_ loads the four raw files
		List<String> list = new ArrayList<>();
		XmlHelper.getValveManufacturersSorted(list);
		assertEquals(asList("Obmetra", "Acme", "Nordflow"), list);
		// the chooser hands the same list on: each call replaces its content
		XmlHelper.getValveModels("Obmetra", list);
		assertEquals(asList("STV", "STV-F"), list);
		XmlHelper.getValveSizes("Obmetra", "STV", list);
		assertEquals(asList("DN15", "DN20", "DN25"), list);
	}

	@Test
	public void everyUnitOfThePreferencesRoundTrips() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String[] categories = { "pressure", "flow", "temperature", "power", "energy", "flowfactor" };
		int[] arrays = { R.array.pressure, R.array.flow, R.array.temperature, R.array.power, R.array.energy, R.array.flowfactor };
		for (int c = 0; c < categories.length; c++) {
			UnitHelper unit = new UnitHelper(categories[c]);
			Set<String> shown = new HashSet<>();
			for (String name : res.getStringArray(arrays[c])) {
				unit.switchUnit(name);
				double display = unit.calculate(12.5);
				assertEquals(name, 12.5, unit.reverseCalculate(display), 1e-9);
				String text = unit.calculateString(12.5);
				assertEquals(name, text, unit.formatValue(display));
				shown.add(text);
			}
			// a name the core did not know would fall back to the default unit and show the same text
			assertEquals(categories[c], res.getStringArray(arrays[c]).length, shown.size());
		}
		assertEquals("100.00", new UnitHelper("pressure", "kPa").calculateString(new UnitHelper("pressure", "bar").reverseCalculate(1)));
		assertEquals(68, new UnitHelper("temperature", "°F").calculate(20), 1e-9);
		// the default pressure unit is bar, the unit Measurer.getFlow(valve, dp) takes
		assertEquals(0.1, new UnitHelper("pressure").calculate(100), 1e-12);
	}

	@Test
	public void kvBetweenTwoTablePointsAndThePositionForAKv() {
		ValveData valve = ValveData.createDefaultByFirstPositionInXml(); // position 2 → Kv 1.24, 2.5 → 1.91
		assertArrayEquals(new double[] { 0.5, 1, 1.5, 2, 2.5, 3, 3.5, 4 }, valve.getPosData(), 0);
		assertEquals(1.575, valve.findKv(2.25), 1e-9);
		assertEquals(2.4906, valve.findPosition(1.8974), 1e-4);
		assertEquals(0.5, valve.findPosition(0), 0); // clamped at the table's ends
		assertEquals(4, valve.findPosition(10), 0);
	}

	@Test
	public void flowFromTheSensorsDpAndTheGlycolCorrection() {
		StandInSensor sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		sensor.dp = 100;
		SensorData data = measure();
		assertEquals(100, Measurer.getDiffPressure(data), 1e-9);
		assertEquals(sensor.staticPressure, Measurer.getStaticPressure(data), 1e-9);
		ValveData valve = valve();
		assertEquals(0.604, Measurer.getFlow(valve, data), 5e-4);
		assertEquals(Measurer.getFlow(valve, data), Measurer.getFlow(valve, 0.1), 1e-12); // the charts' form, dp in bar
		assertEquals(14021, Measurer.getPower(data, valve.getKv()), 1); // water, ΔT 20 K
		// 30 % ethylene glycol at 20 °C: Kv 1.91 lies between 0.5 (f 1.07) and 2 (f 1.05) → f 1.0512
		MediaFunctionManager.setMedia("Ethyleneglycol");
		MediaFunctionManager.setConcentration(30);
		MediaFunctionManager.resetMediaFunction();
		assertEquals(0.604 / 1.0512, Measurer.getFlow(valve, data), 5e-4);
	}

	@Test
	public void zeroAndMissingValuesTheCallersRelyOn() {
		// before any reading: no Δp and no flow (compared with dp min and clamped by the measurement screen)
		SensorData none = new SensorData();
		assertEquals(0, Measurer.getDiffPressure(none), 0);
		assertEquals(0, Measurer.getFlow(valve(), none), 0);
		// a missing probe reads NaN; a measured ΔT then gives no power, shown as "--"
		ShadowStandInSocket.pair(SENSOR_ADDRESS).t2 = Double.NaN;
		SensorData data = measure();
		assertFalse(Measurer.isTemperatureProbeConnected(data.getTempExt2()));
		MediaFunctionManager.setDTSource("Meas");
		assertTrue(Double.isNaN(Measurer.getPower(data, 1.91)));
		assertEquals("--", new UnitHelper("power").calculateString(Double.NaN));
		// a custom valve has no table: no position for a required Kv (SensorService.calculateFlowOnRequied)
		assertTrue(Double.isNaN(ValveData.createCustom().findPosition(1.0)));
	}

	@Test
	public void withNoValveDataTheDefaultValveIsBare() {
		try {
			XmlHelper.setXml(XmlHelper.XmlType.VALVES, "<valves/>");
			assertEquals("", ValveData.createDefaultByFirstPositionInXml().getManufacturer());
		} finally {
			XmlHelper.setXml(XmlHelper.XmlType.VALVES, Utils.readRawResourceFile(RuntimeEnvironment.getApplication(), R.raw.valves));
		}
	}

	@Test
	public void aSerializedCopyFreedLeavesTheOriginalsPeer() throws Exception {
		UnitHelper kPa = new UnitHelper("pressure", "kPa");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(kPa);
		((UnitHelper) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).free();
		assertEquals(10, kPa.calculate(100), 1e-9); // 100 mbar
	}
}
