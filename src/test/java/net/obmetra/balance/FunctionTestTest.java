package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import net.obmetra.balance.activity.FunctionTest_;
import net.obmetra.balance.standin.StandInSensor;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Function test screen: Main, Calibration and Service tabs about the connected sensor. */
public class FunctionTestTest extends AppTest {

	FunctionTest_ a;

	/** Opens Function test on the given tab. */
	void open(int tab) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the pager tab is switched.
		a = Robolectric.buildActivity(FunctionTest_.class).setup().get();
		((ViewPager) a.findViewById(R.id.function_test_pager)).setCurrentItem(tab);
		idle();
	}

	@Test
	public void mainTabShowsTheSensorAndItsBattery() throws Exception {
		connectStandIn();
		open(0);
		assertEquals("Main", ((ViewPager) a.findViewById(R.id.function_test_pager)).getAdapter().getPageTitle(0));
		await(() -> text(a, R.id.function_test_main_battery_capacity).equals("2600"));
		assertEquals("DPS-0417", text(a, R.id.function_test_main_username));
		assertEquals("DP-200", text(a, R.id.function_test_main_model));
		assertEquals("2.1", text(a, R.id.function_test_main_version));
		assertEquals("400", text(a, R.id.function_test_main_battery_used));
		// The expected time is integer division of the remaining capacity: (2600 - 400) / 186 =
		// 2200 / 186 = 11, so the view must show 11 and not 11.8.
		assertEquals(String.valueOf((2600 - 400) / 186), text(a, R.id.function_test_main_battery_time));
	}

	@Test
	public void serviceTabShowsProtocolAndCalibrationConstants() throws Exception {
		connectStandIn();
		open(2);
		// The protocol view holds "--" until the sensor's answer arrives, so the wait ends on the
		// first real value.
		await(() -> !text(a, R.id.function_test_service_protocol).equals("--"));
		assertEquals("1", text(a, R.id.function_test_service_protocol));
		assertEquals("DPS-0417", text(a, R.id.function_test_service_username));
		assertEquals("0.0", text(a, R.id.function_test_service_c0));
		assertEquals("0.0125", text(a, R.id.function_test_service_c1));
		assertEquals("1.0E-9", text(a, R.id.function_test_service_c2));
		assertEquals("2.0E-15", text(a, R.id.function_test_service_c3));
	}

	@Test
	public void calibrationMeasuresTheNewOffset() throws Exception {
		StandInSensor sensor = connectStandIn();
		open(1);
		await(() -> !text(a, R.id.function_test_calibration_offset_voltage).equals("--"));
		// Counted before the click, so the next assertion proves the click sends exactly one more
		// ATM request.
		int atmRequests = sensor.requests("ATM");
		sensor.offset = 2.4; // mbar; the element reads offset / C1 = 192 counts at atmosphere

		View start = a.findViewById(R.id.function_test_calibration_btn_start);
		start.performClick();
		assertEquals(atmRequests + 1, sensor.requests("ATM"));
		// Checked before idle(): right after the click the button is disabled, progress is shown
		// and the start message is logged. The finished state and the new offset appear only after
		// idle().
		assertFalse(start.isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.function_test_calibration_progress).getVisibility());
		assertEquals("Calibration started…", text(a, R.id.function_test_calibration_log));

		idle();
		assertEquals("Calibration finished", text(a, R.id.function_test_calibration_log));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.function_test_calibration_progress).getVisibility());
		await(() -> Math.abs(Double.parseDouble(text(a, R.id.function_test_calibration_offset_voltage)) - 192) < 0.5);
	}

	@Test
	public void withoutSensorTheCalibrationButtonDoesNothing() {
		open(1);
		View start = a.findViewById(R.id.function_test_calibration_btn_start);
		start.performClick();
		idle();
		assertTrue(start.isEnabled());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.function_test_calibration_progress).getVisibility());
		// The log stays empty and the button stays enabled, so without a connected sensor the
		// click starts no calibration.
		assertEquals("", text(a, R.id.function_test_calibration_log));
	}
}
