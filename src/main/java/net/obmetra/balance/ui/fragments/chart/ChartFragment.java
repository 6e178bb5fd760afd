/*
 * Draws a valve's position-to-Kv curve on the left scale, the valve's current position as a single
 * point, and flow and design-flow series on a second, right-hand scale, by filling in the hooks
 * that ChartFragmentBase calls while building and refreshing the chart. Label widths and axis
 * limits are all derived from the valve's Kv data. The right axis turns Kv limits into flows
 * through Measurer.getFlow at the current differential pressure, expressed in the unit manager's
 * flow unit. A design-flow event only stores the value and repaints.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.common.primitives.Doubles;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.MeasurementFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartFragment extends ChartFragmentBase {
    public static final String TAG = ChartFragment.class.getName();

	XYSeries posKvSeries = new XYSeries("$Data");

	XYSeries posSeries = new XYSeries("$Position");
	/**
	 * The second constructor argument is the scale number, so this series and designFlowSeries are
	 * plotted against scale 1, the right-hand axis set up in the base renderer.
	 */
	XYSeries flowSeries = new XYSeries("$Flow", 1);
	XYSeries designFlowSeries = new XYSeries("$DesignFlow", 1);

	/**
	 * Series colors, read in addSeriesRenderers in the same order as the four series.
	 */
	int chartLine;
	int chartPos;
	int chartFlow;
	int chartDesignFlow;

	/**
	 * Base titles for the position, flow and design-flow series; onResume appends the flow unit
	 * name to the last two.
	 */
	String position;
	String flow;
	String design_flow;

	Double designFlow = 0.;

	/**
	 * Converts diffPressureMbar before each Measurer.getFlow call in this class.
	 */
	UnitHelper pressureUnitBar = new UnitHelper("pressure");


	/**
	 * Whole numbers print without decimals and others go through Utils.formatDouble2, e.g. 4.0
	 * gives "4" while 4.25 is formatted.
	 */
	String computeLabel(double value) {
		if (value == Math.round(value)) {
			return "" + Math.round(value);
		} else {
			return Utils.formatDouble2(value);
		}
	}

	@Override
	protected void addSeriesRenderers() {

		// Renderers must be added in the same order as the series in createDataset, because
		// checkParameters requires equal counts and each renderer is matched to a series by index.
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(chartLine);
		renderer.setPointStyle(PointStyle.SQUARE);
		renderer.setFillPoints(true);
		this.renderer.addSeriesRenderer(renderer);

		renderer = new XYSeriesRenderer();
		renderer.setColor(chartPos);
		renderer.setPointStyle(PointStyle.SQUARE);
		renderer.setDisplayChartValues(true);
		renderer.setFillPoints(true);
		renderer.setChartValuesSpacing(10.f);
		renderer.setChartValuesTextSize(16.f);
		this.renderer.addSeriesRenderer(renderer);

		renderer = new XYSeriesRenderer();
		renderer.setColor(chartFlow);
		renderer.setPointStyle(PointStyle.POINT);
		renderer.setDisplayChartValues(true);
		renderer.setFillPoints(true);
		renderer.setChartValuesSpacing(10.f);
		renderer.setChartValuesTextSize(16.f);
		this.renderer.addSeriesRenderer(renderer);

		renderer = new XYSeriesRenderer();
		renderer.setColor(chartDesignFlow);
		renderer.setPointStyle(PointStyle.POINT);
		renderer.setDisplayChartValues(true);
		renderer.setFillPoints(true);
		renderer.setChartValuesSpacing(10.f);
		renderer.setChartValuesTextSize(16.f);
		this.renderer.addSeriesRenderer(renderer);

	}

	@Override
	protected void computeLeftLabelBounds() {
		Paint paint = new Paint();
		float size = renderer.getLabelsTextSize();
		paint.setTextSize(size);
		Rect rect = new Rect();
		// Doubles.max and Doubles.min used elsewhere in this class throw on an empty array, so the
		// Kv data must hold at least one value.
		for (double kv : valve.getKvData()) {

			// The appended "0" widens the measured text by one digit as spare room. Because only a
			// wider rect replaces leftLabelBounds, the bound never shrinks, even after a valve
			// change.
			String valueStr = computeLabel(kv) + "0";
			paint.getTextBounds(valueStr, 0, valueStr.length(), rect);
			if (leftLabelBounds.width() < rect.width()) {
				leftLabelBounds = new Rect(rect);
			}
		}
	}

	@Override
	protected void computeRightLabelBounds() {
		Paint paint = new Paint();
		float size = renderer.getLabelsTextSize();
		paint.setTextSize(size);
		Rect rect = new Rect();
		// The widest right label is taken to be the flow at the largest temperature-corrected Kv.
		// Unlike the left bound, rightLabelBounds is replaced on every call.
		ValveData maxData = ValveData.copy(valve);
		maxData.setKv(correctKV(Doubles.max(valve.getKvData())));
		double cs = Measurer.getFlow(maxData, pressureUnitBar.calculate(diffPressureMbar));
		String valueStr = UnitManager.inst().flow().calculateString(cs) + "0";
		paint.getTextBounds(valueStr, 0, valueStr.length(), rect);
		rightLabelBounds = rect;
	}

	@Override
	protected void setBottomScalesMinMax() {
		// The first and last entries become the x limits, so the position data is expected in
		// ascending order; with no positions the axes keep their previous limits.
		double[] pos = valve.getPosData();
		if (pos.length > 0) {
			// Weil 2: erst links, dann rechts
			for (int i = 0; i < 2; i++) {
				renderer.setXAxisMin(pos[0], i);
				renderer.setXAxisMax(pos[pos.length - 1], i);
			}
		}
	}

	@Override
	protected void setLeftScaleMinMax() {
		double max = Doubles.max(valve.getKvData());
		double min = Doubles.min(valve.getKvData());
		renderer.setYAxisMin(0.);
		// Flat data gets double its value as the top, e.g. all Kv 5 gives 0..10; otherwise 3%
		// headroom is added, e.g. min 2, max 10 gives 10 + 8 × 0.03 = 10.24.
		if (Math.abs(max - min) < 0.00001) {
			renderer.setYAxisMax(max * 2.);
		} else {
			renderer.setYAxisMax(max + (max - min) * 0.03);
		}
	}

	@Override
	protected void setRightScaleMinMax() {
		// Repeats the left scale's headroom so the right axis spans from the flow at Kv 0 up to
		// the flow at that same top Kv.
		double max = Doubles.max(valve.getKvData());
		double min = Doubles.min(valve.getKvData());
		if (Math.abs(max - min) < 0.00001) {
			max = max * 2.;
		} else {
			max = max + (max - min) * 0.03;
		}

		// Works on a copy so the shared valve object is not changed by the Kv and factor set
		// below.
		ValveData data = ValveData.copy(valve);
		data.setKv(0.d);
		double minCs = UnitManager.inst().flow().calculate(
				Measurer.getFlow(data, pressureUnitBar.calculate(diffPressureMbar)));

		data.setFactorFromDisplay(correctKV(max));
		double maxCs = UnitManager.inst().flow().calculate(
				Measurer.getFlow(data, pressureUnitBar.calculate(diffPressureMbar)));

		renderer.setYAxisMin(minCs, 1);
		renderer.setYAxisMax(maxCs, 1);
	}

	@Override
	protected GraphicalView createLineChartView(Context context,
			XYMultipleSeriesDataset dataset) {
		// Throws IllegalArgumentException unless the dataset and renderer hold the same number of
		// series. The chart is kept in a field for the base class.
		ChartFragmentBase.checkParameters(dataset, renderer);
		chart = new PositionKvFlowChart(this, dataset, renderer);
		return new PositionKvFlowGraphicalView(this, context, chart);
	}

	@Override
	protected XYMultipleSeriesDataset createDataset() {
		// This order fixes each series' renderer index, matching addSeriesRenderers.
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		dataset.addSeries(posKvSeries);
		dataset.addSeries(posSeries);
		dataset.addSeries(flowSeries);
		dataset.addSeries(designFlowSeries);

		return dataset;
	}

	void afterViews() {

		posSeries.setTitle(position);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on every resume so the legend follows the currently chosen flow unit.
		flowSeries.setTitle(flow + ", " + UnitManager.inst().flow().getName());
		designFlowSeries.setTitle(design_flow + ", " + UnitManager.inst().flow().getName());
	}

	@Subscribe
	public void onDesignFlowEntered(MeasurementFragment.DesignFlowEnteredEvent event) {
		// Only repaints; axis limits and label bounds stay as they were.
		designFlow  = event.value;
		chartView.repaint();
	}

	@Override
	protected void initDataSeries() {
		String title = String.format("%s / %s / %s", valve.getManufacturer(),
				valve.getModel(), valve.getSize());
		// Pairs each position with the Kv at the same index, so getKvData must be at least as long
		// as getPosData.
		posKvSeries.clear();
		posKvSeries.setTitle(title);
		for (int i = 0; i < valve.getPosData().length; ++i) {
			posKvSeries.add(valve.getPosData()[i], valve.getKvData()[i]);
		}

		posSeries.clear();
		// A single point marks the valve's current position.
		posSeries.add(valve.getPosition(), valve.getFactorForDisplay());
    }

}
