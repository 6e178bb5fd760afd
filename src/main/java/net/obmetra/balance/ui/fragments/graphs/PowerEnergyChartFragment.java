/*
 * Plots one time series of power readings, either in the power unit or, in ENERGY mode, in the
 * energy unit. ENERGY mode also fills the area below the line and draws a running total in the
 * chart's top-right corner. onNewData turns each reading into a point using the unit helper that
 * matches mode. afterViews wraps the base setup and hides the legend.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.service.MeasurementData;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class PowerEnergyChartFragment extends GraphFragment {

    public enum Mode {
        POWER,
        ENERGY
    }

    public static final String MODE = "mode";
    private TimeSeries dataSeries;
    private XYSeriesRenderer seriesRenderer;
    /**
     * Running total, recomputed from all points on each reading in ENERGY mode.
     */
    double energyValue = 0.0;

    Mode mode = Mode.POWER;

    String energy;

    String power;

    void afterViews() {
        // Must come first, because the base setup creates seriesRenderer through
        // addSeriesRenderer.
        afterViewsBase();
        getRenderer().setShowLegend(false);

        if (mode == Mode.ENERGY) {
            seriesRenderer.setFillBelowLine(true);
            seriesRenderer.setFillBelowLineColor(getActivity().getResources().getColor(R.color.chart_energy));
        }
    }

    @Override
    protected void drawCallback(Canvas canvas, int left, int top, int width, int height, Paint paint) {
        // POWER mode draws nothing. Otherwise the total is drawn right-aligned to the plot's right
        // edge, in a box padded 6 pixels on the left and reaching 9 pixels below the text height.
        if (mode == Mode.POWER)
            return;

        Rect bounds = new Rect();
        String text = "\u2211" + UnitManager.inst().energy().calculateString(energyValue);

        paint.getTextBounds(text, 0, text.length(), bounds);

        int right = left + width;
        left = right - bounds.width();
        int textBottom = top + bounds.height();

        // A white fill followed by a light gray stroke of the same rectangle gives a bordered box.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left - 6, top, right, textBottom + 9, paint);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left - 6, top, right, textBottom + 9, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, left - 3, textBottom + 3, paint);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Y title is the mode's label plus the current unit name, refreshed on each resume.
        UnitHelper unitHelper = getUnit();
        if (mode == Mode.POWER) {
            getRenderer().setYTitle(power + ", " + unitHelper.getName());
        } else {
            getRenderer().setYTitle(energy + ", " + unitHelper.getName());
        }
    }

    private UnitHelper getUnit() {
        return mode == Mode.POWER ?
                UnitManager.inst().power() : UnitManager.inst().energy();
    }

    @Override
    protected void addSeries(XYMultipleSeriesDataset dataset) {
        dataSeries = new TimeSeries(power);
        dataset.addSeries(dataSeries);
    }

    @Override
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer) {
        seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(getActivity().getResources().getColor(R.color.chart_line));
        seriesRenderer.setPointStyle(PointStyle.POINT);
        seriesRenderer.setFillPoints(true);
        renderer.addSeriesRenderer(seriesRenderer);
    }

    private void computeEnergy() {
        // Average spacing per point in seconds, since X holds millisecond times; 3 points spanning
        // 2000 ms give about 0.667 s. Each value is converted back with reverseCalculate,
        // multiplied by that spacing and divided by 3600, then added to the total.
        double timeDelta = (dataSeries.getMaxX() - dataSeries.getMinX()) / dataSeries.getItemCount() / 1000.0;
        energyValue = 0.0;
        for (int i = 0; i < dataSeries.getItemCount(); i++) {
            double value = dataSeries.getY(i);
            double unitValue = getUnit().reverseCalculate(value);
            energyValue += timeDelta * unitValue / 3600.0;
        }
    }

    @Override
    protected void onNewData(MeasurementData measurementData) {
        double time = measurementData.date.getTime();
        double value = Measurer.getPower(measurementData.sensor, measurementData.valve.getKv());
        // Readings for which Utils.isNullValue is true are skipped entirely.
        if (!Utils.isNullValue(value)) {
            dataSeries.add(time, getUnit().calculate(value));
            if (mode == Mode.ENERGY) {
                computeEnergy();
            }
        }
    }

}
