/*
 * Loads a measurements file named by filename through DataSerializer and shows the measured
 * quantities in the units currently chosen in UnitManager, plus a valve description. afterViews
 * enables the options menu and loads the file when a name is set. onResume refreshes the unit
 * labels so they match the converted numbers that displayData writes.
 */
package net.obmetra.balance.ui.fragments;

import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.ui.view.ValveDescription;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.Measurements;

public class ValveDataDetailsFragment
    extends SherlockFragment
{
    String filename;
    FileManager fm;
    DataSerializer ds;
    UnitTextView flow_unit;
    UnitTextView power_unit;
    UnitTextView diff_pressure_unit;
    UnitTextView stat_pressure_unit;
    UnitTextView t1_unit;
    UnitTextView t2_unit;
    UnitTextView temperature_unit;
    TextView measurement_flow;
    TextView measurement_power;
    TextView measurement_diff_pressure;
    TextView measurement_stat_pressure;
    TextView measurement_t1;
    TextView measurement_t2;
    TextView measurement_t0;
    ValveDescription valve_desc;

    void afterViews()
    {
        setHasOptionsMenu(true);
        if (filename != null)
            onFileChosen();
    }

    /**
     * Converts a stored measurement to the helper's current unit. It remembers the helper's unit
     * name, switches to the stored unit to reverseCalculate the raw value, then switches back and
     * formats with calculateString. For example, a value saved in unit B while the helper shows
     * unit A is first undone from B and then shown in A. The switch back also leaves the helper on
     * its original unit. A missing measurement shows the R.string.__ placeholder.
     */
    private String getString(UnitHelper h, Measurements.Unit u)
    {
        if (u == null)
            return getString(R.string.__);
        String unitName = h.getName();
        double value = h.switchUnit(u.unit).reverseCalculate(u.value);
        return h.switchUnit(unitName).calculateString(value);
    }

    public void displayData(Measurements m)
    {
        UnitManager uM = UnitManager.inst();
        measurement_flow.setText(getString(uM.flow(), m.measurement.flow));
        measurement_power.setText(getString(uM.power(), m.measurement.power));
        measurement_diff_pressure.setText(getString(uM.diff_pressure(), m.measurement.diffpressure));
        measurement_stat_pressure.setText(getString(uM.stat_pressure(), m.measurement.statpressure));
        measurement_t1.setText(getString(uM.temperature(), m.measurement.T1));
        measurement_t2.setText(getString(uM.temperature(), m.measurement.T2));
        measurement_t0.setText(getString(uM.temperature(), m.measurement.temperature));
        ValveData valve = ValveData.create();
        if (m.measurement.kv != null)
        {
            // A kv recorded with the US flow factor is converted to the base factor and written
            // back into m, so the valve gets kv in one factor whichever one the file used.
            if (m.measurement.flowFactor != null && m.measurement.flowFactor.equals(UnitManager.FACTOR_US))
                m.measurement.kv = UnitManager.convertToBaseFactor(m.measurement.kv);
            valve.setKv(m.measurement.kv);
        }
        // Position is optional and is passed to the valve only when present.
        if (m.measurement.position != null)
            valve.setPosition(m.measurement.position);
        valve.setManufacturer(m.sensor.manufacturer);
        valve.setModel(m.sensor.model);
        valve.setSize(m.sensor.size);
        valve_desc.showData(valve);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshed on every resume so the labels follow whatever units UnitManager holds at that
        // moment.
        displayUnits();
    }

    public void displayUnits()
    {
        UnitManager uM = UnitManager.inst();
        flow_unit.setUnitText(uM.flow().getName());
        power_unit.setUnitText(uM.power().getName());
        diff_pressure_unit.setUnitText(uM.diff_pressure().getName());
        stat_pressure_unit.setUnitText(uM.stat_pressure().getName());
        t1_unit.setUnitText(uM.temperature().getName());
        t2_unit.setUnitText(uM.temperature().getName());
        temperature_unit.setUnitText(uM.temperature().getName());
    }

    public void onFileChosen()
    {
        // The file name is resolved to an absolute path by FileManager. A null result shows the
        // wrong_data toast and leaves the widgets unchanged.
        Measurements m = ds.readMeasurementObject(fm.getAbsolutePath(filename));
        if (m == null)
            Toast.makeText(getActivity(), R.string.wrong_data, Toast.LENGTH_SHORT).show();
        else
        {
            displayData(m);
        }
    }
}
