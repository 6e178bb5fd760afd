// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.Arrays;

/**
 * Settings of an XY chart with one or more Y scales. An axis bound that is not set (NaN) is
 * taken from the data of that scale when drawing and mapping.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private final int scales;
    private final double[] xMin, xMax, yMin, yMax;
    private final Align[] yLabelsAlign, yAxisAlign;
    private float axisTitleTextSize = 12, pointSize = 3;
    private int xLabels = 5, yLabels = 5, marginsColor;
    private Align xLabelsAlign = Align.CENTER;
    private boolean panX = true, panY = true, roundedX = true;
    private double[] panLimits, zoomLimits;
    private String yTitle = "";

    public XYMultipleSeriesRenderer() { this(1); }

    public XYMultipleSeriesRenderer(int scaleCount) {
        scales = scaleCount;
        xMin = nan(); xMax = nan(); yMin = nan(); yMax = nan();
        yLabelsAlign = new Align[scaleCount];
        yAxisAlign = new Align[scaleCount];
        Arrays.fill(yLabelsAlign, Align.RIGHT);
        Arrays.fill(yAxisAlign, Align.LEFT);
    }

    private double[] nan() {
        double[] a = new double[scales];
        Arrays.fill(a, Double.NaN);
        return a;
    }

    public int getScalesCount() { return scales; }

    public float getAxisTitleTextSize() { return axisTitleTextSize; }

    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }

    public int getXLabels() { return xLabels; }

    /** Approximate number of X labels. */
    public void setXLabels(int n) { xLabels = n; }

    public int getYLabels() { return yLabels; }

    /** Approximate number of Y labels per scale. */
    public void setYLabels(int n) { yLabels = n; }

    public float getPointSize() { return pointSize; }

    public void setPointSize(float size) { pointSize = size; }

    public int getMarginsColor() { return marginsColor; }

    /** Fill of the area around the plot; 0 (the default) leaves it as it is. */
    public void setMarginsColor(int color) { marginsColor = color; }

    public Align getXLabelsAlign() { return xLabelsAlign; }

    public void setXLabelsAlign(Align a) { xLabelsAlign = a; }

    public Align getYLabelsAlign(int scale) { return yLabelsAlign[scale]; }

    public void setYLabelsAlign(Align a) { setYLabelsAlign(a, 0); }

    /** LEFT puts the labels right of their axis, otherwise they end left of it. */
    public void setYLabelsAlign(Align a, int scale) { yLabelsAlign[scale] = a; }

    public Align getYAxisAlign(int scale) { return yAxisAlign[scale]; }

    /** RIGHT puts the axis of the scale on the right edge of the plot. */
    public void setYAxisAlign(Align a, int scale) { yAxisAlign[scale] = a; }

    public boolean isPanXEnabled() { return panX; }

    public boolean isPanYEnabled() { return panY; }

    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }

    public double[] getPanLimits() { return panLimits; }

    /** {minX, maxX, minY, maxY}; a pair whose min is not below its max does not limit. */
    public void setPanLimits(double[] limits) { panLimits = limits; }

    public double[] getZoomLimits() { return zoomLimits; }

    public void setZoomLimits(double[] limits) { zoomLimits = limits; }

    public boolean isXRoundedLabels() { return roundedX; }

    /** true: X labels at round values; false: at even divisions of the axis. */
    public void setXRoundedLabels(boolean b) { roundedX = b; }

    public String getYTitle() { return yTitle; }

    public void setYTitle(String title) { yTitle = title; }

    /** X labels are drawn unrotated. */
    public float getXLabelsAngle() { return 0; }

    public double getXAxisMin() { return xMin[0]; }

    public double getXAxisMax() { return xMax[0]; }

    public double getYAxisMin() { return yMin[0]; }

    public double getYAxisMax() { return yMax[0]; }

    public double getXAxisMin(int scale) { return xMin[scale]; }

    public double getXAxisMax(int scale) { return xMax[scale]; }

    public double getYAxisMin(int scale) { return yMin[scale]; }

    public double getYAxisMax(int scale) { return yMax[scale]; }

    public void setXAxisMin(double v) { xMin[0] = v; }

    public void setXAxisMax(double v) { xMax[0] = v; }

    public void setYAxisMin(double v) { yMin[0] = v; }

    public void setYAxisMax(double v) { yMax[0] = v; }

    public void setXAxisMin(double v, int scale) { xMin[scale] = v; }

    public void setXAxisMax(double v, int scale) { xMax[scale] = v; }

    public void setYAxisMin(double v, int scale) { yMin[scale] = v; }

    public void setYAxisMax(double v, int scale) { yMax[scale] = v; }
}
