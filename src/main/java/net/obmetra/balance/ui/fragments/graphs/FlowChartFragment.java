/*
 * Plots computed flow over time as one time series. For each sample, onNewData computes a flow
 * from the sample's valve and sensor with Measurer, converts it with the current flow unit helper,
 * and appends it at the sample's timestamp. onResume sets the Y title to the flow label and the
 * unit name. afterViews runs the base setup and then hides the single-series legend.
 */
package net.obmetra.balance.ui.fragments.graphs;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.service.MeasurementData;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FlowChartFragment extends GraphFragment {
    String flow;

    private TimeSeries dataSeries;

    void afterViews() {
        afterViewsBase();

        getRenderer().setShowLegend(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The renderer can be null when the fragment resumes before its views are set up. In that
        // case the title update is skipped until a later resume.
        if (getRenderer() != null)
            getRenderer().setYTitle(flow + ", " +
                UnitManager.inst().flow().getName());
    }

    @Override protected void addSeries(XYMultipleSeriesDataset dataset) {
        // Keeping the series in a field lets onNewData append to the series the dataset already
        // holds.
        dataSeries = new TimeSeries(flow);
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
        // TODO Вынести логику расчета графика в фоновый поток
        double flow = Measurer.getFlow(data.valve, data.sensor);
        // The X value is epoch milliseconds. The unit helper is looked up on each sample, so only
        // new points follow a changed flow unit.
        dataSeries.add(data.date.getTime(),
            UnitManager.inst().flow().calculate(flow));
    }
}
