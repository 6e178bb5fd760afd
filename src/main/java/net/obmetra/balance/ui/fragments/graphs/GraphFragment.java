/*
 * Shows live sensor readings as a scrolling achartengine time chart, for subclasses that supply
 * the series and turn each measurement into points. afterViewsBase builds the dataset and
 * renderer, sizes the axes and installs the chart view. Each broadcast reading then goes to
 * onSensorData, which first replays any stored data passed in by onStoredDataReady, hands every
 * value to the onNewData hook and calls recalcAndRepaint. The visible X window follows the newest
 * point while stickToRight is true; panning, zooming and double-tap change that flag and the
 * ranges the axis computations read. The chart can also be saved as a PNG.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.R;
import net.obmetra.balance.Utils;
import net.obmetra.balance.activity.Graphs;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.ui.fragments.BaseSensorFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GraphFragment extends BaseSensorFragment implements Graphs.DataReadyListener {

    public static final String TAG = GraphFragment.class.getName();

    /**
     * Prefix of the saved picture's file name; it is filled from the "name" fragment argument.
     */
    String name;

    /**
     * Renderer text sizes, read from dimension resources; they must be set before createRenderer
     * runs.
     */
    protected float chartTitleTextSize;

    protected float axisTitleTextSize;

    protected float legendTextSize;

    protected float labelTextSize;

    private GraphChart chart;

    /**
     * Stored measurements waiting to be drawn; the receiver replays and empties them on the next
     * live reading.
     */
    private List<MeasurementData> savedData = null;

    /**
     * When true, computeXAxis moves the visible window so the newest point stays in view;
     * double-tap clears it and panning sets it again.
     */
    private boolean stickToRight = true;

    /**
     * Container whose children are replaced by the chart view.
     */
    FrameLayout chartStub;

    BalancePrefs_ prefs;

    private GraphicalView graphView;

    /**
     * Share of the visible X width placed left of the newest point; the other 0.2 is empty room on
     * the right.
     */
    static final double POINT_TRESHHOLD = 0.8;

    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer renderer;
    /**
     * Smallest vertical span shown; computeYAxis enlarges it when the data spread is wider, and
     * zoom events overwrite it.
     */
    private Double verticalMaxRange;
    /**
     * Width of the visible X window that computeXAxis uses.
     */
    private double horizontalMaxRange;
    public static final String NAME = "name";

    private PanListener panListener = new PanListener() {
        @Override
        public void panApplied() {
            double lastX = getLastX();
            double maxRight = renderer.getXAxisMax();
            stickToRight = lastX <= maxRight;
        }
    };

    private ZoomListener zoomListener = new ZoomListener() {

        // Stores the visible widths as the new ranges, so later recalculations keep the user's
        // scale.
        public void zoomApplied(ZoomEvent e) {
            synchronized(GraphFragment.this) {
                horizontalMaxRange = renderer.getXAxisMax() - renderer.getXAxisMin();
                synchronized(verticalMaxRange) {
                    verticalMaxRange = renderer.getYAxisMax() - renderer.getYAxisMin();
                }
                Log.d(TAG, "vertical range = " + verticalMaxRange);
            }
        }

        @Override
        public void zoomReset() {
            horizontalMaxRange = computeHorizontalRange();
            verticalMaxRange = computeVerticalRange();
        }
    };

    private SensorDataReciever dataReceiver = new SensorDataReciever(SensorService.ACTION_TEMPERATURE) {
        @Override
        protected void onSensorData(MeasurementData data) {
            // Stored points go in before the live value and are cleared afterwards, so each is
            // added only once.
            if (savedData.size() != 0) {
                for (MeasurementData measurementData : savedData) {
                    GraphFragment.this.onNewData(measurementData);
                }
                savedData.clear();
            }
            GraphFragment.this.onNewData(data);
            // One recalculation and repaint per broadcast, after all points have been added.
            recalcAndRepaint();
        }
    };

    /**
     * Whole values print without decimals, so 12.0 gives "12"; other values go through
     * Utils.formatDouble2. The result sizes the Y-label margin and fills click toasts.
     */
    String computeLabel(double value) {
        if (value == Math.round(value)) {
            return Math.round(value) + "";
        } else {
            return Utils.formatDouble2(value);
        }
    }

    /**
     * Subclasses add their series renderers through addSeriesRenderer, one for each series that
     * addSeries created, or checkParameters rejects the pair. Panning is horizontal only, and the
     * zoom controls are off.
     */
    private XYMultipleSeriesRenderer createRenderer() {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setAxisTitleTextSize(axisTitleTextSize);
        renderer.setChartTitleTextSize(chartTitleTextSize);
        renderer.setLabelsTextSize(labelTextSize);
        renderer.setLegendTextSize(legendTextSize);
        renderer.setXLabels(7);
        renderer.setYLabels(10);
        renderer.setShowLegend(true);
        renderer.setFitLegend(true);
        renderer.setLegendHeight(60);
        addSeriesRenderer(renderer);

        renderer.setPointSize(3);
        renderer.setAxesColor(Color.DKGRAY);
        renderer.setLabelsColor(1);
        renderer.setMarginsColor(Color.WHITE);

        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);

        renderer.setPanEnabled(true, false);

        renderer.setZoomEnabled(false);
        renderer.setZoomButtonsVisible(false);

        renderer.setShowGrid(true);
        renderer.setShowLabels(true);
        renderer.setXRoundedLabels(true);
        renderer.setLabelsColor(Color.LTGRAY);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.WHITE);

        return renderer;
    }

    void afterViewsBase() {
        // Series must exist before the renderer is built, because getChartView compares their
        // counts.
        dataset = createDataset();
        addSeries(dataset);

        renderer = createRenderer();

        computeMargins();
        // zoomReset must run before the axis computations, which read horizontalMaxRange and
        // verticalMaxRange.
        zoomListener.zoomReset();
        computeXAxis();
        computeYAxis();

        graphView = getChartView(getActivity(), dataset, renderer);
        chartStub.removeAllViews();
        chartStub.addView(graphView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        graphView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is told of every tap; a toast follows only when the tap lands on a
                // point.
                getGraphsActivity().onViewClicked();

                SeriesSelection seriesSelection = graphView.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    onSeriesClicked(seriesSelection);
                }
            }
        });

        renderer.setClickEnabled(true);


        graphView.addPanListener(panListener);
        graphView.addZoomListener(zoomListener, true, true);

        // From here on, readings reach onSensorData.
        registerReciever(dataReceiver);

        getGraphsActivity().setStore();

        setHasOptionsMenu(true);
    }

    public Graphs getGraphsActivity() {
        return (Graphs) super.getActivity();
    }

    protected XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    protected XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    /**
     * Smallest X across all series, starting from the first point of the first series; it is 0
     * when there are no series or the first series is empty.
     */
    private double getFirstX() {
        if (dataset.getSeriesCount() == 0)
            return 0;
        XYSeries series = dataset.getSeriesAt(0);
        if (series.getItemCount() == 0)
            return 0;
        double firstX = series.getX(0);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            firstX = Math.min(dataset.getSeriesAt(i).getMinX(), firstX);
        }
        return firstX;
    }

    /**
     * Largest X across all series; it is 0 in the same empty cases as getFirstX.
     */
    private double getLastX() {
        if (dataset.getSeriesCount() == 0)
            return 0;
        XYSeries series = dataset.getSeriesAt(0);
        if (series.getItemCount() == 0)
            return 0;
        double lastX = series.getX(series.getItemCount() - 1);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            lastX = Math.max(dataset.getSeriesAt(i).getMaxX(), lastX);
        }
        return lastX;
    }

    /**
     * With horizontalMaxRange 100, newest X 500 gives left 420 and right 520, so the newest point
     * sits at 80% of the width. Newest X 50 is below 80, so the window runs from firstX to 100.
     * The window moves only while stickToRight is true, but pan and zoom limits are always updated
     * so the user can scroll from firstX to right.
     */
    private void computeXAxis() {
        double lastX = getLastX();
        double firstX = getFirstX();
        double left = lastX - horizontalMaxRange*POINT_TRESHHOLD;
        double right = lastX + horizontalMaxRange*(1-POINT_TRESHHOLD);
        if (lastX < horizontalMaxRange*POINT_TRESHHOLD) {
            if (stickToRight) {
                renderer.setXAxisMin(firstX);
                renderer.setXAxisMax(horizontalMaxRange);
            }
            // Only the first two entries, the X limits, matter here, because vertical panning is
            // disabled.
            renderer.setPanLimits(new double[] {firstX, horizontalMaxRange, 0, 0});
        } else {
            if (stickToRight) {
                renderer.setXAxisMin(left);
                renderer.setXAxisMax(right);
            }
            renderer.setPanLimits(new double[] {firstX, right, 0, 0});
        }

        // Existing zoom limits keep their Y entries; only the X bounds are replaced.
        double[] zoomLimits = renderer.getZoomLimits();
        if (zoomLimits == null) {
            zoomLimits = new double[] {0, 0, Double.MIN_VALUE, Double.MAX_VALUE};
        }
        zoomLimits[0] = firstX;
        zoomLimits[1] = right;
        renderer.setZoomLimits(zoomLimits);
    }

    /**
     * Pads the Y axis by half the span on each side, using a span of at least verticalMaxRange.
     * Values 10 to 14 with verticalMaxRange 20 give an axis of 0 to 24. A spread of 30 raises
     * verticalMaxRange to 30 for later calls.
     */
    private void computeYAxis() {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int seriesIndex = 0; seriesIndex < dataset.getSeriesCount(); seriesIndex++) {
            XYSeries series = dataset.getSeriesAt(seriesIndex);
            for (int pointIndex = 0; pointIndex < series.getItemCount(); pointIndex++) {
                double y = series.getY(pointIndex);
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        double rangeDelta = max - min;
        if (rangeDelta < verticalMaxRange) {
            rangeDelta = verticalMaxRange;
        } else {
            verticalMaxRange = rangeDelta;
        }
        Log.d(TAG, "vertical range = " + verticalMaxRange + " rangeDelta = " + rangeDelta);
        renderer.setYAxisMin(min - rangeDelta * 0.5);
        renderer.setYAxisMax(max + rangeDelta * 0.5);
    }

    /**
     * Default visible width is ten times GraphChart.SEC, MIN or HOUR, picked by the time
     * preference; any value other than "sec" or "min" gives HOUR.
     */
    private double computeHorizontalRange() {
        String time = prefs.time().get();
        if (time.equals("sec"))
            return 10.0 * GraphChart.SEC;
        else if (time.equals("min"))
            return 10.0 * GraphChart.MIN;
        else
            return 10.0 * GraphChart.HOUR;
    }

    protected double computeVerticalRange() {
        return 20.0;
    }

    /**
     * Hook for subclasses to add one series renderer per series; the default adds none.
     */
    protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer) {
    }


    /**
     * The left margin fits the widest Y-label text, plus 5 pixels and the label text size. Margins
     * are given as top, left, bottom, right. With no points maxWidth stays -1, so the left margin
     * is 4 plus the text size.
     */
    private void computeMargins() {
        Paint paint = new Paint();
        paint.setTextSize(renderer.getLabelsTextSize());
        Rect bounds = new Rect();
        int maxWidth = -1;
        for (int seriesIndex = 0; seriesIndex < dataset.getSeriesCount(); seriesIndex++) {
            XYSeries series = dataset.getSeriesAt(seriesIndex);
            for (int pointIndex = 0; pointIndex < series.getItemCount(); pointIndex++) {
                double y = series.getY(pointIndex);
                String label = computeLabel(y);
                paint.getTextBounds(label, 0, label.length(), bounds);
                int width = bounds.width();
                maxWidth = Math.max(width, maxWidth);
            }
        }
        renderer.setMargins(new int[] {20, maxWidth + 5 + (int)renderer.getLabelsTextSize(), 0, 5});
    }

    /**
     * Chart view that also reacts to double-taps, while still passing every touch to the chart's
     * own handling.
     */
    class GraphsView extends GraphicalView {
        GestureDetector gestureDetector;

        public GraphsView(Context context, AbstractChart chart) {
            super(context, chart);
            gestureDetector = new GestureDetector(context, new GestureListener());
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            gestureDetector.onTouchEvent(e);
            return super.onTouchEvent(e);
        }

        private class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                double last = getLastX();
                double first = getFirstX();
                double delta = (last - first) * (1-POINT_TRESHHOLD);
                last += delta;
                renderer.setXAxisMin(first);
                renderer.setXAxisMax(last);
                horizontalMaxRange = last - first;
                stickToRight = false;
                repaint();
                return true;
            }
        }

    }

    /**
     * The chart receives this fragment along with the dataset and renderer; times on the X axis
     * use HH:mm:ss.
     */
    private GraphicalView getChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        checkParameters(dataset, renderer);
        chart = new GraphChart(this, dataset, renderer);
        chart.setDateFormat("HH:mm:ss");
        return new GraphsView(context, chart);
    }

    private static void checkParameters(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        if (dataset == null || renderer == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number"
                    + " of series");
        }
    }

    private XYMultipleSeriesDataset createDataset() {
        return new XYMultipleSeriesDataset();
    }

    void recalcAndRepaint() {
        // Returns early until afterViewsBase has built the renderer, so readings that arrive
        // earlier are added but not drawn.
        if (renderer == null)
            return;

        renderer.setXLabels(7);
        renderer.setYLabels(10);

        computeYAxis();
        computeMargins();
        computeXAxis();

        graphView.repaint();
    }

    protected void onSeriesClicked(SeriesSelection seriesSelection) {
        // X is shown divided by 1000 and Y through computeLabel.
        Toast.makeText(getActivity(), "{ X=" + seriesSelection.getXValue() / 1000. + ", Y=" + computeLabel(seriesSelection.getValue()) + " }", Toast.LENGTH_SHORT).show();
    }

    protected void addSeries(XYMultipleSeriesDataset dataset) {
    }

    protected void onNewData(MeasurementData measurementData) {
    }

    @Override
    public synchronized void onStoredDataReady(List<MeasurementData> datas) {
        savedData = datas;
    }

    /**
     * Hook for subclasses to paint extra content on the canvas inside the given rectangle; by
     * default it draws nothing.
     */
    protected void drawCallback(Canvas canvas, int left, int top, int width, int height, Paint paint) {

    }


    /**
     * Writes the chart as a PNG into the app's external Pictures folder, named from name and the
     * current time in the form " yyyy-MM-dd HH-mm-ss". It then adds the file to the media store
     * and shows a toast. If the show_picture preference is set, it opens the file in a viewer.
     * File errors are only printed, so no toast appears on failure.
     */
    protected void onSaveGraph() {
        Bitmap bitmap = graphView.toBitmap();

        String fname = name + new SimpleDateFormat(" yyyy-MM-dd HH-mm-ss", Locale.ENGLISH).format(new Date()) + ".png";
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fname);
        try {
            OutputStream s = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, s);
            s.flush();
            s.close();
            MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            Toast.makeText(getActivity(), R.string.picture_saved, Toast.LENGTH_LONG).show();
            if (prefs.show_picture().get()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "image/png");
                startActivity(intent);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
