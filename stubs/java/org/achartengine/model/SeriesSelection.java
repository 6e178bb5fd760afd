// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.model;

/** The data point found under a touch. */
public class SeriesSelection {
    private final double x, y;

    public SeriesSelection(double x, double y) { this.x = x; this.y = y; }

    public double getXValue() { return x; }

    /** The y value of the point. */
    public double getValue() { return y; }
}
