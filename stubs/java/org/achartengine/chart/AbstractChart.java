// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

import org.achartengine.renderer.DefaultRenderer;

/** A chart that draws itself into a rectangle of a Canvas. */
public abstract class AbstractChart implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /**
     * Fills (x, y, x + width, y + height) with color, or with the renderer's background colour
     * when newColor is false. Leaves the paint filling in that colour.
     */
    protected void drawBackground(DefaultRenderer renderer, Canvas canvas, int x, int y, int width,
            int height, Paint paint, boolean newColor, int color) {
        paint.setColor(newColor ? color : renderer.getBackgroundColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /** Draws text with its baseline at (x, y), rotated by extraAngle degrees about that point. */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint,
            float extraAngle) {
        if (extraAngle != 0) {
            canvas.save();
            canvas.rotate(extraAngle, x, y);
        }
        canvas.drawText(text, x, y, paint);
        if (extraAngle != 0) canvas.restore();
    }
}
