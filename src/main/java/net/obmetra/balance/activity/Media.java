/*
 * Lets the user pick a manufacturer, medium and concentration and choose where the temperature and
 * ΔT come from, storing every choice in MediaFunctionManager's static state. The three spinners
 * cascade: a manufacturer choice reloads the media list, and a medium choice reloads the
 * concentrations. updateControls rebuilds the radios, toggles and enabled states from
 * MediaFunctionManager after every change. While the screen is resumed, a broadcast receiver takes
 * sensor readings and refreshes the probe values. onPause converts the typed constants back from
 * the display unit and stores them.
 */
package net.obmetra.balance.activity;

import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obmetra.balance.Config;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.ui.view.SelectableSpinner;

public class Media extends BaseSensorFragmentActivity {

	Media() {
		init(true);
	}

	Config cfg;

	SelectableSpinner manufacturers;
	SelectableSpinner media;
	SelectableSpinner concentration;

	TextView textManual;
	TextView textDTmanual;
	TextView textT1;
	TextView textT2;
	TextView textDTauto;

	ToggleButton toggleT1;
	ToggleButton toggleT2;
	ToggleButton toggleDTauto;

	RadioButton radioManual;
	RadioButton radioT1;
	RadioButton radioT2;
	RadioButton radioDTmanual;
	RadioButton radioDTauto;

	/**
	 * Display strings. MEDIA_TYPES_TRANSLATIONS maps internal media names to them, and setMedia
	 * compares against water.
	 */
	String general;
	String water;
	String propylen;
	String ethyl;
	String ethylen;

	/**
	 * Each pair holds the internal names MediaFunctionManager uses and their display strings at
	 * matching indexes, so a spinner position indexes both lists.
	 */
	List<String> defManufacturerList;
	List<String> manufacturerList;
	ArrayAdapter<String> manufacturerAdapter;

	List<String> defMediaList;
	List<String> mediaList;
	ArrayAdapter<String> mediaAdapter;

	List<Double> concentrationList;
	ArrayAdapter<Double> concentrationAdapter;

	public static final String GENERAL_MANUFACTURER_TRANSLATION = "General";

	/**
	 * Rebuilt in every afterViews; an internal name missing from it translates to null.
	 */
	public static Map<String, String> MEDIA_TYPES_TRANSLATIONS;

	void afterViews() {
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		// defManufacturerList keeps the names MediaFunctionManager uses. manufacturerList is the
		// display copy, shown with the localized "General"; both have it at the front, so their
		// indexes match.
		manufacturerList = new ArrayList<String>();
		defManufacturerList = new ArrayList<String>();
		MediaFunctionManager.getManufacturersList(defManufacturerList);
		for (String m : defManufacturerList) {
			manufacturerList.add(m);
		}

		// If "General" is absent, both lists keep the manager's order unchanged.
		int index = manufacturerList.indexOf(GENERAL_MANUFACTURER_TRANSLATION);
		if (index != -1) {
			manufacturerList.remove(GENERAL_MANUFACTURER_TRANSLATION);
			manufacturerList.add(0, general);
			defManufacturerList.remove(GENERAL_MANUFACTURER_TRANSLATION);
			defManufacturerList.add(0, GENERAL_MANUFACTURER_TRANSLATION);
		}

		MEDIA_TYPES_TRANSLATIONS = new HashMap<String, String>();
		MEDIA_TYPES_TRANSLATIONS.put("Water", water);
		MEDIA_TYPES_TRANSLATIONS.put("Propyleneglycol", propylen);
		MEDIA_TYPES_TRANSLATIONS.put("Ethyleneglycol", ethylen);
		MEDIA_TYPES_TRANSLATIONS.put("Ethylalcohol", ethyl);

		manufacturerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, manufacturerList);

		manufacturerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		manufacturers.setAdapter(manufacturerAdapter);

