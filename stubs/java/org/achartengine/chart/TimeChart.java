// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** A line chart whose x values are epoch milliseconds, labelled as dates or times. */
public class TimeChart extends LineChart {
    private static final long serialVersionUID = 1L;
    /** Label steps in ms, up to one day. */
    private static final double[] STEPS = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1e3, 2e3, 5e3, 1e4,
            15e3, 3e4, 6e4, 12e4, 3e5, 6e5, 9e5, 18e5, 36e5, 72e5, 108e5, 216e5, 432e5, 864e5};
    private String dateFormat;

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    /** SimpleDateFormat pattern of the X labels, used by the default getDateFormat. */
    public void setDateFormat(String format) { dateFormat = format; }

    /** The format of the X labels of an axis spanning start..end (ms). */
    protected DateFormat getDateFormat(double start, double end) {
        if (dateFormat != null) return new SimpleDateFormat(dateFormat);
        return end - start < 864e5 ? DateFormat.getTimeInstance(DateFormat.MEDIUM)
                : DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    @Override
    double xStep(double min, double max, int n) {
        for (double s : STEPS) if (s >= (max - min) / n) return s;
        return super.xStep(min, max, n);
    }

    @Override
    String[] xLabels(double[] ticks, double min, double max) {
        DateFormat f = getDateFormat(min, max);
        String[] s = new String[ticks.length];
        for (int i = 0; i < s.length; i++) s[i] = f.format(new Date(Math.round(ticks[i])));
        return s;
    }
}
