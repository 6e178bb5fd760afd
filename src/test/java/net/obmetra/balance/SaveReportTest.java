package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.obmetra.balance.activity.TagSymbols_;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment_;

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

/** The save dialog: a measurement file, the tag list and the direct Excel report of a project. */
public class SaveReportTest extends AppTest {

	/** Hosts the dialog and saves through SaveHelper the way the Measurement screen's onSave does. */
	public static class Host extends SherlockFragmentActivity
			implements SaveAsDialogFragment.ISaveListenerProvider, SaveAsDialogFragment.ISaveDialogListener {
		ValveData valve;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(R.style.Theme_Balance);
			super.onCreate(savedInstanceState);
			Config_.getInstance_(this);
			// as the main screen does at start
			FileManager_.getInstance_(this).createAppFolder();
			valve = ValveData.createDefaultByFirstPositionInXml();
		}

		@Override
		public SaveAsDialogFragment.ISaveDialogListener getSaveListener() {
			return this;
		}

		@Override
		public boolean onSave(String filename, String tag, String remark, String setValueId, double setFlow) {
			return SaveHelper_.getInstance_(this).save(filename, tag, remark, valve, new SensorData(), setValueId, "", setFlow);
		}
	}

	Host host;
	File data;

	@Before
	public void start() {
		host = Robolectric.buildActivity(Host.class).setup().get();
		data = new File(host.getExternalFilesDir(null), "ValveData");
	}

	SaveAsDialogFragment open() {
		SaveAsDialogFragment dlg = SaveAsDialogFragment_.builder().build();
		dlg.show(host.getSupportFragmentManager(), "saveas_dlg");
		idle();
		return dlg;
	}

	/** Types tag and name (and a project when not null) and presses OK. */
	SaveAsDialogFragment save(String tag, String name, String project) {
		SaveAsDialogFragment dlg = open();
		((EditText) dlg.getView().findViewById(R.id.saveas_tag_txt)).setText(tag);
		((EditText) dlg.getView().findViewById(R.id.saveas_filename)).setText(name);
		if (project != null) {
			dlg.getView().findViewById(R.id.directReportCheck).performClick();
			((EditText) dlg.getView().findViewById(R.id.projectName)).setText(project);
		}
		dlg.getView().findViewById(R.id.btnbar_btn_ok).performClick();
		idle();
		return dlg;
	}

	@Test
	public void savesTheMeasurementAndKeepsItsTag() throws Exception {
		save("Boiler room", "run1", null);

		String xml = new String(Files.readAllBytes(new File(data, "run1.xdat").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("category=\"Boiler room\""));
		assertTrue(xml, xml.contains("<manufacturer>" + host.valve.getManufacturer() + "</manufacturer>"));
		assertTrue(xml, xml.matches("(?s).*<diffpressure unit=\"[^\"]+\">.*<flow unit=\"[^\"]+\">.*<temperature unit=.*"));

		Spinner tags = (Spinner) open().getView().findViewById(R.id.saveas_tag_spinner);
		assertEquals("Boiler room", tags.getAdapter().getItem(0));
		ListView list = (ListView) Robolectric.buildActivity(TagSymbols_.class).setup().get().findViewById(R.id.tag_symbols_list);
		assertEquals("Boiler room", list.getAdapter().getItem(0));
	}

	@Test
	public void anEmptyNameWritesNothing() {
		SaveAsDialogFragment dlg = save("Boiler room", "  ", null);

		assertEquals(host.getString(R.string.empty_filename), ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isAdded());
		String[] files = data.list();
		assertTrue(files == null || files.length == 0);
	}

	@Test
	public void aDirectReportHoldsEveryMeasurementOfTheProject() throws Exception {
		Config_.getInstance_(host).SetExcelReportXLSX(true);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			save("Boiler room", "run1", "SiteA");
			save("Boiler room", "run2", "SiteA");
		} finally {
			Locale.setDefault(locale);
		}

		assertTrue(new File(data, "SiteA_run1.xdat").exists());
		assertTrue(new File(data, "SiteA_run2.xdat").exists());
		Set<String> ids = new HashSet<String>(Arrays.asList("SiteA_run1", "SiteA_run2"));
		for (String file : new String[] { "SiteA.xls", "SiteA.xlsx" }) {
			File report = new File(new File(data, "Reports"), file);
			try (FileInputStream in = new FileInputStream(report)) {
				Workbook wb = file.endsWith("x") ? new XSSFWorkbook(in) : new HSSFWorkbook(in);
				String[] valveIds = texts(wb, "VALVE_ID_RANGE", 3);
				assertEquals(ids, new HashSet<String>(Arrays.asList(valveIds[0], valveIds[1])));
				assertEquals("", valveIds[2]);
				assertEquals(host.valve.getModel(), texts(wb, "VALVE_TYPE_RANGE", 2)[1]);
				// the XLSX report takes its captions from rplocale in the device language
				assertEquals(file.endsWith("x") ? "Differenzdruck" : "Diff. pressure", texts(wb, "DP_CAPTION", 1)[0]);
			}
		}
	}

	/** The first n cells of a defined name of the report, as text. */
	static String[] texts(Workbook wb, String name, int n) {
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
