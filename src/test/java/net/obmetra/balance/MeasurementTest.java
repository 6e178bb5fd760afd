package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.DeviceDiscovery;
import net.obmetra.balance.activity.DeviceDiscovery_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Zeroing_;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.standin.ShadowStandInSocket;
import net.obmetra.balance.standin.StandInSensor;
import net.obmetra.balance.ui.fragments.chart.ChartFragment;
import net.obmetra.balance.ui.view.indicator.TabPageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Measuring a valve: valve chooser, zeroing and the Measurement screen, driven from the main screen. */
public class MeasurementTest extends AppTest {

	AndroidBalanceActivity_ main;
	StandInSensor sensor;

	@Before
	public void startMain() {
		// as the pom sets it (a test before may have cleared it): spinners report only a changed selection, on layout
		main = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static double number(String s) {
		return Double.parseDouble(s.replace(',', '.'));
	}

	/** The view of page i of the Measurement screen. */
	static View page(Activity m, int i) {
		return ((FragmentPagerAdapter) ((ViewPager) m.findViewById(R.id.measurement_pager)).getAdapter()).getItem(i).getView();
	}

	/** The next activity that from started with class cls, or null. */
	static Intent started(Activity from, Class<?> cls) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	static Intent next(Activity from, Class<?> cls) {
		Intent i = started(from, cls);
		assertNotNull(cls.getSimpleName() + " not started", i);
		return i;
	}

	/** Pairs the stand-in and selects it on the main screen, as the user does through device discovery. */
	void connectSensor() {
		sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		main.findViewById(R.id.btn_select_device).performClick();
		shadowOf(main).receiveResult(next(main, DeviceDiscovery_.class), Activity.RESULT_OK,
				new Intent().putExtra(DeviceDiscovery.EXTRA_DEVICE_ADDRESS, SENSOR_ADDRESS));
		await(() -> service.isConnected(new SensorDescriptor(SENSOR_ADDRESS)));
	}

	static void select(View dialog, int spinner, String item) {
		Spinner s = (Spinner) dialog.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	/** Runs zeroing from its start intent, hands its result back to main and opens the Measurement screen it starts. */
	Measurement_ zeroAndMeasure(boolean withSensor, String qualifiers) {
		Intent request = next(main, Zeroing_.class);
		Zeroing_ zeroing = Robolectric.buildActivity(Zeroing_.class, request).setup().get();
		idle();
		Button button = (Button) zeroing.findViewById(R.id.zeroing_btn_continue);
		assertEquals(withSensor ? "Continue" : "Skip", button.getText().toString());
		if (withSensor) {
			// the handle turns open once the sensor's data arrives
			await(() -> ((AnimationDrawable) zeroing.findViewById(R.id.zeroing_bypass_handle).getBackground()).isRunning());
			button.performClick();
			await(() -> text(zeroing, R.id.zeroing_text_message).equals("Zeroing finished"));
			assertTrue(sensor.requests("OPEN") > 0);
		}
		button.performClick();
		assertTrue(zeroing.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(zeroing).getResultCode(), shadowOf(zeroing).getResultIntent());
		RuntimeEnvironment.setQualifiers(qualifiers);
		Measurement_ m = Robolectric.buildActivity(Measurement_.class, next(main, Measurement_.class)).setup().get();
		idle();
		return m;
	}

	/** Measurement → Acme A-100 DN20 at position 3 (Kv 0.98) → zeroing with the stand-in → the Measurement screen. */
	Measurement_ measureAcme() {
		connectSensor();
		main.findViewById(R.id.main_btn_measurement1).performClick();
		idle();
		View dialog = main.getSupportFragmentManager().findFragmentByTag("choose_valve").getView();
		select(dialog, R.id.choose_valve_manufacturer, "Acme");
		select(dialog, R.id.choose_valve_model, "A-100");
		select(dialog, R.id.choose_valve_size, "DN20");
		select(dialog, R.id.choose_valve_position, "3.00");
		dialog.findViewById(R.id.choose_valve_btn_continue).performClick();
		idle();
		Measurement_ m = zeroAndMeasure(true, "port");
		await(() -> !text(m, R.id.measurement_flow).equals("--"));
		return m;
	}

	@Test
	public void method1ShowsTheStandInsReadingsAndLambda() {
		Measurement_ m = measureAcme(); // the stand-in: Δp 100 mbar

		assertEquals("Acme", text(m, R.id.valve_desc_manufacturer));
		assertEquals("Differential pressure, bar:", text(m, R.id.diff_pressure_unit));
		assertEquals(0.1, number(text(m, R.id.measurement_diff_pressure)), 1e-3);
		assertEquals("Flow, l/h:", text(m, R.id.flow_unit));
		assertEquals(0.98 * Math.sqrt(0.1) * 1000, number(text(m, R.id.measurement_flow)), 1);
		assertEquals("Temperature T1, °C:", text(m, R.id.t1_unit));
		await(() -> !text(m, R.id.measurement_t2).equals("--"));
		assertEquals(55, number(text(m, R.id.measurement_t1)), 0.1);
		assertEquals(45, number(text(m, R.id.measurement_t2)), 0.1);
		assertEquals("Power, Watt:", text(m, R.id.power_unit));
		assertTrue(number(text(m, R.id.measurement_power)) > 0);

		EditText design = (EditText) m.findViewById(R.id.design_flow);
		design.setText("400");
		design.onEditorAction(EditorInfo.IME_ACTION_DONE);
		await(() -> !text(m, R.id.lambda).equals("--"));
		assertEquals("77%", text(m, R.id.lambda)); // 310 l/h of 400 l/h
	}

	@Test
	public void method2SetsTheValveForTheRequiredFlow() {
		Measurement_ m = measureAcme();
		((ViewPager) m.findViewById(R.id.measurement_pager)).setCurrentItem(1);
		idle();
		View page = page(m, 1);
		await(() -> !text(page, R.id.measurement_diff_pressure).equals("--"));

		EditText required = (EditText) page.findViewById(R.id.measurement_requied_flow);
		required.setText("300");
		required.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		double kv = 0.3 / Math.sqrt(0.1);
		assertEquals(kv, number(text(page, R.id.valve_desc_kv)), 0.05);
		double position = number(text(page, R.id.valve_desc_pos));
		assertTrue(position > 2 && position < 3);
		assertEquals(kv, service.getValveData(new SensorDescriptor(SENSOR_ADDRESS)).getKv(), 0.01);
	}

	@Test
	public void dpTabShowsTheDpOrTheDpMinText() {
		connectSensor();
		main.findViewById(R.id.main_btn_dp).performClick();
		Measurement_ m = zeroAndMeasure(true, "port");
		assertEquals(2, ((ViewPager) m.findViewById(R.id.measurement_pager)).getCurrentItem());
		View page = page(m, 2);
		await(() -> !text(page, R.id.measurement_diff_pressure).equals("--"));
		assertEquals(0.1, number(text(page, R.id.measurement_diff_pressure)), 1e-3);

		sensor.dp = 10; // below dp min (3 kPa)
		await(() -> text(page, R.id.measurement_diff_pressure).equals("< Δp min"));
	}

	@Test
	public void stopEndsTheReadingsAndStartResumesThem() throws Exception {
		Measurement_ m = measureAcme();
		m.findViewById(R.id.bottom_meas_stop).performClick();
		idle();
		assertNull(m.findViewById(R.id.bottom_meas_stop));
		int requests = sensor.requests("CLOSE");
		sensor.dp = 200;
		Thread.sleep(1500);
		idle();
		assertEquals(requests, sensor.requests("CLOSE"));
		assertEquals(0.1, number(text(m, R.id.measurement_diff_pressure)), 1e-3);

		m.findViewById(R.id.bottom_meas_start).performClick();
		await(() -> number(text(m, R.id.measurement_diff_pressure)) > 0.15);
		assertEquals(0.2, number(text(m, R.id.measurement_diff_pressure)), 1e-3);
	}

	@Test
	public void dpWithoutSensorSkipsZeroingToTheDpTab() {
		main.findViewById(R.id.main_btn_dp).performClick();
		Measurement_ m = zeroAndMeasure(false, "port");

		ViewPager pager = (ViewPager) m.findViewById(R.id.measurement_pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Δp", pager.getAdapter().getPageTitle(2));
	}

	@Test
	public void landscapeShowsTheTabsInTheActionBarAndTheValveChart() {
		main.findViewById(R.id.main_btn_dp).performClick();
		Measurement_ m = zeroAndMeasure(false, "land");

		TabPageIndicator tabs = (TabPageIndicator) m.getSupportActionBar().getCustomView();
		((ViewGroup) tabs.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(0, ((ViewPager) m.findViewById(R.id.measurement_pager)).getCurrentItem());
		assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.measurement_chart) instanceof ChartFragment);
	}

	@Test
	public void chooseValveMenuOnlyStoresAManualKv() {
		shadowOf(main).clickMenuItem(R.id.menu_choose_valve);
		idle();
		View dialog = main.getSupportFragmentManager().findFragmentByTag("choose_valve").getView();
		EditText kv = (EditText) dialog.findViewById(R.id.choose_valve_kv_text);
		kv.setText("2.5");
		kv.onEditorAction(EditorInfo.IME_ACTION_DONE);
		dialog.findViewById(R.id.choose_valve_btn_continue).performClick();
		idle();

		ValveData valve = main.getService().getValveData(SensorManager_.getInstance_(main).getCurrent());
		assertTrue(valve.isCustomManufacturer());
		assertEquals(2.5, valve.getKv(), 1e-9);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("choose_valve"));
		assertNull(started(main, Zeroing_.class));
	}
}
