/*
 * Line chart that, after the normal drawing, overlays markers for the current operating point
 * taken from the fragment's first flow point. It converts that point to screen space, asks the
 * fragment to refresh the right-hand scale, then draws crosshair lines through the point and
 * colored value boxes on the bottom, left and right edges. The right side shows the minimum
 * differential pressure derived from the flow and, when the pressure series has data, the measured
 * differential pressure placed by the secondary scale. All labels use the fragment's shared
 * formatter.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;

import net.obmetra.balance.UnitManager;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

class DynamicChart
        extends LineChart
{
    private static final long serialVersionUID = 1L;

    /**
     * Pixel margin around label text inside the colored boxes.
     */
    private static final int PADDING = 3;

    /**
     * Supplies the series, the right-scale update, label bounds and the pressure function read on
     * each draw.
     */
    private final DynamicChartFragment df;

    public DynamicChart(DynamicChartFragment df,
            XYMultipleSeriesDataset dataSet,
            XYMultipleSeriesRenderer mRenderer) {
        super(dataSet, mRenderer);
        this.df = df;
    }

    @Override
    protected String getLabel(double d) {
        // Formatting goes through the fragment's static helper so overlay and axis labels match.
        return DynamicChartFragment.computeLabel(d);
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        // The base chart is drawn first so the overlay lines and boxes are painted on top of it.
        super.draw(canvas, x, y, width, height, paint);
        // draw flow line and labels
        paint.setColor(mRenderer.getSeriesRendererAt(1).getColor());
        // Without a first point there is nothing to mark, and reading index 0 of an empty series
        // would fail.
        if (df.singleKvSeries.getItemCount() <= 0) {
            // no data yet
            return;
        }
        // get screen position of origo
        double[] origo = new double[]{df.singleKvSeries.getX(0), df.singleKvSeries.getY(0)};
        // Converted with the default scale 0 before the right scale is updated; the pressure point
        // below uses scale 1 after setRightScaleMinMax, so it sees the fresh right-hand range.
        double[] screenPoint = toScreenPoint(origo);
        // draw axes and labels
        df.setRightScaleMinMax();
        drawFlowPresetLines(canvas, paint, screenPoint);
        drawBottomXLabel(canvas, paint, screenPoint);
        drawLeftYFlowLabel(canvas, paint, screenPoint);
        drawRightYDPMinLabel(canvas, paint, screenPoint);
        // The measured pressure box appears only when the pressure series has a point, and its
        // height comes from that point rather than from the flow point.
        if (df.dpSeries.getItemCount() > 0) {
            drawRightYDPLabel(canvas, paint, toScreenPoint(new double[]{df.dpSeries.getX(0), df.dpSeries.getY(0)}, 1));
        }
    }

    /**
     * Draw flow axes
     */
    private void drawFlowPresetLines(Canvas canvas, Paint paint, double[] origo) {
        Rect r = getScreenR();
        // Path effect and stroke width are saved and restored after drawing; color and alpha stay
        // as set here.
        PathEffect pe = paint.getPathEffect();
        float sw = paint.getStrokeWidth();
        paint.setAlpha(255);
        paint.setStrokeWidth(0.5f);
        paint.setColor(mRenderer.getSeriesRendererAt(2).getColor());
        // Three segments form a crosshair: left edge to the point, bottom edge up to it, and point
        // to right edge. With the point at (150, 200) the lines run along y 200 and down x 150 to
        // the bottom.
        canvas.drawLine(r.left, (int) origo[1], (int) origo[0], (int) origo[1], paint);
        canvas.drawLine((int) origo[0], r.bottom, (int) origo[0], (int) origo[1], paint);
        canvas.drawLine((int) origo[0], (int) origo[1], r.right, (int) origo[1], paint);
        paint.setPathEffect(pe);
        paint.setStrokeWidth(sw);
    }

    private void drawRightYDPMinLabel(Canvas canvas, Paint paint, double[] origo) {

        Rect r = getScreenR();
        // Computed from the first flow value by the fragment's function and drawn at the flow
        // point's height.
        double dpmin = df.flowDpminFunction.value(df.singleKvSeries.getY(0));
        String label = getLabel(dpmin);
        int labelW = df.rightLabelBounds.width();
        int labelH = df.rightLabelBounds.height();
        // The box starts at the plot's right edge and ends at the point's height: with y 200 and
        // label height 12 it spans 182 to 200, and the baseline sits at 197. Size comes from the
        // fragment's precomputed bounds, not from measuring this text.
        drawBackground(mRenderer, canvas, r.right, ((int) (origo[1] - labelH)) - PADDING * 2, labelW + PADDING, labelH + PADDING * 2,
                paint, true, mRenderer.getSeriesRendererAt(2).getColor());
        paint.setColor(Color.WHITE);
        drawText(canvas, label, r.right + 1, (int) origo[1] - PADDING, paint, mRenderer.getXLabelsAngle());

    }

    private void drawRightYDPLabel(Canvas canvas, Paint paint, double[] origo) {

        Rect r = getScreenR();
        // The stored millibar value is converted through the unit manager to the current unit
        // before formatting.
        double pa = UnitManager.inst().diff_pressure().calculate(df.diffPressureMbar);
        String label = getLabel(pa);
        int labelW = df.rightLabelBounds.width();
        int labelH = df.rightLabelBounds.height();
        drawBackground(mRenderer, canvas, r.right, ((int) (origo[1] - labelH)) - PADDING * 2, labelW + PADDING, labelH + PADDING * 2,
                paint, true, mRenderer.getSeriesRendererAt(3).getColor());
        paint.setColor(Color.WHITE);
        drawText(canvas, label, r.right + 1, (int) origo[1] - PADDING, paint, mRenderer.getXLabelsAngle());
    }

    private void drawLeftYFlowLabel(Canvas canvas, Paint paint, double[] origo) {
        Rect r = getScreenR();
        String label = getLabel(df.singleKvSeries.getY(0));
        int labelW = df.leftLabelBounds.width();
        int labelH = df.leftLabelBounds.height();
        // The box ends exactly at the left plot edge: it starts at left minus label width minus
        // PADDING and is label width plus PADDING wide.
        drawBackground(mRenderer, canvas, r.left - labelW - PADDING, (((int) (origo[1] - labelH)) - PADDING * 2),
                labelW + PADDING, labelH + PADDING * 2, paint, true, mRenderer.getSeriesRendererAt(1).getColor());
        paint.setColor(Color.WHITE);
        drawText(canvas, label, r.left - labelW - 1, (int) origo[1] - PADDING, paint, mRenderer.getXLabelsAngle());
    }

    private void drawBottomXLabel(Canvas canvas, Paint paint, double[] origo) {
        Rect r = getScreenR();
        Rect bounds = new Rect();
        String label = getLabel(df.singleKvSeries.getX(0));
        // Unlike the side labels, this one is measured from its actual text so it can be centered
        // on the point's x.
        paint.getTextBounds(label, 0, label.length(), bounds);
        int labelW = bounds.width();
        int labelH = bounds.height();
        drawBackground(mRenderer, canvas, (int) origo[0] - labelW / 2 - PADDING,
                (((int) (r.bottom + mRenderer.getLabelsTextSize() * 4f / 3f)) - PADDING) - labelH,
                labelW + PADDING * 2, labelH + PADDING * 2,
                paint, true, mRenderer.getSeriesRendererAt(1).getColor());
        paint.setColor(Color.WHITE);
        // The baseline sits labels text size times 4/3 below the plot bottom, 16 pixels for size
        // 12; labelW / 2 uses integer division, so a 25 pixel label shifts left by 12.
        drawText(canvas, label, (float) origo[0] - labelW / 2,
                r.bottom + mRenderer.getLabelsTextSize() * 4f / 3f,
                paint, mRenderer.getXLabelsAngle());
    }

}
