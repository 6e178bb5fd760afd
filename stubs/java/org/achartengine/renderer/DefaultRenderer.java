// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Chart-wide settings and the series renderers, paired by index with the dataset's series. */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private float labelsTextSize = 10, legendTextSize = 12;
    private boolean showLegend = true, fitLegend, gridXAll, gridY, showLabels = true;
    private final Map<Integer, Boolean> gridX = new HashMap<Integer, Boolean>();
    private boolean applyBackground, clickEnabled, inScroll;
    private int legendHeight, axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY;
    private int backgroundColor = Color.BLACK;
    private int[] margins = {20, 30, 10, 20};

    public void addSeriesRenderer(SimpleSeriesRenderer r) { renderers.add(r); }

    public SimpleSeriesRenderer getSeriesRendererAt(int i) { return renderers.get(i); }

    public int getSeriesRendererCount() { return renderers.size(); }

    public void removeAllRenderers() { renderers.clear(); }

    public float getLabelsTextSize() { return labelsTextSize; }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }

    public float getLegendTextSize() { return legendTextSize; }

    public void setLegendTextSize(float size) { legendTextSize = size; }

    /** Accepted for the callers; this chart draws no chart title. */
    public void setChartTitleTextSize(float size) { }

    public boolean isShowLegend() { return showLegend; }

    public void setShowLegend(boolean b) { showLegend = b; }

    public boolean isFitLegend() { return fitLegend; }

    /** The legend grows to hold all its rows. */
    public void setFitLegend(boolean b) { fitLegend = b; }

    public int getLegendHeight() { return legendHeight; }

    public void setLegendHeight(int px) { legendHeight = px; }

    /** Accepted for the callers, which only ever turn zoom off; there is no zoom. */
    public void setZoomEnabled(boolean b) { }

    /** Accepted for the callers, which only ever hide them; there are no zoom buttons. */
    public void setZoomButtonsVisible(boolean b) { }

    public int getAxesColor() { return axesColor; }

    public void setAxesColor(int color) { axesColor = color; }

    /** Colour of the axis title; tick labels are drawn in grey and legend texts in series colours. */
    public int getLabelsColor() { return labelsColor; }

    public void setLabelsColor(int color) { labelsColor = color; }

    /** Horizontal grid lines on every Y scale and vertical ones at the X labels. */
    public void setShowGrid(boolean b) { gridXAll = gridY = b; gridX.clear(); }

    /** Horizontal grid lines at the Y labels of one scale. */
    public void setShowGridX(boolean b, int scale) { gridX.put(scale, b); }

    public boolean isShowGridX(int scale) {
        Boolean b = gridX.get(scale);
        return b == null ? gridXAll : b;
    }

    public boolean isShowGridY() { return gridY; }

    /** Vertical grid lines at the X labels. */
    public void setShowGridY(boolean b) { gridY = b; }

    public boolean isShowLabels() { return showLabels; }

    public void setShowLabels(boolean b) { showLabels = b; }

    public boolean isApplyBackgroundColor() { return applyBackground; }

    public void setApplyBackgroundColor(boolean b) { applyBackground = b; }

    public int getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(int color) { backgroundColor = color; }

    public boolean isClickEnabled() { return clickEnabled; }

    /** Touches go on to the View's own click handling (its OnClickListener). */
    public void setClickEnabled(boolean b) { clickEnabled = b; }

    public boolean isInScroll() { return inScroll; }

    /** The view draws over its whole measured size. */
    public void setInScroll(boolean b) { inScroll = b; }

    /** {top, left, bottom, right} in pixels, between the view edge and the plot area. */
    public int[] getMargins() { return margins; }

    public void setMargins(int[] m) { margins = m; }
}
