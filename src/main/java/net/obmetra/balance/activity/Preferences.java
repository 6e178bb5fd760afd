/*
 * Shows the preference screen and drops entries for features that Config reports as absent. The
 * two report-format checkboxes write straight to Config through their own change listeners. A
 * SharedPreferences listener, active only between onResume and onPause, passes logging changes to
 * NativeLogging and any unit change to syncUnitsWithPrefs.
 */
package net.obmetra.balance.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.BuildConfig;
import net.obmetra.balance.Config;
import net.obmetra.balance.Config_;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.NativeLogging;

/**
 * The settings screen (R.layout.preferences, the default SharedPreferences that BalancePrefs_
 * reads). Unit choices are pushed into UnitManager at once, the logging level into the native
 * core, and the report formats into Config.
 */
public class Preferences extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These must match the checkbox keys in the preference XML, or findPreference in onCreate
	 * returns null.
	 */
	static final String KEY_EXCEL_XLS = "ExcelReportXLS";
	static final String KEY_EXCEL_XLSX = "ExcelReportXLSX";

	BalancePrefs_ prefs;
	Config cfg;

	/**
	 * Switches every UnitManager helper to the unit stored in the preferences. UnitManager must
	 * already hold the helpers (Config_ adds them). The flow factor is stored under "flowFactor"
	 * but kept in UnitManager under "flowfactor".
	 */
	public static void syncUnitsWithPrefs(BalancePrefs_ prefs) {
		// All seven units are re-applied whichever key changed, so one call brings UnitManager in
		// line with every stored unit.
		UnitManager units = UnitManager.inst();
		units.diff_pressure().switchUnit(prefs.diff_pressure().get());
		units.stat_pressure().switchUnit(prefs.stat_pressure().get());
		units.flow().switchUnit(prefs.flow().get());
		units.temperature().switchUnit(prefs.temperature().get());
		units.flowFactor().switchUnit(prefs.flowFactor().get());
		units.power().switchUnit(prefs.power().get());
		units.energy().switchUnit(prefs.energy().get());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new BalancePrefs_(this);
		cfg = Config_.getInstance_(this);
		// The XML has to be loaded before the findPreference and remove calls below, which would
		// otherwise find nothing.
		addPreferencesFromResource(R.layout.preferences);

		// Entries are removed from the screen rather than disabled; any values they stored remain
		// in SharedPreferences.
		if (!cfg.isShowPicturePreferenceVisible()) {
			remove("general", "show_picture");
		}
		if (!cfg.hasStatPressure()) {
			remove("units", "stat_pressure");
		}
		if (!cfg.hasPowerEnergy()) {
			remove("units", "power");
			remove("units", "energy");
		}
		if (!cfg.hasSetFlowCoefficient()) {
			remove("units", "flowFactor");
		}

		// The report formats live in Config (from R.bool at start), not in the stored prefs.
		CheckBoxPreference xls = (CheckBoxPreference) findPreference(KEY_EXCEL_XLS);
		// Shows Config's current value in place of whatever the checkbox itself stored.
		xls.setChecked(cfg.isExcelReportXLS());
		xls.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				cfg.SetExcelReportXLS((Boolean) newValue);
				// Returning true lets the checkbox accept the new value as well as Config.
				return true;
			}
		});
		CheckBoxPreference xlsx = (CheckBoxPreference) findPreference(KEY_EXCEL_XLSX);
		xlsx.setChecked(cfg.isExcelReportXLSX());
		xlsx.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				cfg.SetExcelReportXLSX((Boolean) newValue);
				return true;
			}
		});

		findPreference("about").setSummary(
				getString(R.string.preference_about_version_summary, BuildConfig.VERSION_NAME));
	}

	@SuppressWarnings("deprecation")
	private void remove(String group, String key) {
		// A key that is absent or already removed gives null and is skipped; the group key must
		// name a PreferenceGroup, or the cast fails.
		Preference p = findPreference(key);
		if (p != null) {
			((PreferenceGroup) findPreference(group)).removePreference(p);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Changes are handled only while the screen is in the foreground; onPause removes the same
		// listener, so these two calls stay paired.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("logging".equals(key)) {
			// The stored string must be the exact name of a LogLvl constant; valueOf throws
			// IllegalArgumentException for any other value.
			NativeLogging.setLogLvl(NativeLogging.LogLvl.valueOf(prefs.logging().get()));
		} else if ("diff_pressure".equals(key) || "stat_pressure".equals(key) || "flow".equals(key)
				|| "temperature".equals(key) || "flowFactor".equals(key) || "power".equals(key)
				|| "energy".equals(key)) {
			syncUnitsWithPrefs(prefs);
		}
	}
}
