/*
 * Writes .xdat measurement files through the app's own FileManager and DataSerializer, then starts
 * the Valve data screen and checks what it lists and shows. Rows carry the file name in text1 and
 * the saved date in text2, and choosing a row shows that file's values converted to display units.
 * Deleting takes a menu click followed by the confirmation dialog's positive button.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.obmetra.balance.activity.ValveData_;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.Measurements;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Valve data screen: saved .xdat files, the chosen file's values, deleting a file. */
public class ValveDataTest extends AppTest {

	/**
	 * A fixed instant that the test formats itself with the same pattern as the row, so the check
	 * does not depend on the clock.
	 */
	static final Date DATE = new Date(1700000000000L);

	/** Saves a measurement as the app writes it: flow in m³/h, Δp in kPa. */
	static File save(String name, double flowM3h, double dpKPa) {
		Context ctx = RuntimeEnvironment.getApplication();
		FileManager fm = FileManager_.getInstance_(ctx);
		// The app folder is created before the file's path is resolved and written.
		fm.createAppFolder();
		Measurements m = new Measurements();
		m.date = DATE;
		m.sensor = new Measurements.Sensor();
		m.measurement = new Measurements.Measurement();
		m.measurement.remark = "";
		m.measurement.flow = unit(flowM3h, "m\u00b3/h");
		m.measurement.diffpressure = unit(dpKPa, "kPa");
		File f = fm.getAbsolutePath(name);
		DataSerializer_.getInstance_(ctx).saveMeasurement(m, f);
		return f;
	}

	static Measurements.Unit unit(double value, String name) {
		Measurements.Unit u = new Measurements.Unit();
		u.value = value;
		u.unit = name;
		return u;
	}

	static ValveData_ start() {
		ValveData_ a = Robolectric.buildActivity(ValveData_.class).setup().get();
		idle();
		return a;
	}

	static ListView list(ValveData_ a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Clicks the row whose first line is name. */
	static void choose(ListView l, String name) {
		// Only the rows present as child views are searched; a name outside them fails with an
		// AssertionError.
		for (int i = 0; i < l.getChildCount(); i++) {
			if (text(l.getChildAt(i), android.R.id.text1).equals(name)) {
				l.performItemClick(l.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void listsFilesWithDatesAndShowsTheChosenOneInDisplayUnits() {
		save("a.xdat", 1.5, 10);
		save("b.xdat", 0.2, 5);
		ValveData_ a = start();

		ListView l = list(a);
		// Both files share DATE, so row 0's date is right whichever file sorts first.
		assertEquals(2, l.getChildCount());
		String date = new SimpleDateFormat("M/d/y H:m:s", Locale.ENGLISH).format(DATE);
		assertEquals(date, text(l.getChildAt(0), android.R.id.text2));

		choose(l, "a.xdat");
		// portrait: the details replace the list; stored m³/h and kPa are shown in l/h and bar
		View details = a.findViewById(R.id.valve_data_files_fragment);
		// Worked numbers: 1.5 m³/h × 1000 gives 1500 l/h, and 10 kPa is 0.100 bar.
		assertEquals("1500", text(details, R.id.measurement_flow));
		assertEquals("Flow, l/h:", text(details, R.id.flow_unit));
		assertEquals("0.100", text(details, R.id.measurement_diff_pressure));
		assertNull(list(a));
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndItsRow() {
		// In landscape the details fragment sits beside the list, so the list stays after a file
		// is chosen.
		RuntimeEnvironment.setQualifiers("+land");
		File first = save("a.xdat", 1.5, 10);
		save("b.xdat", 0.2, 5);
		ValveData_ a = start();
		choose(list(a), "a.xdat");
		assertTrue(a.findViewById(R.id.valve_data_details_fragment).findViewById(R.id.measurement_flow).isShown());

		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_valvedata_delete));
		// The menu click only asks; the file survives until the dialog's positive button is
		// pressed.
		assertTrue(first.exists());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(first.exists());
		assertEquals("File removed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(a).getChildCount());
		assertEquals("b.xdat", text(list(a).getChildAt(0), android.R.id.text1));
		// Once the shown file is gone, its details are cleared as well.
		assertNull(a.findViewById(R.id.measurement_flow));
	}

	@Test
	public void noFilesGiveAnEmptyList() {
		ValveData_ a = start();
		// Counted through the adapter because with no files there are no rows to look at.
		assertEquals(0, list(a).getAdapter().getCount());
	}
}
