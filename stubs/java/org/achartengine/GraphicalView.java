// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomListener;

/** A View that draws a chart over its whole area and pans it by touch. */
public class GraphicalView extends View {
    private final AbstractChart chart;
    private final XYChart xy;
    private final Paint paint = new Paint();
    private final List<PanListener> panListeners = new ArrayList<PanListener>();
    private float downX = Float.NaN, downY = Float.NaN, lastX, lastY;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
        xy = chart instanceof XYChart ? (XYChart) chart : null;
    }

    private XYMultipleSeriesRenderer renderer() { return xy == null ? null : xy.getRenderer(); }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer();
        boolean scroll = r != null && r.isInScroll();
        chart.draw(canvas, 0, 0, scroll ? getMeasuredWidth() : getWidth(),
                scroll ? getMeasuredHeight() : getHeight(), paint);
    }

    /**
     * Remembers where a touch went down; pans on move when the renderer lets pan (then tells the
     * PanListeners and repaints). When clicks are enabled the event goes on to View's own
     * handling, which calls the OnClickListener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer r = renderer();
        boolean pan = r != null && (r.isPanXEnabled() || r.isPanYEnabled());
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pan
                && (x != lastX || y != lastY)) {
            xy.pan(lastX, lastY, x, y);
            for (PanListener l : panListeners) l.panApplied();
            repaint();
        }
        lastX = x;
        lastY = y;
        if (pan && !r.isClickEnabled()) return true;
        return super.onTouchEvent(event);
    }

    /** The point drawn nearest to where the last touch went down, or null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return xy == null || Float.isNaN(downX) ? null
                : xy.getSeriesAndPointForScreenCoordinate(downX, downY);
    }

    /** Redraws on the UI thread; callable from any thread. */
    public void repaint() { post(this::invalidate); }

    public void addPanListener(PanListener listener) { panListeners.add(listener); }

    /** Accepted for the callers; the charts have zoom turned off, so there is nothing to report. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) { }

    /** An image of the view at its current size. */
    public Bitmap toBitmap() {
        Bitmap b = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(b));
        return b;
    }
}
