/*
 * Base fragment that builds a two-scale line chart into chartStub and keeps it in step with bus
 * events, leaving series, renderers, label bounds and axis limits to empty hooks that subclasses
 * override. afterViewsBase sets up the series first, then the renderer (which calls
 * addSeriesRenderers), then label bounds, margins and limits, and only then creates the chart view
 * from createDataset. The fragment is registered on the bus only between onResume and onPause. A
 * valve change rebuilds everything but the renderer, sensor data feeds the differential-pressure
 * handler, and a method change is only stored.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFragmentBase extends SherlockFragment {
	public static final String METHOD = "method";

	Method method = Method.METHOD1;
	ValveData valve;

	/**
	 * Used until fragment arguments or a sensor or pressure event replace it.
	 */
	double diffPressureMbar = 0.1;

	SensorData sensorData;

	/**
	 * Their widths set the left and right chart margins in setMargins.
	 */
	Rect leftLabelBounds = new Rect();
	Rect rightLabelBounds = new Rect();

	/**
	 * Graph Render
	 */
	protected XYMultipleSeriesRenderer renderer;
	GraphicalView chartView;
	LineChart chart;

	FrameLayout chartStub;

	protected float labelTextSize;
	protected float axisTitleTextSize;
	protected float chartTitleTextSize;
	protected float legendTextSize;

	Bus bus;

	/**
	 * The renderer must exist before margins and limits are computed, since those steps write into
	 * it, and chartStub must already be set.
	 */
	void afterViewsBase() {
		resetDataSeries();
		createRenderer();
		computeAndApplyChartViewMarginsMinMax();
		chartView = createLineChartView(getActivity(), createDataset());
		chartStub.removeAllViews();
		chartStub.addView(chartView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	protected static void checkParameters(XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		if (dataset == null || renderer == null
				|| (dataset.getSeriesCount() != renderer.getSeriesRendererCount())) {
			throw new IllegalArgumentException(
					"Dataset and renderer should be not null and should have the same number of series");
		}
	}

	protected void addSeriesRenderers() {

	}

	protected void createRenderer() {

		// Two scales: scale 0 uses the left axis, scale 1 is aligned right further down.
		renderer = new XYMultipleSeriesRenderer(2);
		renderer.setInScroll(true);

		renderer.setAxisTitleTextSize(axisTitleTextSize);
		renderer.setChartTitleTextSize(chartTitleTextSize);
		renderer.setLabelsTextSize(labelTextSize);
		renderer.setLegendTextSize(legendTextSize);

		renderer.setXLabels(10);
		renderer.setYLabels(10);
		renderer.setShowLegend(true);
		renderer.setFitLegend(true);

		renderer.setZoomEnabled(false);
		renderer.setZoomButtonsVisible(false);
		// Called in the middle of setup, so subclasses add their series renderers to an already
		// configured renderer.
		addSeriesRenderers();
		renderer.setPointSize(3F);
		renderer.setAxesColor(Color.DKGRAY);
		renderer.setLabelsColor(1);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setShowGrid(true);
		renderer.setShowGridX(false, 1);
		renderer.setXLabelsAlign(Align.CENTER);
		renderer.setYLabelsAlign(Align.RIGHT);
		renderer.setYAxisAlign(Align.RIGHT, 1);
		renderer.setYLabelsAlign(Align.LEFT, 1);
		renderer.setPanEnabled(false, false);
	}

	private void resetDataSeries() {
		initDataSeries();
	}

	protected void initDataSeries() {
	}

	@Override
	public void onResume() {
		super.onResume();

		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		bus.unregister(this);
	}

	/**
	 * Bounds come first because setMargins reads their widths.
	 */
	private void computeAndApplyChartViewMarginsMinMax() {
		computeLeftLabelBounds();
		computeRightLabelBounds();

		setMargins();
		setLeftScaleMinMax();
		setRightScaleMinMax();
		setBottomScalesMinMax();
	}

	protected void computeRightLabelBounds() {
	}

	protected void computeLeftLabelBounds() {
	}

	protected void setBottomScalesMinMax() {
	}

	protected void setRightScaleMinMax() {
	}

	protected void setLeftScaleMinMax() {
	}

	/**
	 * The array is top, left, bottom, right; each side margin is the matching label width plus 5,
	 * with 20 on top.
	 */
	private void setMargins() {
		renderer.setMargins(
				new int[] { 20, leftLabelBounds.width() + 5, 0, rightLabelBounds.width() + 5 });
	}

	@Subscribe
    public void onSensorDataChanged(SensorDataChangedEvent event) {
		// Calls the pressure handler directly rather than posting a new event, so the chart
		// refreshes at once.
		diffPressureMbar = Measurer.getDiffPressure(event.data);
		sensorData = event.data;
		onDiffPressureChanged(new Calculator.DiffPressureChanged(diffPressureMbar));
	}

	/**
	 * Divides by a factor from the two external temperatures, e.g. a factor of 2 turns Kv 10 into
	 * 5; without sensor data Kv is returned unchanged.
	 */
	public double correctKV(double kv) {
		if (sensorData != null) {
			return kv / MediaFunctionManager.calculateCorrectionFactor(
					sensorData.getTempExt1(), sensorData.getTempExt2());
		}

		return kv;
	}

    @Subscribe
	public void onValveDataChangedEvent(ChooseValveDialogFragment.ValveDataChangedEvent event) {
		valve = event.data;
		// Series are rebuilt before limits are recomputed, since the limits read the new valve's
		// data.
		resetDataSeries();
		computeAndApplyChartViewMarginsMinMax();
		chartView.repaint();
	}

	@Subscribe
	public void onDiffPressureChanged(Calculator.DiffPressureChanged event) {
		diffPressureMbar = event.value;
		// Only the right label bound is recomputed here; the left one depends only on Kv data, not
		// on pressure.
		setRightScaleMinMax();
		setLeftScaleMinMax();
		computeRightLabelBounds();
		setMargins();
		chartView.repaint();
	}

	/**
	 * Returns null here; subclasses supply the real dataset and view.
	 */
	protected XYMultipleSeriesDataset createDataset() {
		return null;
	}

	@SuppressWarnings("unused")
	protected GraphicalView createLineChartView(Context context,
			XYMultipleSeriesDataset dataset) {
		return null;
	}

    @Subscribe
	public void onMethodChanged(Method event) {
		method = event;
	}
}
