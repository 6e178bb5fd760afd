/*
 * Starts the main screen before each test and checks its action-bar list navigation. It also
 * covers the device-selection and zeroing path that enables the Measurement entry, and the options
 * screen's effect on units, report formats and the native core's log level. The controller field
 * lets tests move the main activity through pause, stop, restart and resume. Started intents are
 * read from the main activity's shadow queues, and each read removes one, so helpers such as
 * choose and startedForResult must be called in the order screens are started.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.Calculator_;
import net.obmetra.balance.activity.DeviceDiscovery;
import net.obmetra.balance.activity.DeviceDiscovery_;
import net.obmetra.balance.activity.FunctionTest_;
import net.obmetra.balance.activity.Graphs_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Preferences;
import net.obmetra.balance.activity.Reports_;
import net.obmetra.balance.activity.TagSymbols_;
import net.obmetra.balance.activity.ValveData_;
import net.obmetra.balance.activity.Zeroing_;
import net.obmetra.balance.standin.ShadowStandInSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, its list navigation to every screen, and the options screen. */
public class MainScreenTest extends AppTest {

	ActivityController<AndroidBalanceActivity_> controller;
	AndroidBalanceActivity_ main;

	@Before
	public void startMain() {
		controller = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup();
		main = controller.get();
		idle();
		// Each call removes one queued intent, so the loop drains everything queued during
		// startup. Later reads then see only intents caused by the test.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the Bluetooth request of onStart
		}
	}

	/** The action bar's list navigation. */
	static Spinner navigation(View v) {
		// Searches depth-first in child order and returns the first Spinner met, which is taken as
		// the navigation list. Returns null when the tree holds none, and leaf views skip the loop
		// because the instanceof check sits in its condition.
		if (v instanceof Spinner) {
			return (Spinner) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Spinner s = navigation(((ViewGroup) v).getChildAt(i));
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	/** Chooses entry i of the list navigation and returns the screen it started, or null. */
	String choose(Spinner nav, int i) {
		nav.setSelection(i);
		idle();
		// Only the next started intent is taken; if the selection starts nothing, as with a
		// disabled entry, the result is null.
		Intent started = shadowOf(main).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void mainScreenListsTheScreensAndOpensEach() {
		assertEquals("Select device", text(main, R.id.btn_select_device));
		assertEquals("Measurement", text(main, R.id.main_btn_measurement1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_btn_set_value).getVisibility());

		Spinner nav = navigation(main.getWindow().getDecorView());
		String[] titles = { "Home", "Measurement", "Graphs", "Calculator", "Valve data", "Reports", "Categories",
				"Function test" };
		assertEquals(titles.length, nav.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((MenuItem) nav.getAdapter().getItem(i)).getTitle().toString());
		}
		// The null slots line up with Home and Measurement, which the loop skips by starting at 2.
		// Home is checked last because selecting it starts the main screen itself.
		Class<?>[] screens = { null, null, Graphs_.class, Calculator_.class, ValveData_.class, Reports_.class,
				TagSymbols_.class, FunctionTest_.class };
		for (int i = 2; i < screens.length; i++) {
			assertEquals(titles[i], screens[i].getName(), choose(nav, i));
		}
		assertEquals(AndroidBalanceActivity_.class.getName(), choose(nav, 0));
	}

	@Test
	public void theListShowsHomeAgainOnReturnAndOpensTheSameScreenAgain() {
		Spinner nav = navigation(main.getWindow().getDecorView());
		assertEquals(Graphs_.class.getName(), choose(nav, 2));
		// Stopping and restarting the same main activity, as when Graphs is closed, must leave the
		// list on Home, so choosing Graphs again starts it again.
		controller.pause().stop();
		controller.restart().resume(); // Back from Graphs
		idle();
		assertEquals("Home", ((MenuItem) nav.getSelectedItem()).getTitle().toString());
		assertNull(started(main, AndroidBalanceActivity_.class));
		assertEquals(Graphs_.class.getName(), choose(nav, 2));
	}

	@Test
	public void measurementEntryOpensOnceAZeroingHasFinished() {
		Spinner nav = navigation(main.getWindow().getDecorView());
		// Before any zeroing the Measurement entry is disabled and selecting it starts nothing;
		// choosing entry 0 afterwards puts the list back on Home.
		assertFalse(((MenuItem) nav.getAdapter().getItem(1)).isEnabled());
		assertNull(choose(nav, 1));
		choose(nav, 0);

		// the stand-in sensor is chosen on the main screen, then Δp zeroing runs to its end
		ShadowStandInSocket.pair(SENSOR_ADDRESS);
		main.findViewById(R.id.btn_select_device).performClick();
		// The discovery screen is never run; its result, the paired address, is handed straight to
		// the main screen as if that device had been picked.
		shadowOf(main).receiveResult(startedForResult(DeviceDiscovery_.class), Activity.RESULT_OK,
				new Intent().putExtra(DeviceDiscovery.EXTRA_DEVICE_ADDRESS, SENSOR_ADDRESS));
		main.findViewById(R.id.main_btn_dp).performClick();
		// The main screen is paused while the zeroing screen, built from the intent it started for
		// result, runs in front; it is resumed only after zeroing ends.
		controller.pause();
		Zeroing_ zeroing = Robolectric.buildActivity(Zeroing_.class, startedForResult(Zeroing_.class)).setup().get();
		TextView button = (TextView) zeroing.findViewById(R.id.zeroing_btn_continue);
		// the bypass handle turns once the sensor's data has arrived
		await(() -> ((AnimationDrawable) zeroing.findViewById(R.id.zeroing_bypass_handle).getBackground()).isRunning());
		// The same continue button is clicked twice: once after the handle animation starts, and
		// again once the finished message shows.
		button.performClick();
		await(() -> ((TextView) zeroing.findViewById(R.id.zeroing_text_message)).getText().toString().equals("Zeroing finished"));
		button.performClick();
		controller.resume();

		assertTrue(((MenuItem) nav.getAdapter().getItem(1)).isEnabled());
		nav.setSelection(1);
		idle();
		// the open Measurement screen, with its valve, comes to the front
		assertTrue((next(main, Measurement_.class).getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	Intent startedForResult(Class<?> cls) {
		// Drains the for-result queue until an intent naming cls turns up, skipping intents
		// without a component. Intents passed over are consumed, and if none match, the test fails
		// naming cls.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
			if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(cls.getName())) {
				return i.intent;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	/** Options in the main screen's menu opens the preference screen. */
	static Preferences openOptions(Activity main) {
		shadowOf(main).clickMenuItem(R.id.menu_options);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		Preferences p = Robolectric.buildActivity(Preferences.class, started).setup().get();
		idle();
		return p;
	}

	/** Taps the preference with this key in the preference list. */
	static void tap(Preferences p, String key) {
		ListView list = p.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches by identity against findPreference(key) to find that preference's adapter
			// position. A click is made at each match, and nothing is clicked when the key is
			// absent.
			if (list.getAdapter().getItem(i) == p.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Taps a list preference and picks value in its dialog. */
	static void choose(Preferences p, String key, String value) {
		tap(p, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog row clicked is the value's index among the preference's entry values, so
		// "kPa" picks the row at kPa's index in the diff_pressure list.
		dialog.getListView().performItemClick(null, ((ListPreference) p.findPreference(key)).findIndexOfValue(value), 0);
		idle();
	}

	@Test
	public void unitsChosenInOptionsChangeTheMeasurementScreen() {
		Preferences options = openOptions(main);
		choose(options, "diff_pressure", "kPa");
		choose(options, "temperature", "°F");
		choose(options, "flowFactor", "Cv");
		options.finish();

		// Δp measurement without a sensor: zeroing is skipped
		main.findViewById(R.id.main_btn_dp).performClick();
		Intent zeroingIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		Zeroing_ zeroing = Robolectric.buildActivity(Zeroing_.class, zeroingIntent).setup().get();
		idle();
		zeroing.findViewById(R.id.zeroing_btn_continue).performClick();
		// The zeroing screen's result code and intent are forwarded to the main screen by hand,
		// which then starts Measurement with the chosen units in effect.
		shadowOf(main).receiveResult(zeroingIntent, shadowOf(zeroing).getResultCode(), shadowOf(zeroing).getResultIntent());
		Measurement_ m = Robolectric.buildActivity(Measurement_.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("Differential pressure, kPa:", ((TextView) m.findViewById(R.id.diff_pressure_unit)).getText().toString());
		assertEquals("Temperature T1, °F:", ((TextView) m.findViewById(R.id.t1_unit)).getText().toString());
		assertEquals("CV:", ((TextView) m.findViewById(R.id.valveFlowfactorUnit)).getText().toString());
	}

	@Test
	public void loggingLevelChosenInOptionsReachesTheNativeCore() throws Exception {
		Preferences options = openOptions(main);
		choose(options, "logging", "ERROR");
		// ERROR must read back as 3 and VERBOSE as 0 from the native core's variable.
		assertEquals(3, nativeLogLevel());
		choose(options, "logging", "VERBOSE");
		assertEquals(0, nativeLogLevel());
	}

	@Test
	public void excelReportFormatsAreOfferedAndSetInConfig() {
		Preferences options = openOptions(main);
		tap(options, "ExcelReportXLSX");
		tap(options, "ExcelReportXLS");
		assertTrue(Config_.getInstance_(main).isExcelReportXLSX());
		assertFalse(Config_.getInstance_(main).isExcelReportXLS());
	}

	/**
	 * The native core's minimum log level (its static log_level), read from this process's memory:
	 * the core keeps it to itself and only writes log lines to stderr.
	 */
	static int nativeLogLevel() throws Exception {
		// Each /proc/self/maps line holds address range, permissions, file offset, device, inode
		// and path. The line whose path ends in libsensorcore.so and whose file offset is 0 gives
		// the library's load address as base.
		String lib = null;
		long base = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/self/maps"))) {
			String[] f = line.trim().split("\\s+");
			if (f.length > 5 && f[5].endsWith("/libsensorcore.so") && Long.parseLong(f[2], 16) == 0) {
				lib = f[5];
				base = Long.parseUnsignedLong(f[0].split("-")[0], 16);
				break;
			}
		}
		// Reads the library file as a little-endian 64-bit ELF image and walks its section
		// headers. The header table offset, entry size and count come from the ELF header.
		ByteBuffer elf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(lib))).order(ByteOrder.LITTLE_ENDIAN);
		long shoff = elf.getLong(0x28);
		for (int i = 0; i < elf.getShort(0x3C); i++) {
			int sh = (int) shoff + i * elf.getShort(0x3A);
			if (elf.getInt(sh + 4) != 2) { // SHT_SYMTAB
				continue;
			}
			// The symbol table's link field names its string table section; that section's file
			// offset is where the symbol names start.
			int strtab = (int) elf.getLong((int) shoff + elf.getInt(sh + 0x28) * elf.getShort(0x3A) + 0x18);
			// Steps through the 24-byte symbol entries from the table's file offset to offset plus
			// size; each entry begins with its name's offset into the string table.
			for (long sym = elf.getLong(sh + 0x18); sym < elf.getLong(sh + 0x18) + elf.getLong(sh + 0x20); sym += 24) {
				int name = strtab + elf.getInt((int) sym);
				// Ten bytes are compared with "log_level\0", so the terminating NUL must match and
				// longer names beginning with log_level are rejected.
				if (new String(elf.array(), name, 10, "US-ASCII").equals("log_level\0")) {
					try (RandomAccessFile mem = new RandomAccessFile("/proc/self/mem", "r")) {
						// The symbol's value, added to the mapping base, gives the variable's
						// address in this process. readInt reads big-endian, so reverseBytes
						// restores the library's little-endian int.
						mem.seek(base + elf.getLong((int) sym + 8));
						return Integer.reverseBytes(mem.readInt());
					}
				}
			}
		}
		throw new AssertionError("log_level not found in " + lib);
	}
}
