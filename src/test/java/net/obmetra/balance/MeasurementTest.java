package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Preferences;
import net.obmetra.balance.activity.Zeroing_;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.chart.ChartFragment;
import net.obmetra.balance.ui.view.indicator.TabPageIndicator;

import org.junit.Before;
import org.junit.Test;

/** Measuring a valve: valve chooser, zeroing and the Measurement screen, driven from the main screen. */
public class MeasurementTest extends AppTest {

	AndroidBalanceActivity_ main;

	@Before
	public void start() {
		main = mainScreen();
	}

	@Test
	public void method1ShowsTheStandInsReadingsAndLambda() {
		Measurement_ m = measureAcme(main); // the stand-in: Δp 100 mbar

		assertEquals("Acme", text(m, R.id.valve_desc_manufacturer));
		assertEquals("Differential pressure, bar:", text(m, R.id.diff_pressure_unit));
		assertEquals(0.1, number(text(m, R.id.measurement_diff_pressure)), 1e-3);
		assertEquals("Flow, l/h:", text(m, R.id.flow_unit));
		// Flow follows Q = Kv·√Δp: 0.98 × √0.1 ≈ 0.310 m³/h, shown as about 310 l/h, hence the
		// tolerance of 1.
		assertEquals(0.98 * Math.sqrt(0.1) * 1000, number(text(m, R.id.measurement_flow)), 1);
		assertEquals("Temperature T1, °C:", text(m, R.id.t1_unit));
		assertEquals(55, number(text(m, R.id.measurement_t1)), 0.1);
		assertEquals(45, number(text(m, R.id.measurement_t2)), 0.1);
		assertEquals("Power, Watt:", text(m, R.id.power_unit));
		assertTrue(number(text(m, R.id.measurement_power)) > 0);

		EditText design = (EditText) m.findViewById(R.id.design_flow);
		design.setText("400");
		// The design flow takes effect on the Done action, and lambda stays "--" until then.
		design.onEditorAction(EditorInfo.IME_ACTION_DONE);
		await(() -> !text(m, R.id.lambda).equals("--"));
		assertEquals("77%", text(m, R.id.lambda)); // 310 l/h of 400 l/h
	}

	@Test
	public void method2SetsTheValveForTheRequiredFlow() {
		Measurement_ m = measureAcme(main);
		((ViewPager) m.findViewById(R.id.measurement_pager)).setCurrentItem(1);
		idle();
		View page = page(m, 1);
		await(() -> !text(page, R.id.measurement_diff_pressure).equals("--"));

		EditText required = (EditText) page.findViewById(R.id.measurement_requied_flow);
		required.setText("300");
		required.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		// Required Kv = Q / √Δp with Q = 300 l/h = 0.3 m³/h and Δp = 0.1 bar: 0.3 / 0.316 ≈ 0.95.
		// The service must also store this value for the sensor.
		double kv = 0.3 / Math.sqrt(0.1);
		assertEquals(kv, number(text(page, R.id.valve_desc_kv)), 0.05);
		double position = number(text(page, R.id.valve_desc_pos));
		assertTrue(position > 2 && position < 3);
		assertEquals(kv, service.getValveData(new SensorDescriptor(SENSOR_ADDRESS)).getKv(), 0.01);
	}

	@Test
	public void dpTabShowsTheDpOrTheDpMinText() {
		selectStandIn(main);
		main.findViewById(R.id.main_btn_dp).performClick();
		Measurement_ m = zeroAndMeasure(main, "port");
		// The Δp button opens Measurement on tab 2, not tab 0.
		assertEquals(2, ((ViewPager) m.findViewById(R.id.measurement_pager)).getCurrentItem());
		View page = page(m, 2);
		await(() -> !text(page, R.id.measurement_diff_pressure).equals("--"));
		assertEquals(0.1, number(text(page, R.id.measurement_diff_pressure)), 1e-3);

		sensor.dp = 10; // below dp min (3 kPa)
		// 10 mbar is 1 kPa, so the number gives way to the "< Δp min" text.
		await(() -> text(page, R.id.measurement_diff_pressure).equals("< Δp min"));
	}

	@Test
	public void stopEndsTheReadingsAndStartResumesThem() throws Exception {
		Measurement_ m = measureAcme(main);
		m.findViewById(R.id.bottom_meas_stop).performClick();
		idle();
		// After stop, the stop button's view is gone from the layout, while the start button
		// clicked later is present.
		assertNull(m.findViewById(R.id.bottom_meas_stop));
		int requests = sensor.requests("CLOSE");
		sensor.dp = 200;
		Thread.sleep(1500);
		idle();
		assertEquals(requests, sensor.requests("CLOSE"));
		assertEquals(0.1, number(text(m, R.id.measurement_diff_pressure)), 1e-3);

		m.findViewById(R.id.bottom_meas_start).performClick();
		// After start the readings resume: the value passes 0.15 and settles on 0.2 bar from the
		// 200 mbar set earlier.
		await(() -> number(text(m, R.id.measurement_diff_pressure)) > 0.15);
		assertEquals(0.2, number(text(m, R.id.measurement_diff_pressure)), 1e-3);
	}

	@Test
	public void dpWithoutSensorSkipsZeroingToTheDpTab() {
		main.findViewById(R.id.main_btn_dp).performClick();
		Measurement_ m = zeroAndMeasure(main, "port");

		ViewPager pager = (ViewPager) m.findViewById(R.id.measurement_pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Δp", pager.getAdapter().getPageTitle(2));
	}

	@Test
	public void landscapeShowsTheTabsInTheActionBarAndTheValveChart() {
		main.findViewById(R.id.main_btn_dp).performClick();
		Measurement_ m = zeroAndMeasure(main, "land");

		// In landscape the tab strip is the action bar's custom view; its first child holds the
		// tab views, and clicking the first one selects page 0.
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

		// The dialog stores a custom-manufacturer valve with Kv 2.5 for the current sensor, then
		// closes and starts no zeroing.
		ValveData valve = main.getService().getValveData(SensorManager_.getInstance_(main).getCurrent());
		assertTrue(valve.isCustomManufacturer());
		assertEquals(2.5, valve.getKv(), 1e-9);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("choose_valve"));
		assertNull(started(main, Zeroing_.class));
	}

	@Test
	public void inCvTheChoosersFactorFieldShowsTheCatalogueKvInCvAndTypedOnKeepsIt() {
		Preferences options = MainScreenTest.openOptions(main);
		MainScreenTest.choose(options, "flowFactor", "Cv");
		options.finish();
		shadowOf(main).clickMenuItem(R.id.menu_choose_valve);
		idle();
		View dialog = chooseAcme(main);
		EditText kv = (EditText) dialog.findViewById(R.id.choose_valve_kv_text);
		assertEquals("1.13", kv.getText().toString()); // Kv 0.98 = Cv 1.13
		// Pressing Done on the unedited 1.13 Cv must convert back near Kv 0.98: 1.13 / 1.156 ≈
		// 0.978, within 0.005.
		kv.onEditorAction(EditorInfo.IME_ACTION_DONE);
		dialog.findViewById(R.id.choose_valve_btn_continue).performClick();
		idle();
		assertEquals(0.98, main.getService().getValveData(SensorManager_.getInstance_(main).getCurrent()).getKv(), 0.005);
	}
}
