/*
 * Shows one SetValueSensor's identifying fields, position, kv, differential pressure and flow, and
 * can post that sensor on the bus as a SetValueEvent. The widget and bus fields are filled from
 * outside before afterViews runs. onSetValue is called by SetValueDetailsFragment_ when its
 * set-value menu item is chosen.
 */
package net.obmetra.balance.ui.fragments;

import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.xml.SetValueSensor;

public class SetValueDetailsFragment
    extends SherlockFragment
{
    Bus bus;
    SetValueSensor value;
    TextView flow;
    UnitTextView flow_unit;
    TextView pos;
    TextView diff_pressure;
    UnitTextView diff_pressure_unit;
    TextView kv;
    TextView project;
    TextView object;
    TextView name;
    TextView model;
    TextView size;

    void afterViews()
    {
        // With no sensor the widgets keep whatever text the layout gives them.
        if (value != null)
            displayValue();
    }

    public void displayValue()
    {
        project.setText(value.getId());
        object.setText(value.getSystem());
        name.setText(value.getName());
        model.setText(value.getModel());
        size.setText(value.getSize());
        // Position and kv are unboxed from their number objects and formatted through
        // Utils.formatDouble2.
        pos.setText(Utils.formatDouble2(value.getPosition().doubleValue()));
        kv.setText(Utils.formatDouble2(value.getKv().doubleValue()));
        // The helper is built from the sensor's stored unit, so each number is formatted in the
        // unit it was saved with and the unit label beside it shows that same unit. A new helper
        // is then built for flow.
        UnitHelper h = new UnitHelper("diff_pressure", value.getDiffpressure().getUnit());

        diff_pressure.setText(h.formatValue(value.getDiffpressure().getValue().doubleValue()));
        diff_pressure_unit.setUnitText(value.getDiffpressure().getUnit());
        h = new UnitHelper("flow", value.getFlow().getUnit());
        flow.setText(h.formatValue(value.getFlow().getValue().doubleValue()));
        flow_unit.setUnitText(value.getFlow().getUnit());
    }

    void onSetValue()
    {
        // Posts only when a sensor is loaded, so the menu action does nothing on an empty screen.
        if (value != null)
            bus.post(new SetValueEvent(value));
    }

    public static class SetValueEvent
    {
        public final SetValueSensor value;

        public SetValueEvent(SetValueSensor v)
        {
            value = v;
        }
    }

}
