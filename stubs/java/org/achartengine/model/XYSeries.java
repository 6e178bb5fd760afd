// Stand-in for the achartengine chart library, written from this project's calls.
package org.achartengine.model;

/**
 * Points in insertion order (index 0 is the first added; repeated x values are kept), on a Y
 * scale: 0 is the left axis, 1 the second one.
 */
public class XYSeries {
    private String title;
    private final int scale;
    private double[] xs = new double[16], ys = new double[16];
    private int n;

    public XYSeries(String title) { this(title, 0); }

    public XYSeries(String title, int scaleNumber) { this.title = title; scale = scaleNumber; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int getScaleNumber() { return scale; }

    public synchronized void add(double x, double y) {
        if (n == xs.length) {
            xs = java.util.Arrays.copyOf(xs, n * 2);
            ys = java.util.Arrays.copyOf(ys, n * 2);
        }
        xs[n] = x;
        ys[n++] = y;
    }

    public synchronized void clear() { n = 0; }

    public synchronized int getItemCount() { return n; }

    public synchronized double getX(int i) { check(i); return xs[i]; }

    public synchronized double getY(int i) { check(i); return ys[i]; }

    private void check(int i) {
        if (i < 0 || i >= n) throw new IndexOutOfBoundsException("index " + i + ", count " + n);
    }

    /** Smallest x of all points; +infinity when empty. */
    public synchronized double getMinX() {
        double m = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) m = Math.min(m, xs[i]);
        return m;
    }

    /** Largest x of all points; -infinity when empty. */
    public synchronized double getMaxX() {
        double m = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) m = Math.max(m, xs[i]);
        return m;
    }
}
