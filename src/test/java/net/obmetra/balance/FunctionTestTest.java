package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.obmetra.balance.activity.FunctionTest_;
import net.obmetra.balance.standin.ShadowStandInSocket;
import net.obmetra.balance.standin.StandInSensor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The Function test screen: Main, Calibration and Service tabs about the connected sensor. */
public class FunctionTestTest extends AppTest {

	FunctionTest_ a;

	/** Pairs the stand-in sensor, makes it the current one and waits until the service has connected it. */
	StandInSensor connect() throws InterruptedException {
		StandInSensor sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		SensorDescriptor d = new SensorDescriptor(SENSOR_ADDRESS);
		SensorManager_.getInstance_(RuntimeEnvironment.getApplication()).setCurrent(d);
		service.connect(d);
		await(() -> service.isConnected(d));
		return sensor;
	}

	/** Opens Function test on the given tab. */
	void open(int tab) {
		a = Robolectric.buildActivity(FunctionTest_.class).setup().get();
		((ViewPager) a.findViewById(R.id.function_test_pager)).setCurrentItem(tab);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's messages (the service's broadcasts arrive there) until c holds. */
	static void await(BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (idle(); !c.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void mainTabShowsTheSensorAndItsBattery() throws Exception {
		connect();
		open(0);
		assertEquals("Main", ((ViewPager) a.findViewById(R.id.function_test_pager)).getAdapter().getPageTitle(0));
		await(() -> text(R.id.function_test_main_battery_capacity).equals("2600"));
		assertEquals("DPS-0417", text(R.id.function_test_main_username));
		assertEquals("DP-200", text(R.id.function_test_main_model));
		assertEquals("2.1", text(R.id.function_test_main_version));
		assertEquals("400", text(R.id.function_test_main_battery_used));
		assertEquals(String.valueOf((2600 - 400) / 186), text(R.id.function_test_main_battery_time));
	}

	@Test
	public void serviceTabShowsProtocolAndCalibrationConstants() throws Exception {
		connect();
		open(2);
		await(() -> !text(R.id.function_test_service_protocol).equals("--"));
		assertEquals("1", text(R.id.function_test_service_protocol));
		assertEquals("DPS-0417", text(R.id.function_test_service_username));
		assertEquals("0.0", text(R.id.function_test_service_c0));
		assertEquals("0.0125", text(R.id.function_test_service_c1));
		assertEquals("1.0E-9", text(R.id.function_test_service_c2));
		assertEquals("2.0E-15", text(R.id.function_test_service_c3));
	}

	@Test
	public void calibrationMeasuresTheNewOffset() throws Exception {
		StandInSensor sensor = connect();
		open(1);
		await(() -> !text(R.id.function_test_calibration_offset_voltage).equals("--"));
		int atmRequests = sensor.requests("ATM");
		sensor.offset = 2.4; // mbar; the element reads offset / C1 = 192 counts at atmosphere

		View start = a.findViewById(R.id.function_test_calibration_btn_start);
		start.performClick();
		assertEquals(atmRequests + 1, sensor.requests("ATM"));
		assertFalse(start.isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.function_test_calibration_progress).getVisibility());
		assertEquals("Calibration started…", text(R.id.function_test_calibration_log));

		idle();
		assertEquals("Calibration finished", text(R.id.function_test_calibration_log));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.function_test_calibration_progress).getVisibility());
		await(() -> Math.abs(Double.parseDouble(text(R.id.function_test_calibration_offset_voltage)) - 192) < 0.5);
	}

	@Test
	public void withoutSensorTheCalibrationButtonDoesNothing() {
		open(1);
		View start = a.findViewById(R.id.function_test_calibration_btn_start);
		start.performClick();
		idle();
		assertTrue(start.isEnabled());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.function_test_calibration_progress).getVisibility());
		assertEquals("", text(R.id.function_test_calibration_log));
	}
}
