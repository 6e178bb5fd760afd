// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.model;

/** A series whose x values are epoch milliseconds. */
public class TimeSeries extends XYSeries {
    public TimeSeries(String title) { super(title); }
}
