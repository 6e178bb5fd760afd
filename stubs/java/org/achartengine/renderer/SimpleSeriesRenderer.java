// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.renderer;

/** How one series is drawn. Every renderer the project makes is an XYSeriesRenderer. */
public abstract class SimpleSeriesRenderer {
    private int color = 0xFF0000FF;
    private boolean chartValues;
    private float valuesSpacing = 5, valuesTextSize = 10;

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public boolean isDisplayChartValues() { return chartValues; }

    /** Writes each point's y value (through the chart's getLabel) above the point. */
    public void setDisplayChartValues(boolean b) { chartValues = b; }

    public float getChartValuesSpacing() { return valuesSpacing; }

    public void setChartValuesSpacing(float px) { valuesSpacing = px; }

    public float getChartValuesTextSize() { return valuesTextSize; }

    public void setChartValuesTextSize(float size) { valuesTextSize = size; }
}
