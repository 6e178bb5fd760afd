/*
 * Plots a valve's dynamic curve: flow against kv on the left axis (scale 0), and the dpmin level
 * and the current differential pressure as horizontal lines on the right axis (scale 1).
 * initDataSeries fills the flow/kv curve, finds the pre-set kv for the required flow with a
 * spline, and builds a linear flow-to-dpmin function in the displayed pressure unit. The scale
 * methods then size both axes from dyn's arrays, diffPressureMbar and that function.
 * onDiffPressureChanged moves the dp line, and onSave stores the pre-set kv with its dpmin through
 * SaveHelper.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.primitives.Doubles;

import net.obmetra.balance.SaveHelper;
import net.obmetra.balance.SensorManager;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment_;
import net.obmetra.balance.xml.DynamicRepo;
import net.obmetra.balance.xml.SetValueSensor;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;

public class DynamicChartFragment extends ChartFragmentBase implements SaveAsDialogFragment.ISaveDialogListener {

    public static final String TAG = DynamicChartFragment.class.getSimpleName();

    /**
     * Each point is (kv, flow) taken from the same index of dyn.kv and dyn.flow.
     */
    XYSeries flowKvSeries = new XYSeries("flowKv");
    /**
     * Holds at most one point, (kv, requiedFlow). It stays empty when requiedFlow is null or
     * outside the flow range, and every later use checks or catches that case.
     */
    XYSeries singleKvSeries = new XYSeries("kv");

    /**
     * The second constructor argument puts these series on scale 1, the right axis.
     */
    XYSeries dpminSeries = new XYSeries("dpmin", 1);
    XYSeries dpSeries = new XYSeries("dp", 1);
    /**
     * A horizontal line at the dpmin for the required flow, spanning the kv range; it is drawn in
     * the transparent colour.
     */
    XYSeries dpminSeriesTransp = new XYSeries("", 1);


    /**
     * Colour values read from resources in the subclass's init_ before any renderer is built.
     */
    int chartDesignFlow, chartLine, chartFlow, chartPos, transparent;
    String dpmin, diff_pressure;

    DynamicRepo.Dynamic dyn;
    /**
     * Null means no required flow was given, so no pre-set point is plotted and onSave stores a
     * flow of 0.
     */
    Double requiedFlow;

    SaveHelper saver;
    SensorManager sensorManager;

    /**
     * Maps flow to dpmin in the displayed pressure unit. It is built in initDataSeries and read by
     * setRightScaleMinMax and onSave.
     */
    UnivariateFunction flowDpminFunction;

    static String computeLabel(double value) {
        return Utils.formatDouble2(value);
    }

    /**
     * achartengine pairs renderers with series by index, so this order must match the addSeries
     * order in createDataset.
     */
    @Override
    protected void addSeriesRenderers() {
        // flowKv
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(chartLine);
        r.setPointStyle(PointStyle.SQUARE);
        r.setFillPoints(true);
        renderer.addSeriesRenderer(r);


        // Pre-set point; it is the only series that prints its value as a label.
        r = new XYSeriesRenderer();
        r.setColor(chartPos);
        r.setPointStyle(PointStyle.SQUARE);
        r.setDisplayChartValues(true);
        r.setFillPoints(true);
        r.setChartValuesSpacing(10);
        r.setChartValuesTextSize(16);
        renderer.addSeriesRenderer(r);

        // dpmin
        r = new XYSeriesRenderer();
        // dpmin series, drawn with a zero-width line.
        r.setColor(chartFlow);
        r.setPointStyle(PointStyle.POINT);
        r.setDisplayChartValues(false);

        r.setFillPoints(false);
        r.setLineWidth(0);
        r.setChartValuesSpacing(10);
        r.setChartValuesTextSize(16);
        renderer.addSeriesRenderer(r);

        // Current differential pressure line.
        r = new XYSeriesRenderer();
        r.setLineWidth(1);
        r.setColor(chartDesignFlow);
        r.setPointStyle(PointStyle.POINT);
        r.setDisplayChartValues(false);
        r.setFillPoints(true);
        r.setChartValuesSpacing(10);
        r.setChartValuesTextSize(16);
        renderer.addSeriesRenderer(r);

        // Renderer for dpminSeriesTransp, the last series added in createDataset.
        r = new XYSeriesRenderer();
        r.setLineWidth(0);
        r.setColor(transparent);
        r.setPointStyle(PointStyle.POINT);
        r.setDisplayChartValues(false);
        r.setFillPoints(false);
        r.setDisplayChartValues(false);
        renderer.addSeriesRenderer(r);

    }

    @Override
    protected void computeLeftLabelBounds() {
        Paint pFont = new Paint();
        pFont.setTextSize(renderer.getLabelsTextSize());
        Rect result = new Rect();
        // The widest flow label is sampled, and the extra "0" adds one character of margin. The
        // left bounds only grow, so the widest width seen so far is kept.
        String sample = UnitManager.inst().flow().calculateString(Doubles.max(dyn.flow)) + "0";
        pFont.getTextBounds(sample, 0, sample.length(), result);
        if (leftLabelBounds.width() < result.width()) {
            leftLabelBounds = result;
        }
    }

    @Override
    protected void computeRightLabelBounds() {
        Paint pFont = new Paint();
        pFont.setTextSize(renderer.getLabelsTextSize());
        Rect result = new Rect();
        // Unlike the left side, the right bounds are replaced on every call.
        String sample = computeLabel(Doubles.max(dyn.dpmin)) + "0";
        pFont.getTextBounds(sample, 0, sample.length(), result);

        rightLabelBounds = result;
    }

    @Override
    protected void setBottomScalesMinMax() {
        double min = flowKvSeries.getMinX();
        double max = flowKvSeries.getMaxX();
        // Both scales get the same kv range, so the curves on the left and right axes share one x
        // axis.
        for (int i = 0; i < 2; i++) {
            renderer.setXAxisMin(min, i);
            renderer.setXAxisMax(max, i);
        }
    }

    @Override
    protected void setLeftScaleMinMax() {
        double max = Doubles.max(dyn.flow);
        double min = Doubles.min(dyn.flow);
        double dp = UnitManager.inst().diff_pressure().calculate(diffPressureMbar);
        renderer.setYAxisMin(min);
        double delta = max - min;
        // A flat flow range would give a zero-height axis, so the top is set to twice the value
        // instead; a flat range at 0 still gives 0..0.
        if (Math.abs(delta) < 0.00001) {
            renderer.setYAxisMax(max * 2);
        } else {
            UnitHelper conv = new UnitHelper("pressure");
            conv.switchUnit(dyn.dp_unit);
            // convert dpmin from the valve's unit to the displayed pressure unit
            // in order to set left scale
            double dpmin_min = UnitManager.inst().diff_pressure().calculate(conv.reverseCalculate(Doubles.min(dyn.dpmin)));
            double dpmin_max = UnitManager.inst().diff_pressure().calculate(conv.reverseCalculate(Doubles.max(dyn.dpmin)));
            // When dp is above the dpmin range, the flow axis top is stretched in the same
            // proportion, so the two axes stay aligned. Example: flow 0..100, dpmin 10..30, dp 50
            // gives max = 0 + 40/20*100 = 200, and the 3% margin raises the top to 206.
            if (dp > dpmin_max && dpmin_max > dpmin_min) {
                max = min + (dp - dpmin_min) / (dpmin_max - dpmin_min) * delta;
            }
            renderer.setYAxisMax(max + (max - min) * 0.03);
        }
    }

    @Override
    protected void setRightScaleMinMax() {
        double dp = UnitManager.inst().diff_pressure().calculate(diffPressureMbar);
        UnitHelper conv = new UnitHelper("pressure");
        conv.switchUnit(dyn.dp_unit);
        // convert dpmin from the valve's unit to the displayed pressure unit
        // in order to set right scale
        double dpmin_max = UnitManager.inst().diff_pressure().calculate(conv.reverseCalculate(Doubles.max(dyn.dpmin)));
        double dpmin_min = UnitManager.inst().diff_pressure().calculate(conv.reverseCalculate(Doubles.min(dyn.dpmin)));
        renderer.setShowGridY(true);
        renderer.setYAxisMin(dpmin_min, 1);
        double delta = dpmin_max - dpmin_min;
        if (Math.abs(delta) < 0.00001) {
            renderer.setYAxisMax(dpmin_max * 2, 1);
        } else {
            // The right axis top always covers dp. Example: dpmin 10..30 and dp 50 give a top of
            // 50 + 40*0.03 = 51.2.
            if (dp > dpmin_max) dpmin_max = dp;
            renderer.setYAxisMax(dpmin_max + (dpmin_max - dpmin_min) * 0.03, 1);
            if (!(dp < dpmin_min)) {
                if (chart != null) {
                    try {
                        // lower the right scale until dpmin at the pre-set flow lines up with the pre-set point
                        double[] real = chart.toScreenPoint(new double[] { singleKvSeries.getX(0), singleKvSeries.getY(0) });
                        double[] dpminscr = chart.toScreenPoint(new double[] { dpSeries.getX(0), flowDpminFunction.value(singleKvSeries.getY(0)) });
                        double[] dpminreal = chart.toRealPoint((float) dpminscr[0], (float) dpminscr[1]);
                        double screendy = dpminscr[1] - real[1];

                        // Reads the scale 1 value at the pre-set point's screen height. caldy is
                        // how far that reading is from the dpmin at the required flow.
                        double[] screen = chart.toRealPoint((float) dpminscr[0], (float) (dpminscr[1] - screendy), 1);
                        double caldy = screen[1] - dpminreal[1];
                        // Shifts the right axis minimum by twice the error and re-measures, until
                        // the pre-set point's height reads within 0.05 of its dpmin on the right
                        // axis. An empty singleKvSeries or dpSeries makes getX(0) or getY(0)
                        // throw; the catch then prints the trace and keeps the last dpmin_min.
                        while (Math.abs(caldy) > 0.05) {
                            dpmin_min -= caldy * 2;
                            renderer.setYAxisMin(dpmin_min, 1);

                            real = chart.toScreenPoint(new double[]{ singleKvSeries.getX(0), singleKvSeries.getY(0) });
                            dpminscr = chart.toScreenPoint(new double[]{dpSeries.getX(0), flowDpminFunction.value(singleKvSeries.getY(0))});
                            dpminreal = chart.toRealPoint((float) dpminscr[0], (float) dpminscr[1]);
                            screendy = dpminscr[1] - real[1];

                            screen = chart.toRealPoint((float) dpminscr[0], (float) (dpminscr[1] - screendy), 1);
                            caldy = screen[1] - dpminreal[1];
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // dp below the dpmin range: start the scale at dp
                dpmin_min = dp;
            }
            renderer.setYAxisMin(dpmin_min, 1);
        }
    }

    @Override
    protected GraphicalView createLineChartView(android.content.Context context, XYMultipleSeriesDataset dataset) {
        checkParameters(dataset, renderer);
        // The chart is kept in a field so setRightScaleMinMax can convert between screen and value
        // coordinates.
        chart = new DynamicChart(this, dataset, renderer);
        return new GraphicalView(context, chart);
    }

    @Override
    protected XYMultipleSeriesDataset createDataset() {
        final XYMultipleSeriesDataset result = new XYMultipleSeriesDataset();

        // This order is the index order that addSeriesRenderers must follow.
        result.addSeries(flowKvSeries);
        result.addSeries(singleKvSeries);
        result.addSeries(dpminSeries);
        result.addSeries(dpSeries);
        result.addSeries(dpminSeriesTransp);

        return result;
    }

    void afterViews() {
        singleKvSeries.setTitle("Pre-set");
    }

    @Override public void onResume() {
        super.onResume();
        // The titles take the current pressure unit's name each time the fragment resumes.
        dpminSeries.setTitle("dpmin, " + UnitManager.inst().diff_pressure().getName());
        dpSeries.setTitle(diff_pressure + ", " + UnitManager.inst().diff_pressure().getName());
    }

    @Override
    protected void initDataSeries() {
        initFlowSeries();
        final UnitHelper helper = new UnitHelper("pressure");
        helper.switchUnit(dyn.dp_unit);
        // Each dpmin is reverse-calculated out of the valve's unit dyn.dp_unit, then calculated
        // into the displayed pressure unit, so the function's values match the right axis.
        double[] dpminmbar = Doubles.toArray(Collections2.transform(Doubles.asList(dyn.dpmin), new Function<Double, Double>() {
            @Override public Double apply(Double aDouble) {
                return UnitManager.inst().diff_pressure().calculate(helper.reverseCalculate(aDouble));
            }
        }));
        // The commons-math LinearInterpolator needs at least two points, with dyn.flow strictly
        // increasing; otherwise interpolate throws.
        flowDpminFunction = new LinearInterpolator().interpolate(dyn.flow, dpminmbar);

        // dpmin level at the required flow across the whole kv range
        double maxKv = Doubles.max(dyn.kv);
        double minKv = Doubles.min(dyn.kv);
        dpminSeriesTransp.clear();
        // The transparent line is only built when a pre-set point exists, because its height is
        // the dpmin at that point's flow.
        if (singleKvSeries.getItemCount() > 0) {
            dpminSeriesTransp.add(minKv, flowDpminFunction.value(singleKvSeries.getY(0)));
            dpminSeriesTransp.add(maxKv, flowDpminFunction.value(singleKvSeries.getY(0)));
        }
    }

    private void initFlowSeries() {
        flowKvSeries.setTitle(dyn.getParent().getParent().name + ", " + dyn.getParent().name + ", " + dyn.name);
        flowKvSeries.clear();
        // Indexes dyn.flow with dyn.kv's length, so both arrays must have the same length.
        for (int i = 0; i < dyn.kv.length; i++) flowKvSeries.add(dyn.kv[i], dyn.flow[i]);

        double maxFlow = Doubles.max(dyn.flow);
        double minFlow = Doubles.min(dyn.flow);

        singleKvSeries.clear();
        // The spline runs flow to kv, the inverse of the plotted curve, and is only evaluated
        // inside [minFlow, maxFlow]. The commons-math SplineInterpolator needs at least three
        // points with increasing flow.
        if (requiedFlow != null && minFlow <= requiedFlow && requiedFlow <= maxFlow) {
            SplineInterpolator interpolator = new SplineInterpolator();
            UnivariateFunction func = interpolator.interpolate(dyn.flow, dyn.kv);
            double toKv = func.value(requiedFlow);
            singleKvSeries.add(toKv, requiedFlow);
        }
    }

    public BaseSensorFragmentActivity getBaseActivity() {
        return (BaseSensorFragmentActivity) super.getActivity();
    }

    @Override
    public void onDiffPressureChanged(Calculator.DiffPressureChanged event) {
        double maxKv = Doubles.max(dyn.kv);
        double minKv = Doubles.min(dyn.kv);

        dpSeries.clear();
        // Draws a horizontal line across the full kv range at the new pressure in the displayed
        // unit, before the base handler runs.
        dpSeries.add(minKv, UnitManager.inst().diff_pressure().calculate(event.value));
        dpSeries.add(maxKv, UnitManager.inst().diff_pressure().calculate(event.value));
        super.onDiffPressureChanged(event);
    }

    @Override
    public boolean onSave(String filename, String tag, String remark, String setValueId, double setFlow) {
        // kv and dpmin stay 0 when there is no pre-set point.
        double kv = 0;
        double dpmin = 0;
        if (singleKvSeries.getItemCount() > 0) {
            kv = singleKvSeries.getX(0);
            dpmin = flowDpminFunction.value(singleKvSeries.getY(0));
        }

        double flowU = 0;
        // requiedFlow and dpmin are converted back with reverseCalculate before saving.
        // diffPressureMbar is passed as it is stored.
        if (requiedFlow != null) flowU = UnitManager.inst().flow().reverseCalculate(requiedFlow);
        return saver.save(filename, tag, remark, dyn, flowU, kv, diffPressureMbar, UnitManager.inst().diff_pressure().reverseCalculate(dpmin));
    }

    public void onStartSaveDialog() {
        // Opens the save dialog prefilled with the current sensor's set value. onSave is the
        // listener method this class implements for that dialog.
        SetValueSensor current = getBaseActivity().getService().getSetValue(sensorManager.getCurrent());
        SaveAsDialogFragment dlg = SaveAsDialogFragment_.builder().setValue(current).build();
        dlg.show(getBaseActivity().getSupportFragmentManager(), "saveas_dlg");
    }
}
