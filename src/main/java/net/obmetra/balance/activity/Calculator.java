/*
 * Screen where the user picks a valve in an embedded chooser and enters a differential pressure,
 * and which shows a chart for the chosen valve at that pressure. The chooser sits in
 * fragment_container. In landscape the chart fills chart_fragment beside it; in portrait the chart
 * replaces the chooser and is added to the back stack. Valve choices arrive as bus events while
 * the screen is resumed, and each parsable pressure edit posts a DiffPressureChanged event.
 */
package net.obmetra.balance.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment_;
import net.obmetra.balance.ui.fragments.chart.ChartFragment;
import net.obmetra.balance.ui.fragments.chart.ChartFragment_;
import net.obmetra.balance.ui.view.UnitTextView;

public class Calculator extends MenuProcessingActivity {
    EditText diffPressure;
    UnitTextView diffPressureUnit;
    Button btnContinue;

    private static final String CHOOSE_VALVE = "ChooseValve";

    ChooseValveDialogFragment chooseValveFragment;
    private ChartFragment chart;
    ValveData data;

    Bus bus;

    /**
     * Pressure in mbar handed to each newly created chart; it starts at 0.1 and changes only when
     * an edit parses.
     */
    Double diffPressureValue = 0.1;

    void after() {
        // Falls back to the default valve when none is set; otherwise data is replaced by
        // ValveData.copy of it before it is given to the fragments.
        if (data == null) {
            data = ValveData.createDefaultByFirstPositionInXml();
        } else {
            data = ValveData.copy(data);
        }
        getSupportFragmentManager().popBackStack();
        // The chooser is created only once, so a later call keeps the existing instance and its
        // state.
        if (chooseValveFragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            chooseValveFragment = ChooseValveDialogFragment_.builder()
                    .data(data)
                    .noManualInput(true)
                    .build();
            // setShowsDialog(false) makes the chooser render inside fragment_container instead of
            // as a floating dialog.
            chooseValveFragment.setShowsDialog(false);
            fragmentTransaction.replace(R.id.fragment_container, chooseValveFragment, CHOOSE_VALVE);
            fragmentTransaction.commit();

        }

        if (isLandscape()) {
            createChart(data);
            getSupportFragmentManager().beginTransaction().replace(R.id.chart_fragment, chart).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The unit label is refreshed on every resume, so a unit changed elsewhere shows on
        // return.
        diffPressureUnit.setUnitText(UnitManager.inst().diff_pressure().getName());
        bus.register(this);

        // workaround for redrawing the chart
        redrawFragments(chart);
        redrawFragments(chooseValveFragment);
    }

    /**
     * Workaround - redraw given fragment by detaching and re-attaching it.
     * @param fragment fragment to redraw
     */
    public void redrawFragments(Fragment fragment) {
        // Skips fragments that are null or not added; detaching and attaching in one transaction
        // rebuilds the fragment's view.
        if (fragment!= null && fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    /**
     * Shows {@link ChartFragment} with the diagram for the chosen {@link ValveData}:
     * embedded beside the valve chooser in landscape, in place of it in portrait.
     * @param valve chosen valve
     */
    void showChartEmbedded(ValveData valve) {
        createChart(valve);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isLandscape()) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            transaction.replace(R.id.chart_fragment, chart);
        } else {
            transaction.setCustomAnimations(
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            // In portrait the chooser is hidden and the chart takes its container; addToBackStack
            // lets the back key undo this and show the chooser again.
            transaction.hide(chooseValveFragment);
            transaction.replace(R.id.fragment_container, chart);
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    void diffPressure(Editable editable) {
        try {
            // Unparsable text is logged and ignored, so the previous value stays. The value is
            // converted back from the display unit; the charts take the event's value in mbar.
            Double value = Double.valueOf(editable.toString());
            diffPressureValue = UnitManager.inst().diff_pressure().reverseCalculate(value);
            bus.post(new DiffPressureChanged(diffPressureValue));
        } catch(NumberFormatException e) {
            Log.w(Calculator.class.getSimpleName(), "Error parsing <"+editable+">");
        }
    }

    private void createChart(ValveData valveData) {
        // The chart takes the pressure value current when it is created, with no design flow.
        chart = ChartFragment_.builder()
                .valve(valveData)
                .diffPressureMbar(diffPressureValue)
                .designFlow(null)
                .build();
    }

    @Subscribe
    public void onValveChosen(ChooseValveDialogFragment.ValveChosenEvent event) {
        // The event's method is ignored here; each choice simply replaces data and shows a new
        // chart.
        data = event.data;
        showChartEmbedded(data);
    }

    /**
     * Immutable bus event posted once for each parsed pressure edit.
     */
    public static class DiffPressureChanged {
        public final Double value;
        public DiffPressureChanged(Double value) {
            super();
            this.value = value;
        }
    }

}
