package net.obmetra.balance.ui.fragments.graphs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.obmetra.balance.Utils;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Time chart that, after the base drawing, lets the fragment paint over it and then draws the
 * graph name box at top centre.
 */
class GraphChart extends TimeChart {
    private static final long serialVersionUID = 1L;
    private final GraphFragment graphFragment;

    /**
     * The constructor.
     *
     * @param dataset  the multiple series dataset
     * @param renderer the multiple series renderer
     */
    public GraphChart(GraphFragment graphFragment, XYMultipleSeriesDataset dataset,
                      XYMultipleSeriesRenderer renderer) {

        super(dataset, renderer);
        this.graphFragment = graphFragment;
    }

    /**
     * The graphical representation of the labels on the Y axis.
     *
     * @param label the label to be displayed
     * @return the label
     */
    protected String getLabel(double label) {
        return Utils.formatDouble2(label);
    }

    /**
     * Draws a series.
     *
     * @param canvas the canvas to paint to
     * @param paint  the paint to be used for drawing
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        super.draw(canvas, x, y, width, height, paint);

        // The fragment callback paints over the series, and the name box is drawn over both.
        graphFragment.drawCallback(canvas, x, y, width, height, paint);

        drawGraphName(canvas, x, y, width, paint);
    }

    private void drawGraphName(Canvas canvas, int x, int y, int width, Paint paint) {
        Rect nameRect = new Rect();
        // graphFragment.name must not be null here.
        paint.getTextBounds(graphFragment.name, 0, graphFragment.name.length(), nameRect);

        // Example: x 0, width 400 and name width 80 give nameLeft 160. The box then spans 154 to
        // 246 and the text starts at 157.
        int nameLeft = x + width/2 - nameRect.width()/2;
        int nameTop = y + nameRect.height();

        // The same rectangle is filled white, then stroked light grey. The paint's style, colour
        // and alignment are left changed.
        paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(nameLeft - 6, y, nameLeft + nameRect.width() + 6, nameTop + 9, paint);

        paint.setColor(Color.LTGRAY); paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(nameLeft - 6, y, nameLeft + nameRect.width() + 6, nameTop + 9, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(graphFragment.name, nameLeft - 3, nameTop + 3, paint);
    }

    /**
     * Returns the date format pattern to be used, for example in the chart labels.
     *
     * @param start the start range value
     * @param end   the end range value
     * @return the date format pattern
     */
    @Override
    protected DateFormat getDateFormat(double start, double end) {
        // Span below 20000 ms (20 s) uses mm:ss.S. Below 1 hour uses mm:ss, below 24 hours uses
        // HH:mm:ss, and longer spans also show the day.
        DateFormat format = new SimpleDateFormat("dd HH:mm:ss", Locale.ENGLISH);
        double diff = end - start;
        if (diff < 20 * SEC) {
            format = new SimpleDateFormat("mm:ss.S", Locale.ENGLISH);
        } else if (diff < 1 * HOUR) {
            format = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        } else if (diff < 24 * HOUR) {
            format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        }

        // The labels show UTC clock time of the epoch-millisecond X values, not device local time.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Durations in milliseconds, matching the X values.
     */
    public static final long SEC = 1000;
    public static final long MIN = SEC * 60;
    public static final long HOUR = MIN * 60;
}
