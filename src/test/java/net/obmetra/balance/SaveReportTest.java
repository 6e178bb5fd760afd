package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.TagSymbols_;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/** Saving from the Measurement screen: a measurement file, the tag list and the direct Excel report of a project. */
public class SaveReportTest extends AppTest {

	Measurement_ m;
	File data;

	/** The stand-in selected, a valve measured. */
	@Before
	public void measure() {
		m = measureAcme(mainScreen());
		// The .xdat files land in this directory and the reports in its Reports subfolder.
		data = new File(m.getExternalFilesDir(null), "ValveData");
	}

	/** The Measurement screen's share item: the save dialog. */
	SaveAsDialogFragment open() {
		m.findViewById(R.id.bottom_meas_share).performClick();
		idle();
		return (SaveAsDialogFragment) m.getSupportFragmentManager().findFragmentByTag("saveas_dlg");
	}

	/** Types tag and name (and a project when not null) and presses OK. */
	SaveAsDialogFragment save(String tag, String name, String project) {
		SaveAsDialogFragment dlg = open();
		((EditText) dlg.getView().findViewById(R.id.saveas_tag_txt)).setText(tag);
		((EditText) dlg.getView().findViewById(R.id.saveas_filename)).setText(name);
		if (project != null) {
			// Clicking the check turns the direct report on before the project name is typed.
			dlg.getView().findViewById(R.id.directReportCheck).performClick();
			((EditText) dlg.getView().findViewById(R.id.projectName)).setText(project);
		}
		dlg.getView().findViewById(R.id.btnbar_btn_ok).performClick();
		idle();
		// Returned so a test can check that the dialog stayed open.
		return dlg;
	}

	@Test
	public void savesTheMeasurementAndKeepsItsTag() throws Exception {
		// a tag made on the Categories screen and no last tag: picking the tag shown fills the empty field
		new BalancePrefs_(m).edit().tags().put("[\"Substation A1\"]").apply();
		SaveAsDialogFragment dlg = open();
		((Spinner) dlg.getView().findViewById(R.id.saveas_tag_spinner)).setSelection(0);
		assertEquals("Substation A1", ((EditText) dlg.getView().findViewById(R.id.saveas_tag_txt)).getText().toString());
		dlg.dismiss();
		// The dialog is dismissed first, so save() opens a fresh one.
		save("Boiler room", "run1", null);

		Element xdat = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "run1.xdat")).getDocumentElement();
		assertEquals("Boiler room", xdat.getAttribute("category"));
		assertEquals("Acme A-100 DN20 3.0", text(xdat, "manufacturer") + " " + text(xdat, "model") + " " + text(xdat, "size")
				+ " " + text(xdat, "position"));
		reading(xdat, "diffpressure", "bar", sensor.dp / 1000);
		// The expected flow is Kv 0.98 × √Δp in m³/h, times 1000 for l/h. A dp of 100 gives 0.98 ×
		// 0.3162 × 1000 ≈ 309.9 l/h.
		reading(xdat, "flow", "l/h", 0.98 * Math.sqrt(sensor.dp / 1000) * 1000);
		reading(xdat, "temperature", "°C", sensor.internalTemperature);
		reading(xdat, "T1", "°C", sensor.t1);
		reading(xdat, "T2", "°C", sensor.t2);

		Spinner tags = (Spinner) open().getView().findViewById(R.id.saveas_tag_spinner);
		// Position 1 of the tag spinner holds the tag just saved.
		assertEquals("Boiler room", tags.getAdapter().getItem(1));
		ListView list = (ListView) Robolectric.buildActivity(TagSymbols_.class).setup().get().findViewById(R.id.tag_symbols_list);
		assertEquals("Boiler room", list.getAdapter().getItem(1));
	}

	static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** Asserts the unit that the file names for a reading and the value in it. */
	static void reading(Element xdat, String tag, String unit, double value) {
		assertEquals(tag, unit, ((Element) xdat.getElementsByTagName(tag).item(0)).getAttribute("unit"));
		// The tolerance is 0.1 % of the expected value, so an expected 0 must match exactly.
		assertEquals(tag, value, Double.parseDouble(text(xdat, tag)), value * 1e-3);
	}

	@Test
	public void anEmptyNameWritesNothing() {
		// A name of spaces only counts as empty.
		SaveAsDialogFragment dlg = save("Boiler room", "  ", null);

		assertEquals(m.getString(R.string.empty_filename), ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isAdded());
		String[] files = data.list();
		// list() returns null when the directory was never created.
		assertTrue(files == null || files.length == 0);
	}

	@Test
	public void aDirectReportHoldsEveryMeasurementOfTheProject() throws Exception {
		// XLSX turned on; the checks below expect both an .xls and an .xlsx report.
		Config_.getInstance_(m).SetExcelReportXLSX(true);
		Locale locale = Locale.getDefault();
		// German makes the XLSX captions differ from the XLS ones. The finally block restores the
		// default for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			save("Boiler room", "run1", "SiteA");
			save("Boiler room", "run2", "SiteA");
		} finally {
			Locale.setDefault(locale);
		}

		// The project name prefixes each measurement file.
		assertTrue(new File(data, "SiteA_run1.xdat").exists());
		assertTrue(new File(data, "SiteA_run2.xdat").exists());
		Set<String> ids = new HashSet<String>(Arrays.asList("SiteA_run1", "SiteA_run2"));
		for (String file : new String[] { "SiteA.xls", "SiteA.xlsx" }) {
			File report = new File(new File(data, "Reports"), file);
			try (FileInputStream in = new FileInputStream(report)) {
				// Names ending in "x" are read as XLSX, the others as XLS.
				Workbook wb = file.endsWith("x") ? new XSSFWorkbook(in) : new HSSFWorkbook(in);
				String[] valveIds = texts(wb, "VALVE_ID_RANGE", 3);
				assertEquals(ids, new HashSet<String>(Arrays.asList(valveIds[0], valveIds[1])));
				// An empty third valve cell shows that the report holds only the two measurements.
				assertEquals("", valveIds[2]);
				assertEquals("A-100", texts(wb, "VALVE_TYPE_RANGE", 2)[1]);
				// the XLSX report takes its captions from rplocale in the device language
				assertEquals(file.endsWith("x") ? "Differenzdruck" : "Diff. pressure", texts(wb, "DP_CAPTION", 1)[0]);
			}
		}
	}

	/** The first n cells of a defined name of the report, as text. */
	static String[] texts(Workbook wb, String name, int n) {
		// Expands the name's formula into single cells. Reading then uses sheet 0 whatever sheet
		// the formula names, and the range must have at least n cells.
		CellReference[] refs = new AreaReference(wb.getName(name).getRefersToFormula()).getAllReferencedCells();
		Sheet sheet = wb.getSheetAt(0);
		String[] texts = new String[n];
		for (int i = 0; i < n; i++) {
			Cell c = sheet.getRow(refs[i].getRow()).getCell(refs[i].getCol());
			texts[i] = c.toString();
		}
		return texts;
	}
}
