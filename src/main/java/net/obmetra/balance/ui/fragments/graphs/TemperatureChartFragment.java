/*
 * Plots two temperature readings and their difference as three time series, and lets the options
 * menu show or hide each one. addSeries creates the series, and addSeriesRenderer colours them and
 * records each series and its renderer at matching slots 0, 1 and 2. Every toggle rebuilds the
 * chart from those slots. Each measurement adds points at its timestamp, converted through
 * UnitManager's temperature unit. A channel whose media switch is off is forced hidden, and its
 * menu item is disabled.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.service.MeasurementData;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A {@link GraphFragment} for graphing the date/data required for a temperature chart
 */
public class TemperatureChartFragment
        extends GraphFragment {

    /**
     * The T1, T2 and DT labels become series titles in addSeries, and temperature heads the y-axis
     * title; the generated subclass fills them from string resources.
     */
    String T1;

    String DT;

    String temperature;

    String T2;

    /**
     * Series colours, applied to each renderer in addSeriesRenderer.
     */
    int chart_t1;
    int chart_t2;
    int chart_dt;

    int transparent;

    /**
     * Kept as fields so onNewData can append points to the series still held in the slots below.
     */
    private TimeSeries t1Series;
    private TimeSeries t2Series;
    private TimeSeries dtSeries;
    private XYSeriesRenderer rendererT1;
    private XYSeriesRenderer rendererT2;
    private XYSeriesRenderer rendererDt;

    /**
     * Visibility flags indexed like series and renderers: 0 is T1, 1 is T2, 2 is DT. All three
     * start shown.
     */
    boolean[] showSeries = {true, true, true};
    XYSeries[] series = new XYSeries[3];
    SimpleSeriesRenderer[] renderers = new XYSeriesRenderer[3];

    /**
     * Stored so onResume can re-sync the menu; null until onPrepareOptionsMenu has run.
     */
    private Menu menu;

    void afterViews() {
        afterViewsBase();
        // Legend display is switched on after the base setup has run.
        getRenderer().setShowLegend(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        syncMenuWithMedia();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu may not exist yet on the first resume, and syncMenuWithMedia needs it.
        if (menu != null) syncMenuWithMedia();
        // Rebuilt on every resume from the unit's current name, as the label and unit name joined
        // by a comma.
        getRenderer().setYTitle(temperature + ", " + UnitManager.inst().temperature().getName());
    }

    /**
     * Called from onPrepareOptionsMenu, and from onResume once a menu is stored.
     */
    void syncMenuWithMedia() {
        // Checking the item first makes the toggle below always end unchecked. For example, a
        // checked item toggles to unchecked, so showSeries[0] becomes false and processSeries
        // drops T1. Disabling the item then keeps the user from showing the series again, and a
        // repeat run on resume gives the same result.
        if (!MediaFunctionManager.getSwitch1()) {
            MenuItem t1MenuItem = menu.findItem(R.id.menu_t1);
            t1MenuItem.setChecked(true);
            onT1(t1MenuItem);
            t1MenuItem.setEnabled(false);
        }
        if (!MediaFunctionManager.getSwitch2()) {
            MenuItem t2MenuItem = menu.findItem(R.id.menu_t2);
            t2MenuItem.setChecked(true);
            onT2(t2MenuItem);
            t2MenuItem.setEnabled(false);
        }
        if (!MediaFunctionManager.getSwitchDT()) {
            MenuItem dtMenuItem = menu.findItem(R.id.menu_dt);
            dtMenuItem.setChecked(true);
            onDt(dtMenuItem);
            dtMenuItem.setEnabled(false);
        }
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        t1Series = new TimeSeries(T1);
        dataset.addSeries(t1Series);
        t2Series = new TimeSeries(T2);
        dataset.addSeries(t2Series);
        dtSeries = new TimeSeries(DT);
        dataset.addSeries(dtSeries);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer) {
        // Renderers are added in the same order as addSeries added the series, so the nth renderer
        // draws the nth series.
        rendererT1 = new XYSeriesRenderer();
        rendererT1.setColor(chart_t1);
        rendererT1.setPointStyle(PointStyle.POINT);
        renderer.addSeriesRenderer(rendererT1);
        rendererT2 = new XYSeriesRenderer();
        rendererT2.setColor(chart_t2);
        rendererT2.setPointStyle(PointStyle.POINT);
        renderer.addSeriesRenderer(rendererT2);
        rendererDt = new XYSeriesRenderer();
        rendererDt.setColor(chart_dt);
        rendererDt.setPointStyle(PointStyle.POINT);
        renderer.addSeriesRenderer(rendererDt);
        // These slots need addSeries to have run first; otherwise they would hold null or series
        // from an earlier build. The slot order fixes the order in which processSeries re-adds
        // them.
        series[0] = t1Series;
        series[1] = t2Series;
        series[2] = dtSeries;
        renderers[0] = rendererT1;
        renderers[1] = rendererT2;
        renderers[2] = rendererDt;
    }

    void onT1(MenuItem t1MenuItem) {
        // Flips the clicked item's own checked state, then copies the new state into the flag
        // before the chart is rebuilt.
        t1MenuItem.setChecked(!t1MenuItem.isChecked());
        showSeries[0] = t1MenuItem.isChecked();
        processSeries();
    }

    void onT2(MenuItem t2MenuItem) {
        t2MenuItem.setChecked(!t2MenuItem.isChecked());
        showSeries[1] = t2MenuItem.isChecked();
        processSeries();
    }

    void onDt(MenuItem dtMenuItem) {
        dtMenuItem.setChecked(!dtMenuItem.isChecked());
        showSeries[2] = dtMenuItem.isChecked();
        processSeries();
    }

    private void processSeries() {
        // Both lists are cleared and refilled in slot order so series and renderers stay paired by
        // position. For example, with T2 hidden, the dataset holds T1 and DT and the renderers
        // hold T1 and DT.
        getRenderer().removeAllRenderers();
        getDataset().removeAllSeries();
        for (int i = 0; i < 3; i++) {
            if (showSeries[i]) {
                getDataset().addSeries(series[i]);
                getRenderer().addSeriesRenderer(renderers[i]);
            }
        }
    }

    @Override
    protected void onNewData(MeasurementData data) {
        // Null data is logged and ignored, and no points are added.
        if (data == null) {
            Log.e(TAG, "-------------WARNING! Data is null!");
            return;
        }

        // Date.getTime gives milliseconds since the epoch; each of the three series uses it as the
        // x value.
        final double x = data.date.getTime();
        final UnitHelper unitHelper = UnitManager.inst().temperature();

        final double t1 = data.sensor.getTempExt1();
        final double t2 = data.sensor.getTempExt2();

        // Each reading is checked separately, so a missing T2 still lets T1 be plotted.
        if (!Utils.isNullValue(t1)) {
            t1Series.add(x, unitHelper.calculate(t1));
        }
        if (!Utils.isNullValue(t2)) {
            t2Series.add(x, unitHelper.calculate(t2));
        }

        // DT is plotted only when both readings exist, and it is an absolute difference. For
        // example, t1 of 20.0 and t2 of 25.0 give 5.0 before unit conversion. A difference
        // converts without the unit's offset: 5 K is 9 °F.
        if (!Utils.isNullValue(t1) && !Utils.isNullValue(t2)) {
            double deltat = Math.abs(t1 - t2);
            dtSeries.add(x, unitHelper.calculate(deltat) - unitHelper.calculate(0.0));
        }
    }

}
