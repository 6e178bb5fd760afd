// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A chart of series on X/Y axes. Values map to pixels linearly between the axis bounds of the
 * series' scale (bounds not set come from the data of that scale) and the plot rectangle of the
 * last draw; before the first draw a fixed 1000 x 1000 rectangle stands in for it.
 */
public abstract class XYChart extends AbstractChart {
    private static final long serialVersionUID = 1L;
    private static final int LABEL_COLOR = Color.GRAY;
    /** How near (px) to a drawn point a touch must be to select it. */
    private static final float TOUCH = 20;

    protected XYMultipleSeriesRenderer mRenderer;
    private final XYMultipleSeriesDataset dataset;
    private transient Rect screenR = new Rect(0, 0, 1000, 1000);
    /** {screen x, screen y, x, y} of each point drawn inside the plot by the last draw. */
    private final transient List<double[]> drawn = new ArrayList<double[]>();

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesRenderer getRenderer() { return mRenderer; }

    /** The plot area of the last draw. */
    protected Rect getScreenR() { return screenR; }

    /** Text of a Y label, an X label (not on time charts) or a chart value. */
    protected String getLabel(double value) { return new DecimalFormat("0.######").format(value); }

    public double[] toScreenPoint(double[] realPoint) { return toScreenPoint(realPoint, 0); }

    public double[] toScreenPoint(double[] realPoint, int scale) {
        double[] g = range(scale);
        Rect r = screenR;
        return new double[] {lin(realPoint[0], g[0], g[1], r.left, r.right),
                lin(realPoint[1], g[2], g[3], r.bottom, r.top)};
    }

    public double[] toRealPoint(float screenX, float screenY) { return toRealPoint(screenX, screenY, 0); }

    public double[] toRealPoint(float screenX, float screenY, int scale) {
        double[] g = range(scale);
        Rect r = screenR;
        return new double[] {lin(screenX, r.left, r.right, g[0], g[1]),
                lin(screenY, r.bottom, r.top, g[2], g[3])};
    }

    private static double lin(double v, double a, double b, double to0, double to1) {
        return to0 + (v - a) * (to1 - to0) / (b - a);
    }

    private static boolean finite(double v) { return Math.abs(v) <= Double.MAX_VALUE; }

