/*
 * Plots measured differential pressure over time as one time series. For each sample, onNewData
 * gets a pressure from Measurer, passes it through the current differential-pressure unit helper,
 * and appends it at the sample's timestamp. onResume rebuilds the Y title with the current unit
 * name. afterViews runs the base setup and then hides the legend, because the chart holds only
 * this one series.
 */
package net.obmetra.balance.ui.fragments.graphs;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.service.MeasurementData;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DiffPressureChartFragment extends GraphFragment {
    String diff_pressure;
    private TimeSeries dataSeries;

    void afterViews() {
        afterViewsBase();

        getRenderer().setShowLegend(false);
    }

    @Override public void onResume() {
        super.onResume();

        // The title has the form "<diff_pressure text>, <unit name>". It is rebuilt on every
        // resume, so a unit change made elsewhere shows up when the fragment returns.
        getRenderer().setYTitle(diff_pressure + ", " +
                UnitManager.inst().diff_pressure().getName());
    }

    @Override protected void addSeries(XYMultipleSeriesDataset dataset) {
        // The series is kept in a field so that onNewData can append to the same series the
        // dataset draws.
        dataSeries = new TimeSeries(diff_pressure);
        dataset.addSeries(dataSeries);
    }

    @Override protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer) {
        final XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(getActivity().getResources().getColor(R.color.chart_line));
        r.setPointStyle(PointStyle.POINT);
        r.setFillPoints(true);
        renderer.addSeriesRenderer(r);
    }

    @Override protected void onNewData(MeasurementData data) {
        // The helper is fetched on every sample, so new points use the unit chosen at that moment.
        // Points already in the series keep the unit they were converted with.
        UnitHelper pressHelper = UnitManager.inst().diff_pressure();
        double meas_pressDiff_bar = Measurer.getDiffPressure(data.sensor);

        // The X value is the timestamp in epoch milliseconds, the time axis that the chart's
        // time-based renderer expects.
        dataSeries.add(data.date.getTime(), pressHelper.calculate(meas_pressDiff_bar));
    }
}