		mediaList = new ArrayList<String>();
		defMediaList = new ArrayList<String>();
		mediaAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mediaList);
		mediaAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		media.setAdapter(mediaAdapter);

		concentrationList = new ArrayList<Double>();

		concentrationAdapter = new ArrayAdapter<Double>(this,
				android.R.layout.simple_spinner_item, concentrationList);
		concentrationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		concentration.setAdapter(concentrationAdapter);

		// Only the manufacturer and medium spinners follow this setting; concentration stays
		// enabled.
		if (!cfg.isMediaSpinnersEnabled()) {
			manufacturers.setEnabled(false);
			media.setEnabled(false);
		}

		// If the stored manufacturer is not in the list, indexOf yields -1, a position
		// setManufacturer returns on at once.
		manufacturers.setSelection(defManufacturerList
				.indexOf(MediaFunctionManager.getManufacturer()));
	}
	
	void setManufacturer(boolean selected, int position) {
		if (position == -1)
			return;
		// Reads the internal name, since the display list may hold the localized "General".
		String name = defManufacturerList.get(position);
		MediaFunctionManager.setManufacturer(name);

		// The manager fills defMediaList in place; mediaAdapter is bound to mediaList, so
		// mediaList is rebuilt and the adapter notified.
		MediaFunctionManager.getMediaList(name, defMediaList);
		Collections.reverse(defMediaList);

		mediaList.clear();
		for (String m : defMediaList) {
			mediaList.add(MEDIA_TYPES_TRANSLATIONS.get(m));
		}

		mediaAdapter.notifyDataSetChanged();

		// Keeps the current medium if this manufacturer offers it, otherwise falls back to the
		// first entry.
		if (defMediaList.contains(MediaFunctionManager.getMedia())) {
			media.setSelection(defMediaList.indexOf(MediaFunctionManager
					.getMedia()));
		} else {
			media.setSelection(0);
		}
	}

	void setMedia(boolean selected, int position) {
		if (position == -1)
			return;
		String name = defMediaList.get(position);
		MediaFunctionManager.setMedia(name);
		// Fills concentrationList in place, the list concentrationAdapter is bound to, hence the
		// notify.
		MediaFunctionManager.getConcentrationsList(
				MediaFunctionManager.getManufacturer(), name, concentrationList);
		concentrationAdapter.notifyDataSetChanged();

		// Matching uses Double.equals, so the stored concentration must equal a list value exactly
		// to be reselected.
		if (concentrationList.contains(MediaFunctionManager
				.getConcentration())) {
			concentration.setSelection(concentrationList
					.indexOf(MediaFunctionManager.getConcentration()));
		} else if (!concentrationList.isEmpty()) {
			concentration.setSelection(0);
		}

		// Compares the display string, so only a medium that translates to the water text disables
		// the concentration spinner.
		if (water.equals(MEDIA_TYPES_TRANSLATIONS.get(name))) {
			concentration.setEnabled(false);
		}
	}

	void setConcentration(boolean selected, int position) {
		if (position == -1)
			return;
		concentration.setEnabled(true);
		// A null entry is skipped, leaving the stored concentration unchanged.
		Double c = concentrationList.get(position);
		if (c != null) {
			MediaFunctionManager.setConcentration(c);
		}

	}

	/**
	 * Latest sensor reading; null until the first broadcast arrives, and updateTemperatures does
	 * nothing until then.
	 */
	SensorData data = null;

	SensorDataReciever dataReceiver = new SensorDataReciever() {

		@Override
		protected void onSensorData(MeasurementData md) {
			data = md.sensor;
			updateTemperatures();
		}
	};

	@Override
	protected void onServiceConnected() {
		// Asks the service for temperatures of the current sensor; onPause cancels the request.
		getService().requestTemperature(sensorManager.getCurrent());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while resumed, so readings update the views only then.
		getLocalBroadcastManager().registerReceiver(dataReceiver,
				dataReceiver.createFilter());

		updateControls();

		UnitHelper uh = UnitManager.inst().temperature();
		// The stored constant is in the base unit and is converted to the display unit.
		Double val = uh.calculate(MediaFunctionManager.getTemperatureConst());
		textManual.setText(uh.formatValue(val));

		// ΔT is a difference: subtracting calculate(0) removes any constant offset of the
		// conversion. For a conversion 1.8·x+32, a ΔT of 10 shows as 50−32 = 18.
		val = uh.calculate(MediaFunctionManager.getDTConst()) - uh.calculate(0.0);
		textDTmanual.setText(uh.formatValue(val));
	}

	@Override
	public void onPause() {
		super.onPause();

		// The service may not be connected yet, in which case there is no request to cancel.
		if (getService() != null) {
			getService().cancelTemperature(sensorManager.getCurrent());
		}
		getLocalBroadcastManager().unregisterReceiver(dataReceiver);

		UnitHelper uh = UnitManager.inst().temperature();
		// Text that does not parse is read as 0. ΔT, a difference, is stored without the offset.
		MediaFunctionManager.setTemperatureConst(uh.reverseCalculate(val(textManual)));
		MediaFunctionManager.setDTConst(uh.reverseCalculate(val(textDTmanual)) - uh.reverseCalculate(0.0));

		// Called only after both constants are stored.
		MediaFunctionManager.resetMediaFunction();
	}

	/**
	 * A decimal comma, as in "1,5", reads as a point. Empty or other text that does not parse
	 * gives 0 instead of throwing.
	 */
	static double val(TextView text) {
		try {
			return Double.valueOf(text.getText().toString().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Starts from defaults (both text fields disabled, probe toggles enabled, ΔT toggle disabled),
	 * then each matching source adjusts them. A probe chosen as the temperature source is forced
	 * on and its toggle locked; measured ΔT forces both probes on and locks both toggles. Example:
	 * source T1, ΔT Const, switch 2 off, so switch 1 becomes true, toggleT1 is locked and switchDT
	 * ends false.
	 */
	void updateControls() {
		textManual.setEnabled(false);
		textDTmanual.setEnabled(false);

		toggleT1.setEnabled(true);
		toggleT2.setEnabled(true);
		toggleDTauto.setEnabled(false);

		// The source strings "Const", "T1" and "T2" are compared exactly; a value matching none
		// checks no radio here.
		if (MediaFunctionManager.getTemperatureSource().equals("Const")) {
			radioManual.setChecked(true);
			textManual.setEnabled(true);
		}

		if (MediaFunctionManager.getTemperatureSource().equals("T1")) {
			toggleT1.setEnabled(false);
			radioT1.setChecked(true);
			MediaFunctionManager.setSwitch1(true);
		}

		if (MediaFunctionManager.getTemperatureSource().equals("T2")) {
			toggleT2.setEnabled(false);
			radioT2.setChecked(true);
			MediaFunctionManager.setSwitch2(true);
		}

		if (MediaFunctionManager.getDTSource().equals("Const")) {
			radioDTmanual.setChecked(true);
			textDTmanual.setEnabled(true);
		}

		if (MediaFunctionManager.getDTSource().equals("Meas")) {
			radioDTauto.setChecked(true);
			toggleT1.setEnabled(false);
			toggleT2.setEnabled(false);
			MediaFunctionManager.setSwitch2(true);
			MediaFunctionManager.setSwitch1(true);
			MediaFunctionManager.setSwitchDT(true);
		}

		toggleT1.setChecked(MediaFunctionManager.getSwitch1());
		toggleT2.setChecked(MediaFunctionManager.getSwitch2());
		// switchDT is recomputed as switch1 AND switch2, overriding the earlier setSwitchDT(true);
		// measured ΔT survives only because both switches were forced on above.
		MediaFunctionManager.setSwitchDT(MediaFunctionManager.getSwitch2()
				&& MediaFunctionManager.getSwitch1());
		toggleDTauto.setChecked(MediaFunctionManager.getSwitchDT());

        updateTemperatures();
	}

    void updateTemperatures() {
        if(data == null) return;
        UnitHelper uh = UnitManager.inst().temperature();

        // A probe value shows only when its switch is on and Measurer reports the probe connected;
        // otherwise the placeholder string is shown.
        if (MediaFunctionManager.getSwitch1() && Measurer.isTemperatureProbeConnected(data.getTempExt1())) {
            textT1.setText(uh.calculateString(data.getTempExt1()));
        } else {
            textT1.setText(R.string.__);
        }
        if (MediaFunctionManager.getSwitch2() && Measurer.isTemperatureProbeConnected(data.getTempExt2())) {
            textT2.setText(uh.calculateString(data.getTempExt2()));
        } else {
            textT2.setText(R.string.__);
        }

        if (MediaFunctionManager.getSwitchDT() ) {
            // The difference is taken in the base unit, then the offset is removed as in onResume:
            // T1 25 and T2 20 give 5, and with a conversion 1.8·x+32 that shows as 41−32 = 9. The
            // probe-connected check is not applied here.
            Double val = uh.calculate(data.getTempExt1() - data.getTempExt2()) - uh.calculate(0.0);
            textDTauto.setText(uh.formatValue(val));
        }
        else {
            textDTauto.setText("");
        }
    }

	/**
	 * Each radio handler stores the new source, then lets updateControls apply its forced switches
	 * and locks.
	 */
	void onTempManual() {
		MediaFunctionManager.setTemperatureSource("Const");
		updateControls();
	}

	void onRadioT1() {
		MediaFunctionManager.setTemperatureSource("T1");
		updateControls();
	}

	void onRadioT2() {
		MediaFunctionManager.setTemperatureSource("T2");
		updateControls();
	}

	void onRadioDTmanual() {
		MediaFunctionManager.setDTSource("Const");
		updateControls();
	}

	void onRadioDTauto() {
		MediaFunctionManager.setDTSource("Meas");
		updateControls();
	}

	void onToggleT1() {
		// The stored switch may be forced back on by updateControls when the current source needs
		// that probe.
		MediaFunctionManager.setSwitch1(toggleT1.isChecked());
		updateControls();
	}

	void onToggleT2() {
		MediaFunctionManager.setSwitch2(toggleT2.isChecked());
		updateControls();
	}

}
