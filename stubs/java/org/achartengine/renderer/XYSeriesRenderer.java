// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** Line, marker and fill settings of one line series. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillPoints, fillBelow;
    private float lineWidth = 1;
    private int fillBelowColor = 0x400000FF;

    public PointStyle getPointStyle() { return pointStyle; }

    public void setPointStyle(PointStyle style) { pointStyle = style; }

    public boolean isFillPoints() { return fillPoints; }

    public void setFillPoints(boolean fill) { fillPoints = fill; }

    public float getLineWidth() { return lineWidth; }

    public void setLineWidth(float width) { lineWidth = width; }

    public boolean isFillBelowLine() { return fillBelow; }

    public void setFillBelowLine(boolean fill) { fillBelow = fill; }

    public int getFillBelowLineColor() { return fillBelowColor; }

    public void setFillBelowLineColor(int color) { fillBelowColor = color; }
}
