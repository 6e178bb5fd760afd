/*
 * Writes two project files into the app's ValveData/Projects folder before each test, then drives
 * the Set value screen through Robolectric: a button on the main or Measurement screen starts it,
 * a group is expanded and a child tapped, and the menu applies or clears the choice. Groups are
 * the projects' objects and children their sensors, and tests find the "Plant" group by its label
 * because the order of the two files is never fixed. apply() hands the screen's result back to the
 * activity that started it, so the main screen's valve chooser and the Measurement pages can be
 * checked afterwards.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.SetValue_;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Set value: project files (ValveData/Projects/*.xpr) listed, one shown and applied or cleared. */
public class SetValueTest extends AppTest {

	/**
	 * The four %s fill in, in order, the sensor id, the name, the flow unit and the flow value;
	 * system, model, size, position, Kv and the 10 kPa differential pressure are the same for
	 * every sensor, so String.format(SENSOR, "P-02", "Riser 2", "l/h", "650") gives a sensor whose
	 * flow reads 650 l/h.
	 */
	static final String SENSOR = "<sensor id=\"%s\"><system>Heating</system><name>%s</name><model>A-100</model>"
			+ "<size>DN20</size><position>2.5</position><kv>0.8</kv><diffpressure unit=\"kPa\">10</diffpressure>"
			+ "<flow unit=\"%s\">%s</flow></sensor>";

	Application app = RuntimeEnvironment.getApplication();
	AndroidBalanceActivity_ main;
	Intent setValueIntent;

	@Before
	public void start() throws Exception {
		// plant.xpr gives one object with two sensors whose flows use different units, m³/h and
		// l/h, so both unit paths are shown.
		write("plant.xpr", "<object name=\"Plant\">" + String.format(SENSOR, "P-01", "Riser 1", "m³/h", "0.8")
				+ String.format(SENSOR, "P-02", "Riser 2", "l/h", "650") + "</object>");
		// The upper-case extension still counts as a project:
		// listsEveryProjectsObjectWithItsSetValues expects both Plant and School as groups.
		write("school.XPR", "<object name=\"School\">" + String.format(SENSOR, "S-01", "Gym", "l/h", "300") + "</object>");
		// Kept in a field because open(Activity) tells the main screen from the Measurement screen
		// by reference.
		main = mainScreen();
	}

