/*
 * Tests the chart screens against a connected StandInSensor and the valve the service holds for
 * it. connectSensor runs before each test. The helpers find views by class, read private fields by
 * reflection, pick options-menu items and dispatch taps, so most checks look at chart fragment
 * state (series, renderer axes, energyValue) or the service's valve rather than pixels. Saving is
 * judged by the file that appears under the external files dir.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.obmetra.balance.activity.Calculator_;
import net.obmetra.balance.activity.Chart_;
import net.obmetra.balance.activity.Graphs_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Preferences;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.chart.ChartFragmentBase;
import net.obmetra.balance.ui.fragments.graphs.GraphFragment;
import net.obmetra.balance.ui.fragments.graphs.PowerEnergyChartFragment;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.DynamicRepo;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

/** The chart screens: valve chart, dynamic (pre-set) valve chart, Calculator and Graphs. */
public class ChartsTest extends AppTest {

	/**
	 * This names the same address that connectStandIn pairs and connects.
	 */
	SensorDescriptor desc = new SensorDescriptor(SENSOR_ADDRESS);
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the valve the service holds after connecting. Tests pass it to Measurement and
	 * Chart, and the energy test changes its Kv.
	 */
	ValveData valve;

	/** The stand-in sensor connected and a valve chosen for it, the app folder made (as the main screen does). */
	@Before
	public void connectSensor() throws Exception {
		connectStandIn();
		valve = service.getValveData(desc);
		// The saves checked by saved() need this folder.
		FileManager_.getInstance_(RuntimeEnvironment.getApplication()).createAppFolder();
	}

	/**
	 * Searches depth-first in child order, with the root itself counted. It returns the first
	 * instance of c, or null.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		// For a view that is not a ViewGroup the loop ends at once, so leaves get only the
		// isInstance check.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	/** The screen's chart view, drawn once into a bitmap of its size. */
	static GraphicalView chartView(Activity a) {
		GraphicalView v = find(a.getWindow().getDecorView(), GraphicalView.class);
		// A width above 0 shows layout ran. toBitmap draws the chart, and a bitmap as tall as the
		// view shows the draw used the laid-out size.
		assertTrue(v.getWidth() > 0);
		assertEquals(v.getHeight(), v.toBitmap().getHeight());
		return v;
	}

	/**
	 * getDeclaredField looks only at c, so c must be the class that declares the field, which may
	 * be a superclass of o's class.
	 */
	static Object field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Picks an options-menu item as the window does: the menu built by the activity and its fragments. */
	static void click(Activity a, int id) {
		// PopupMenu only supplies an empty Menu. The activity and its fragments fill and prepare
		// it, and onMenuItemSelected must report the item handled.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
		idle();
	}