    /**
     * {minX, maxX, minY, maxY} of a scale: the renderer's bounds, with any bound that is not set
     * (NaN or infinite) taken from the data of the scale (0..1 without data).
     */
    double[] range(int scale) {
        XYMultipleSeriesRenderer r = mRenderer;
        double[] g = {r.getXAxisMin(scale), r.getXAxisMax(scale), r.getYAxisMin(scale),
                r.getYAxisMax(scale)};
        double[] d = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            if (s.getScaleNumber() != scale) continue;
            for (int j = 0; j < s.getItemCount(); j++) {
                double x = s.getX(j), y = s.getY(j);
                if (!finite(x) || !finite(y)) continue;
                d[0] = Math.min(d[0], x); d[1] = Math.max(d[1], x);
                d[2] = Math.min(d[2], y); d[3] = Math.max(d[3], y);
            }
        }
        for (int k = 0; k < 4; k += 2) {
            boolean a = !finite(g[k]), b = !finite(g[k + 1]), data = d[k] <= d[k + 1];
            if (a) g[k] = data ? d[k] : b ? 0 : g[k + 1] - 1;
            if (b) g[k + 1] = data ? d[k + 1] : g[k] + 1;
            if ((a || b) && g[k + 1] <= g[k]) {
                if (a) g[k] = g[k + 1] - 1;
                if (b) g[k + 1] = g[k] + (a ? 2 : 1);
            }
        }
        return g;
    }

    /** The point drawn nearest to (x, y) by the last draw, if within TOUCH px; else null. */
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        double best = TOUCH * TOUCH;
        double[] hit = null;
        for (double[] h : drawn) {
            double d = (h[0] - x) * (h[0] - x) + (h[1] - y) * (h[1] - y);
            if (d <= best) { best = d; hit = h; }
        }
        return hit == null ? null : new SeriesSelection(hit[2], hit[3]);
    }

    /**
     * Moves the axes of every scale so that the value under (fromX, fromY) comes under (toX, toY),
     * in the directions the renderer lets pan, kept within its pan limits.
     */
    public void pan(float fromX, float fromY, float toX, float toY) {
        XYMultipleSeriesRenderer r = mRenderer;
        double[] lim = r.getPanLimits();
        for (int s = 0; s < r.getScalesCount(); s++) {
            double[] g = range(s), a = toRealPoint(fromX, fromY, s), b = toRealPoint(toX, toY, s);
            if (r.isPanXEnabled()) {
                double d = limit(g, 0, a[0] - b[0], lim);
                r.setXAxisMin(g[0] + d, s);
                r.setXAxisMax(g[1] + d, s);
            }
            if (r.isPanYEnabled()) {
                double d = limit(g, 2, a[1] - b[1], lim);
                r.setYAxisMin(g[2] + d, s);
                r.setYAxisMax(g[3] + d, s);
            }
        }
    }

    private static double limit(double[] g, int k, double d, double[] lim) {
        if (lim == null || !(lim[k] < lim[k + 1])) return d;
        if (g[k + 1] - g[k] >= lim[k + 1] - lim[k]) return 0;
        if (g[k] + d < lim[k]) d = lim[k] - g[k];
        if (g[k + 1] + d > lim[k + 1]) d = lim[k + 1] - g[k + 1];
        return d;
    }

    /** Distance between X labels for about n labels over min..max. */
    double xStep(double min, double max, int n) { return nice((max - min) / n); }

    /** Texts of the X labels at the given values. */
    String[] xLabels(double[] ticks, double min, double max) {
        String[] s = new String[ticks.length];
        for (int i = 0; i < s.length; i++) s[i] = getLabel(ticks[i]);
        return s;
    }

    /** Draws the lines (and fills) of one series, given as x0, y0, x1, y1, ... pixels. */
    abstract void drawSeries(Canvas c, Paint p, float[] pts, XYSeriesRenderer sr, Rect plot);

    /** 1, 2 or 5 times a power of ten, at least raw. */
    private static double nice(double raw) {
        double m = Math.pow(10, Math.floor(Math.log10(raw))), f = raw / m;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * m;
    }

    /** from, from + step, ... up to max (at most 1000 values). */
    private static double[] ticks(double from, double max, double step) {
        int n = step > 0 && max >= from ? (int) Math.min(1000, Math.floor((max - from) / step + 1e-9) + 1) : 0;
        double[] t = new double[n];
        for (int i = 0; i < n; i++) t[i] = from + i * step;
        return t;
    }

    /** Multiples of step within min..max. */
    private static double[] rounded(double min, double max, double step) {
        return ticks(Math.ceil(min / step - 1e-9) * step, max, step);
    }

    /**
     * Draws the whole chart into (x, y, width, height): background, margins, legend, grid, axes,
     * labels, series with markers and values, and the Y title. Records the plot rectangle and
     * leaves the paint filling, left-aligned, at the labels' text size, without path effect.
     */
    @Override
    public void draw(Canvas c, int x, int y, int width, int height, Paint p) {
        XYMultipleSeriesRenderer r = mRenderer;
        p.setAntiAlias(true);
        p.setPathEffect(null);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Align.LEFT);
        if (r.isApplyBackgroundColor()) drawBackground(r, c, x, y, width, height, p, false, 0);
        int[] m = r.getMargins();
        float ts = r.getLabelsTextSize();
        int xLabels = r.isShowLabels() ? Math.round(ts * 1.8f) : 0;
        int left = x + m[1], right = x + width - m[3], legend = 0;
        if (r.isShowLegend()) {
            p.setTextSize(r.getLegendTextSize());
            int need = Math.round((legend(c, p, left, right, 0, false) + 0.3f) * r.getLegendTextSize() * 1.5f);
            legend = r.isFitLegend() ? Math.max(need, r.getLegendHeight())
                    : r.getLegendHeight() > 0 ? r.getLegendHeight() : need;
        }
        Rect pr = new Rect(left, y + m[0], right, y + height - m[2] - legend - xLabels);
        drawn.clear();
        if (r.getMarginsColor() != 0) {
            p.setColor(r.getMarginsColor());
            c.drawRect(x, y, x + width, pr.top, p);
            c.drawRect(x, pr.bottom, x + width, y + height, p);
            c.drawRect(x, pr.top, pr.left, pr.bottom, p);
            c.drawRect(pr.right, pr.top, x + width, pr.bottom, p);
        }
        if (r.isShowLegend()) legend(c, p, left, right, pr.bottom + xLabels, true);
        if (pr.width() > 0 && pr.height() > 0) {
            screenR = pr;
            double[][] g = new double[r.getScalesCount()][];
            for (int s = 0; s < g.length; s++) g[s] = range(s);
            drawAxes(c, p, pr, g);
            for (int i = 0; i < Math.min(dataset.getSeriesCount(), r.getSeriesRendererCount()); i++) {
                drawSeries(c, p, pr, dataset.getSeriesAt(i), (XYSeriesRenderer) r.getSeriesRendererAt(i), g);
            }
            String title = r.getYTitle();
            if (title != null && title.length() > 0) {
                float size = r.getAxisTitleTextSize();
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(size);
                p.setTextAlign(Align.CENTER);
                p.setColor(r.getLabelsColor());
                drawText(c, title, x + size * 0.8f, (pr.top + pr.bottom) / 2f, p, -90);
            }
        }
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Align.LEFT);
        p.setTextSize(ts);
        p.setStrokeWidth(0);
    }

    /** Grid lines, axis lines and the X and per-scale Y labels. */
    private void drawAxes(Canvas c, Paint p, Rect pr, double[][] g) {
        XYMultipleSeriesRenderer r = mRenderer;
        float ts = r.getLabelsTextSize();
        int grid = (r.getAxesColor() & 0xFFFFFF) | 0x40000000;
        p.setTextSize(ts);
        p.setStrokeWidth(1);
        double[] xg = g[0];
        int n = Math.max(1, r.getXLabels());
        double[] t = r.isXRoundedLabels() ? rounded(xg[0], xg[1], xStep(xg[0], xg[1], n))
                : ticks(xg[0], xg[1], (xg[1] - xg[0]) / n);
        String[] s = xLabels(t, xg[0], xg[1]);
        p.setTextAlign(r.getXLabelsAlign());
        for (int i = 0; i < t.length; i++) {
            float sx = (float) lin(t[i], xg[0], xg[1], pr.left, pr.right);
            if (r.isShowGridY()) {
                p.setColor(grid);
                c.drawLine(sx, pr.top, sx, pr.bottom, p);
            }
            if (r.isShowLabels()) {
                p.setColor(LABEL_COLOR);
                drawText(c, s[i], sx, pr.bottom + ts * 4 / 3, p, r.getXLabelsAngle());
            }
        }
        for (int k = 0; k < g.length; k++) {
            float axis = r.getYAxisAlign(k) == Align.RIGHT ? pr.right : pr.left;
            Align a = r.getYLabelsAlign(k);
            p.setTextAlign(a);
            for (double v : rounded(g[k][2], g[k][3], nice((g[k][3] - g[k][2]) / Math.max(1, r.getYLabels())))) {
                float sy = (float) lin(v, g[k][2], g[k][3], pr.bottom, pr.top);
                if (r.isShowGridX(k)) {
                    p.setColor(grid);
                    c.drawLine(pr.left, sy, pr.right, sy, p);
                }
                if (r.isShowLabels()) {
                    p.setColor(LABEL_COLOR);
                    c.drawText(getLabel(v), a == Align.LEFT ? axis + 4 : axis - 4, sy + ts / 3, p);
                }
            }
            p.setColor(r.getAxesColor());
            c.drawLine(axis, pr.top, axis, pr.bottom, p);
        }
        p.setColor(r.getAxesColor());
        c.drawLine(pr.left, pr.bottom, pr.right, pr.bottom, p);
    }

    /** One series: its lines clipped to the plot, then markers and values at its inner points. */
    private void drawSeries(Canvas c, Paint p, Rect pr, XYSeries s, XYSeriesRenderer sr, double[][] g) {
        double[] q = g[s.getScaleNumber()];
        float[] pts = new float[s.getItemCount() * 2];
        int k = 0, first = drawn.size();
        for (int j = 0; j < s.getItemCount(); j++) {
            double vx = s.getX(j), vy = s.getY(j);
            if (!finite(vx) || !finite(vy)) continue;
            float sx = (float) lin(vx, q[0], q[1], pr.left, pr.right);
            float sy = (float) lin(vy, q[2], q[3], pr.bottom, pr.top);
            pts[k++] = sx;
            pts[k++] = sy;
            if (sx >= pr.left - 1 && sx <= pr.right + 1 && sy >= pr.top - 1 && sy <= pr.bottom + 1) {
                drawn.add(new double[] {sx, sy, vx, vy});
            }
        }
        c.save();
        c.clipRect(pr);
        drawSeries(c, p, Arrays.copyOf(pts, k), sr, pr);
        c.restore();
        float ps = mRenderer.getPointSize();
        p.setColor(sr.getColor());
        p.setTextAlign(Align.CENTER);
        p.setTextSize(sr.getChartValuesTextSize());
        for (int j = first; j < drawn.size(); j++) {
            float sx = (float) drawn.get(j)[0], sy = (float) drawn.get(j)[1];
            if (sr.getPointStyle() == PointStyle.SQUARE) {
                p.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                p.setStrokeWidth(1);
                c.drawRect(sx - ps, sy - ps, sx + ps, sy + ps, p);
            } else {
                p.setStrokeWidth(ps);
                c.drawPoint(sx, sy, p);
            }
            if (sr.isDisplayChartValues()) {
                p.setStyle(Paint.Style.FILL);
                c.drawText(getLabel(drawn.get(j)[3]), sx, sy - sr.getChartValuesSpacing(), p);
            }
        }
    }

    /**
     * Lays out the legend (a colour bar and the title of each titled series) in rows from top
     * between left and right; paints it when draw is set. Returns the number of rows.
     */
    private int legend(Canvas c, Paint p, int left, int right, float top, boolean draw) {
        float ts = mRenderer.getLegendTextSize(), cx = left;
        int rows = 0;
        p.setTextSize(ts);
        p.setTextAlign(Align.LEFT);
        p.setStyle(Paint.Style.FILL);
        for (int i = 0; i < Math.min(dataset.getSeriesCount(), mRenderer.getSeriesRendererCount()); i++) {
            String t = dataset.getSeriesAt(i).getTitle();
            if (t == null || t.length() == 0) continue;
            float w = ts * 1.6f + p.measureText(t);
            if (rows == 0 || cx + w > right && cx > left) {
                rows++;
                cx = left;
            }
            if (draw) {
                float base = top + rows * ts * 1.5f - ts * 0.3f;
                p.setColor(mRenderer.getSeriesRendererAt(i).getColor());
                c.drawRect(cx, base - ts * 0.45f, cx + ts * 1.2f, base - ts * 0.2f, p);
                c.drawText(t, cx + ts * 1.6f, base, p);
            }
            cx += w + ts;
        }
        return rows;
    }
}