	void write(String name, String text) throws Exception {
		// The folder lies under the app-specific external files dir; mkdirs() returns false when
		// it already exists, which is harmless here.
		File dir = new File(app.getExternalFilesDir(null), "ValveData/Projects");
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	SetValue_ open() {
		return open(main);
	}

	/** Set value as the main screen's or the Measurement screen's button starts it. */
	SetValue_ open(Activity from) {
		// Any activity other than main is taken to be the Measurement screen and must hold
		// bottom_meas_set_value.
		from.findViewById(from == main ? R.id.main_btn_set_value : R.id.bottom_meas_set_value).performClick();
		// Stored so that apply() can pass the same intent to receiveResult, which matches it to
		// the started request.
		setValueIntent = next(from, SetValue_.class);
		// The started activity is built here from that intent, since the click only records the
		// start.
		SetValue_ sv = Robolectric.buildActivity(SetValue_.class, setValueIntent).setup().get();
		idle();
		return sv;
	}

	/** Chooses P-01 (Kv 0.8, flow 0.8 m³/h, shown as 800 l/h), applies it and hands the result back. */
	void apply(Activity to) {
		SetValue_ sv = open(to);
		// Child 0 of whichever group is labelled Plant is P-01.
		choose(sv, label(list(sv).getExpandableListAdapter().getGroup(0)).equals("Plant") ? 0 : 1, 0);
		assertTrue(shadowOf(sv).clickMenuItem(R.id.menu_set_value));
		// Replays Set value's result code and data into the starting activity as if the screen had
		// finished.
		shadowOf(to).receiveResult(setValueIntent, shadowOf(sv).getResultCode(), shadowOf(sv).getResultIntent());
		idle();
	}

	static Object selected(View v, int spinner) {
		return ((Spinner) v.findViewById(spinner)).getSelectedItem();
	}

	static ExpandableListView list(Activity a) {
		return (ExpandableListView) a.findViewById(R.id.expandableListView);
	}

	static String label(Object item) {
		return (String) ((Map<?, ?>) item).get("name");
	}

	/** Opens the group and clicks its child, as the user taps it. */
	static void choose(SetValue_ sv, int group, int child) {
		ExpandableListView l = list(sv);
		l.expandGroup(group);
		idle();
		// The packed (group, child) position becomes a flat row: with group 0 expanded, its header
		// is row 0 and child 0 is row 1; subtracting the first visible position turns that into an
		// index among the views actually present.
		int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		l.performItemClick(l.getChildAt(flat - l.getFirstVisiblePosition()), flat, 0);
		idle();
	}

	@Test
	public void listsEveryProjectsObjectWithItsSetValues() {
		ExpandableListAdapter a = list(open()).getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		int plant = label(a.getGroup(0)).equals("Plant") ? 0 : 1;
		assertEquals("School", label(a.getGroup(1 - plant)));
		assertEquals(2, a.getChildrenCount(plant));
		assertEquals("P-02", label(a.getChild(plant, 1)));
		assertEquals("S-01", label(a.getChild(1 - plant, 0)));
	}

	@Test
	public void aFileThatIsNoProjectIsSkipped() throws Exception {
		write("broken.xpr", "<object name=\"Broken\"><sensor id=");
		assertEquals(2, list(open()).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void choosingAValueShowsItInPlaceOfTheList() {
		SetValue_ sv = open();
		int plant = label(list(sv).getExpandableListAdapter().getGroup(0)).equals("Plant") ? 0 : 1;
		choose(sv, plant, 1);
		// In portrait the chosen value's details replace the list, so the list view is gone until
		// back is pressed.
		assertNull(list(sv));
		assertEquals("P-02", text(sv, R.id.project));
		assertEquals("Heating", text(sv, R.id.object));
		assertEquals("Riser 2", text(sv, R.id.name));
		assertEquals("A-100", text(sv, R.id.model));
		assertEquals("DN20", text(sv, R.id.size));
		// Decimal values are shown with two places, so position 2.5 reads "2.50" and Kv 0.8 reads
		// "0.80".
		assertEquals("2.50", text(sv, R.id.pos));
		assertEquals("0.80", text(sv, R.id.kv));
		assertEquals("10.00", text(sv, R.id.diff_pressure));
		assertEquals("Differential pressure, kPa:", text(sv, R.id.diff_pressure_unit));
		assertEquals("650", text(sv, R.id.flow));
		assertEquals("Flow, l/h:", text(sv, R.id.flow_unit));
		sv.onBackPressed();
		idle();
		assertNotNull(list(sv));
	}

	@Test
	public void inLandscapeTheDetailsShowBesideTheList() {
		// In landscape either project may be group 0, hence the id is only checked against P-01 or
		// S-01.
		RuntimeEnvironment.setQualifiers("+land");
		SetValue_ sv = open();
		choose(sv, 0, 0);
		assertNotNull(list(sv));
		assertTrue(text(sv, R.id.project).matches("P-01|S-01"));
	}

	@Test
	public void fromTheMainScreenItsValveIsChosenZeroedAndMeasuredAgainstItsFlow() {
		apply(main);
		// After the result comes back, the main screen shows the valve chooser fragment tagged
		// "choose_valve".
		View chooser = main.getSupportFragmentManager().findFragmentByTag("choose_valve").getView();
		// the file names model and size only: the manufacturer making that model is found
		assertEquals("Acme A-100 DN20 2.00", selected(chooser, R.id.choose_valve_manufacturer) + " "
				+ selected(chooser, R.id.choose_valve_model) + " " + selected(chooser, R.id.choose_valve_size)
				+ " " + selected(chooser, R.id.choose_valve_position));
		Measurement_ m = chooseZeroAndMeasure(main);
		// P-01's flow of 0.8 m³/h appears on the first measurement page as 800 l/h.
		assertEquals("800", ((TextView) page(m, 0).findViewById(R.id.design_flow)).getText().toString());
	}

	@Test
	public void onTheMeasurementScreenItsFlowIsTheDesignFlowOfLambdaAndItsNamesPrefillTheSave() {
		selectStandIn(main);
		main.findViewById(R.id.main_btn_measurement1).performClick();
		Measurement_ m = chooseZeroAndMeasure(main);
		apply(m);
		View method1 = page(m, 0);
		assertEquals("800.0", ((TextView) method1.findViewById(R.id.design_flow)).getText().toString());
		TextView flow = (TextView) method1.findViewById(R.id.measurement_flow), lambda = (TextView) method1.findViewById(R.id.lambda);
		// Waits until lambda ends with "%", which shows that a measurement has been computed.
		await(() -> lambda.getText().toString().endsWith("%"));
		// the set value's Kv 0.8 at the stand-in's 100 mbar: 253 l/h, 31 % of 800 l/h
		assertEquals("253", flow.getText().toString());
		assertEquals("31%", lambda.getText().toString());
		new BalancePrefs_(app).edit().tags().put("[\"Boiler room\"]").apply(); // a tag in the dialog's list
		m.findViewById(R.id.bottom_meas_share).performClick();
		idle();
		View save = m.getSupportFragmentManager().findFragmentByTag("saveas_dlg").getView();
		// The save dialog's tag comes from the object's name, and the file name joins the object
		// and the sensor id with "_": "Plant" + "P-01" gives "Plant_P-01".
		assertEquals("Plant", ((TextView) save.findViewById(R.id.saveas_tag_txt)).getText().toString());
		assertEquals("Plant_P-01", ((TextView) save.findViewById(R.id.saveas_filename)).getText().toString());
	}

	@Test
	public void clearRemovesTheSetValue() {
		SetValue_ sv = open();
		choose(sv, 0, 0);
		assertTrue(shadowOf(sv).clickMenuItem(R.id.menu_set_value));
		// Applying stores the set value for the current sensor under the shown id; clearing is
		// done from a freshly opened screen and leaves null.
		assertEquals(text(sv, R.id.project), service.getSetValue(SensorManager_.getInstance_(app).getCurrent()).getId());
		assertTrue(shadowOf(open()).clickMenuItem(R.id.menu_item_set_value_clear));
		assertNull(service.getSetValue(SensorManager_.getInstance_(app).getCurrent()));
	}
}