	static void tap(View v, float x, float y, long t) {
		// Down and up 50 ms apart at one point make a tap. t is the down time, so two calls with t
		// 100 ms apart form a double tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	Measurement_ measurement() {
		// Measurement is opened with the test's valve, and the controller is kept in measuring so
		// tests can pause and resume it.
		measuring = Robolectric.buildActivity(Measurement_.class, Measurement_.intent(RuntimeEnvironment.getApplication()).valve(valve).get()).setup();
		idle();
		return measuring.get();
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	@Test
	public void valveChartTouchSetsThePositionOnMeasurement() throws Exception {
		Measurement_ m = measurement();
		m.findViewById(R.id.bottom_meas_graph).performClick();
		// Measurement is paused as it would be behind Chart. Resuming later follows delivery of
		// the result.
		measuring.pause();
		Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
		Chart_ c = start(Chart_.class, i);
		GraphicalView v = chartView(c);
		// The point is 60 % across and halfway down. Its x in chart units is the valve position
		// expected afterwards.
		float x = v.getWidth() * 0.6f, y = v.getHeight() / 2f;
		XYChart chart = (XYChart) field(c.getSupportFragmentManager().findFragmentByTag("chart_tag"), ChartFragmentBase.class, "chart");
		double pos = chart.toRealPoint(x, y)[0];
		tap(v, x, y, SystemClock.uptimeMillis());

		// Back finishes Chart with a result, which receiveResult hands to Measurement as the
		// answer to request i.
		c.onBackPressed();
		shadowOf(m).receiveResult(i, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		measuring.resume();
		idle();
		// The service's valve must take the tapped position, with the Kv that findKv gives for it.
		// The position label shows it formatted by formatDouble1.
		assertEquals(pos, service.getValveData(desc).getPosition(), 1e-9);
		assertEquals(valve.findKv(pos), service.getValveData(desc).getKv(), 1e-9);
		assertEquals(Utils.formatDouble1(pos), ((TextView) m.findViewById(R.id.valve_desc_pos)).getText().toString());
	}

	@Test
	public void dynamicValveDialogClampsTheFlowAndItsChartSaves() throws Exception {
		sensor.dp = 200; // mbar: within dp min of the first Obmetra valve (15..25 kPa)
		Measurement_ m = measurement();
		shadowOf(m).clickMenuItem(R.id.menu_item_dynamic_valve);
		idle();
		View dlg = m.getSupportFragmentManager().findFragmentByTag("dynamic").getView();
		Spinner manufacturer = (Spinner) dlg.findViewById(R.id.choose_valve_manufacturer);
		// Two manufacturers are offered, with Obmetra preselected. Continuing with an empty flow
		// only shows a toast.
		assertEquals(2, manufacturer.getCount());
		assertEquals("Obmetra", manufacturer.getSelectedItem().toString());
		dlg.findViewById(R.id.choose_valve_btn_continue).performClick();
		assertEquals("Insert flow value", ShadowToast.getTextOfLatestToast());

		EditText flow = (EditText) dlg.findViewById(R.id.requied_flow);
		flow.setText("5000");
		dlg.findViewById(R.id.choose_valve_btn_continue).performClick();
		// 5000 exceeds this valve's range, so the field is rewritten to the clamped 400.0 before
		// the chart starts.
		assertEquals("400.0", flow.getText().toString());
		// Moves the main looper 200 ms ahead so work posted with a delay runs and Chart's start is
		// recorded.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		Chart_ c = start(Chart_.class, shadowOf(m).getNextStartedActivity());
		XYSeries dp = (XYSeries) field(c.getSupportFragmentManager().findFragmentByTag("chart_tag"),
				net.obmetra.balance.ui.fragments.chart.DynamicChartFragment.class, "dpSeries");
		await(() -> dp.getItemCount() > 0);
		// 200 mbar equals 0.2 bar, the first dp point expected within 0.005.
		assertEquals(0.2, dp.getY(0), 0.005);
		chartView(c);

		assertTrue(saved(c, "preset1"));
	}

	/** Saves the chart's pre-set point under this name through its share item; whether the file is there. */
	static boolean saved(Chart_ c, String name) {
		// The share item opens the save-as dialog. OK writes the file, and idle lets any posted
		// work finish.
		click(c, R.id.bottom_meas_share);
		View save = c.getSupportFragmentManager().findFragmentByTag("saveas_dlg").getView();
		((EditText) save.findViewById(R.id.saveas_filename)).setText(name);
		save.findViewById(R.id.btnbar_btn_ok).performClick();
		idle();
		// Success means the file exists at ValveData/<name>.xdat under the external files dir.
		return new File(c.getExternalFilesDir(null), "ValveData/" + name + ".xdat").isFile();
	}

	@Test
	public void theDynamicChartWithoutARequiredFlowShowsAndSaves() throws Exception {
		DynamicRepo.Dynamic dyn = DataSerializer_.getInstance_(app).loadDynamicData().getManufactures().get(0).getModels().get(0)
				.getDynamic().get(0);
		dyn.init();
		// No designFlow extra is given here, unlike the later test that passes 150.
		Chart_ c = start(Chart_.class, Chart_.intent(app).valve(valve).dyn(dyn).get());
		chartView(c);
		assertTrue(saved(c, "preset0"));
	}

	@Test
	public void aDynamicModelWithoutSizesIsNoMatchAndAFlatDpMinKeepsTheFlowAxisFinite() throws Exception {
		// Model CPV has one DN15 curve whose three points all end in 5, a flat dp min. Model CPV-S
		// has no curves.
		DynamicRepo repo = new Persister().read(DynamicRepo.class, "<manufactures><manufacture name=\"Fluxa\">"
				+ "<model name=\"CPV\"><dynamic name=\"DN15\" flow_unit=\"l/h\" dp_unit=\"kPa\">100=0.5=5;200=1=5;300=1.5=5</dynamic>"
				+ "</model><model name=\"CPV-S\"/></manufacture></manufactures>", false);
		ValveData sizeless = ValveData.create();
		sizeless.setManufacturer("Fluxa");
		sizeless.setModel("CPV-S");
		sizeless.setSize("DN15");
		// A CPV-S valve finds nothing even though a DN15 curve exists under CPV.
		assertEquals(null, repo.findDynamicByValve(sizeless));

		DynamicRepo.Dynamic flat = repo.getManufactures().get(0).getModels().get(0).getDynamic().get(0);
		flat.init();
		// Measurement keeps readings flowing into the service, and the chart's dp series collects
		// them.
		measurement(); // the readings go on
		Chart_ c = start(Chart_.class, Chart_.intent(app).valve(valve).dyn(flat).designFlow(150.0).get());
		Fragment f = c.getSupportFragmentManager().findFragmentByTag("chart_tag");
		XYSeries dp = (XYSeries) field(f, net.obmetra.balance.ui.fragments.chart.DynamicChartFragment.class, "dpSeries");
		await(() -> dp.getItemCount() > 0 && dp.getY(0) > 0); // the stand-in's 100 mbar, above dp min 5 kPa
		// With a constant dp min the y-axis maximum must still be finite.
		assertTrue(Double.isFinite(((XYMultipleSeriesRenderer) field(f, ChartFragmentBase.class, "renderer")).getYAxisMax()));
	}

	@Test
	public void calculatorRedrawsTheChartWithANewDiffPressure() throws Exception {
		// Calculator needs no intent. Its valve chooser carries the tag ChooseValve.
		Calculator_ a = start(Calculator_.class, null);
		View chooser = a.getSupportFragmentManager().findFragmentByTag("ChooseValve").getView();
		String size = ((Spinner) chooser.findViewById(R.id.choose_valve_size)).getSelectedItem().toString();
		chooser.findViewById(R.id.choose_valve_btn_continue).performClick();
		idle();
		Fragment chart = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The chart takes the valve of the size preselected in the chooser.
		assertEquals(size, ((ValveData) field(chart, ChartFragmentBase.class, "valve")).getSize());

		((EditText) a.findViewById(R.id.diff_pressure)).setText("1"); // bar
		// Lets the pressure change reach the chart before it is drawn.
		idle();
		chartView(a);
		XYMultipleSeriesRenderer r = (XYMultipleSeriesRenderer) field(chart, ChartFragmentBase.class, "renderer");
		// Kv is the flow in m³/h at 1 bar, so the flow axis (l/h) ends at 1000 times the Kv axis
		assertEquals(1000 * r.getYAxisMax(), r.getYAxisMax(1), 1e-6);

		// Qualifiers apply to activities created afterwards, so a second Calculator is built to
		// check the landscape layout.
		RuntimeEnvironment.setQualifiers("+land"); // the chart beside the chooser at once
		a = start(Calculator_.class, null);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.chart_fragment) instanceof ChartFragmentBase);
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("ChooseValve").isVisible());
		chartView(a);
	}

	@Test
	public void graphsShowTheStoredPointsTogglesT1AndSaveAPng() throws Exception {
		sensor.t1 = 61.5;
		sensor.t2 = 40;
		measurement();
		// Waits for three stored readings. The count at that moment is the minimum every graph
		// must show.
		await(() -> service.cloneDataRepository(desc).size() >= 3);
		int stored = service.cloneDataRepository(desc).size();

		Graphs_ g = start(Graphs_.class, null);
		GraphicalView v = null;
		XYMultipleSeriesDataset ds = null;
		// Goes through each graph kind in turn. ds and v keep the last one, temperature, for the
		// checks below.
		for (int id : new int[] {R.id.menu_dp, R.id.menu_power, R.id.menu_energy, R.id.menu_flow, R.id.menu_temperature}) {
			click(g, id);
			XYMultipleSeriesDataset shown = ds = (XYMultipleSeriesDataset) field(
					g.getSupportFragmentManager().findFragmentById(android.R.id.content), GraphFragment.class, "dataset");
			await(() -> shown.getSeriesAt(0).getItemCount() >= stored);
			v = chartView(g);
		}
		// Series 0 is T1 at 61.5 and series 1 is T2 at 40. There are three series before T1 is
		// switched off.
		assertEquals(61.5, ds.getSeriesAt(0).getY(0), 1e-9);
		assertEquals(40, ds.getSeriesAt(1).getY(stored - 1), 1e-9);
		assertEquals(3, ds.getSeriesCount());
		click(g, R.id.menu_t1);
		// Dropping T1's series moves T2 to index 0.
		assertEquals(2, ds.getSeriesCount());
		assertEquals("T2", ds.getSeriesAt(0).getTitle());
		long t = SystemClock.uptimeMillis();
		tap(v, 100, 100, t);
		tap(v, 100, 100, t + 100); // double tap: all points, the axes stop following new ones
		// The redraw makes toScreenPoint use the axes set by the double tap.
		v.toBitmap();
		XYChart chart = (XYChart) field(g.getSupportFragmentManager().findFragmentById(android.R.id.content), GraphFragment.class, "chart");
		// This is the screen position of T2's second point, whose value is 40.
		double[] p = chart.toScreenPoint(new double[] {ds.getSeriesAt(0).getX(1), 40});
		tap(v, (float) p[0], (float) p[1], t + 1000); // a tap on a T2 point shows its value
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Y=40 }"));

		click(g, R.id.menu_graphs_save);
		// Saving writes exactly one PNG, named after the shown graph and as large as the view.
		File[] png = g.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, png.length);
		assertTrue(png[0].getName().startsWith("Temperature "));
		byte[] bytes = Files.readAllBytes(png[0].toPath());
		Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(v.getWidth(), b.getWidth());
		assertEquals(v.getHeight(), b.getHeight());
	}

	@Test
	public void inFahrenheitTheTemperatureChartShowsDtAsADifferenceAndLeavesOutASwitchedOffT1() throws Exception {
		sensor.t1 = 60;
		sensor.t2 = 40;
		Preferences options = MainScreenTest.openOptions(measurement());
		MainScreenTest.choose(options, "temperature", "°F");
		options.finish();
		// The switch is global and is not among the singletons AppTest resets, so its value is
		// restored in finally.
		boolean t1 = MediaFunctionManager.getSwitch1();
		MediaFunctionManager.setSwitch1(false); // as the media screen's T1 toggle
		try {
			Graphs_ g = start(Graphs_.class, null);
			click(g, R.id.menu_temperature);
			XYMultipleSeriesDataset ds = (XYMultipleSeriesDataset) field(
					g.getSupportFragmentManager().findFragmentById(android.R.id.content), GraphFragment.class, "dataset");
			await(() -> ds.getSeriesCount() == 2 && ds.getSeriesAt(1).getItemCount() > 0);
			assertEquals("T2", ds.getSeriesAt(0).getTitle());
			// 40 °C is 104 °F. The 20 K difference is shown as 36 °F, scaled by 1.8 with no 32
			// offset.
			assertEquals(104, ds.getSeriesAt(0).getY(0), 1e-9);
			assertEquals(36, ds.getSeriesAt(1).getY(0), 1e-9); // 20 K
		} finally {
			MediaFunctionManager.setSwitch1(t1);
		}
	}

	@Test
	public void energyTotalIsTheSumOfTheReadingsTimesTheirSpacing() throws Exception {
		// Gives the readings a known non-zero flow coefficient, so energy can add up above zero.
		valve.setKv(1);
		measurement();
		ActivityController<Graphs_> gc = Robolectric.buildActivity(Graphs_.class).setup();
		Graphs_ g = gc.get();
		click(g, R.id.menu_energy);
		Fragment f = g.getSupportFragmentManager().findFragmentById(android.R.id.content);
		XYSeries s = ((XYMultipleSeriesDataset) field(f, GraphFragment.class, "dataset")).getSeriesAt(0);
		// Each new dp is held until the series gains a point, so at least three readings are
		// included.
		for (double dp : new double[] {100, 300, 50}) {
			sensor.dp = dp;
			int n = s.getItemCount();
			await(() -> s.getItemCount() > n);
		}
		double sum = 0;
		for (int i = 0; i < s.getItemCount(); i++) {
			sum += s.getY(i); // W, the energy unit being Wh
		}
		assertTrue(sum > 0);
		// This is the mean spacing in hours: the x span in ms, divided by the point count, divided
		// by 3,600,000. For example, 4 points over 6000 ms give 1500 ms, about 0.000417 h.
		// energyValue must equal the W sum times this, to a relative 1e-9.
		double hours = (s.getMaxX() - s.getMinX()) / s.getItemCount() / 3600000;
		assertEquals(sum * hours, (Double) field(f, PowerEnergyChartFragment.class, "energyValue"), 1e-9 * sum);
		gc.pause(); // its receiver stays registered while it is in front
	}
}
