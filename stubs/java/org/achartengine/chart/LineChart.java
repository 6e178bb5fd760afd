// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Each series as a polyline through its points in insertion order, optionally filled below. */
public class LineChart extends XYChart {
    private static final long serialVersionUID = 1L;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    void drawSeries(Canvas c, Paint p, float[] pts, XYSeriesRenderer sr, Rect plot) {
        if (pts.length < 4) return;
        Path line = new Path();
        line.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) line.lineTo(pts[i], pts[i + 1]);
        if (sr.isFillBelowLine()) {
            Path fill = new Path(line);
            fill.lineTo(pts[pts.length - 2], plot.bottom);
            fill.lineTo(pts[0], plot.bottom);
            fill.close();
            p.setStyle(Paint.Style.FILL);
            p.setColor(sr.getFillBelowLineColor());
            c.drawPath(fill, p);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sr.getLineWidth());
        p.setColor(sr.getColor());
        c.drawPath(line, p);
    }
}
