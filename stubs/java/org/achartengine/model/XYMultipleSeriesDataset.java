// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of a chart, paired by index with the renderer's series renderers. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public void addSeries(XYSeries s) { series.add(s); }

    public XYSeries getSeriesAt(int i) { return series.get(i); }

    public int getSeriesCount() { return series.size(); }

    public void removeAllSeries() { series.clear(); }
}
