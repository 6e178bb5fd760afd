package net.obmetra.balance.ui.fragments.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;

import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.ValveData;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Line chart of the kv curve. On top of it, it draws the drive position marker, its value labels
 * on three axes and the design flow line. Only item 0 of chartFragment.posSeries is read.
 */
class PositionKvFlowChart extends LineChart {
	private static final int PADDING = 3;
	private static final long serialVersionUID = 1L;
	private final ChartFragment chartFragment;

    // TODO Менять название графика кв/поток в зависимости от метода и т.п.
    // Руководствоваться именем соответствующей закладки вкл/выкл.

    /**
	 * The constructor.
	 * 
	 * @param dataset
	 *            the multiple series dataset
	 * @param renderer
	 *            the multiple series renderer
	 */
    public PositionKvFlowChart(ChartFragment chartFragment,
                               XYMultipleSeriesDataset dataset,
                               XYMultipleSeriesRenderer renderer) {

        super(dataset, renderer);
        this.chartFragment = chartFragment;
	}

    /**
	 * The graphical representation of the labels on the Y axis.
	 * 
	 * @param label
	 *            the label to be displayed
	 * @return the label
	 */
	protected String getLabel(double label) {
        // Y labels are formatted by the fragment rather than by the chart.
        return chartFragment.computeLabel(label);
	}

    /**
	 * Draws a series.
	 * 
	 * @param canvas
	 *            the canvas to paint to
	 * @param paint
	 *            the paint to be used for drawing
	 */
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		// The base chart is drawn first so every overlay below paints over it.
		super.draw(canvas, x, y, width, height, paint);

        // кривая кв / поток
		paint.setColor(mRenderer.getSeriesRendererAt(1).getColor());
        // If there is no position point, everything after this returns early, including the design
        // flow line.
        if (chartFragment.posSeries.getItemCount() <= 0) return;

		// Only the first position point is used, converted from data values to pixel coordinates.
		double[] posXY = toScreenPoint(new double[] {
                chartFragment.posSeries.getX(0), chartFragment.posSeries.getY(0)});

        // указатель позиции привода
		drawPosKvDashedLines(canvas, paint, posXY);

        // отображать позу на нижней оси
        drawBottomXLabel(canvas, paint, posXY);

		drawLeftYKvLable(canvas, paint, posXY);

		drawRightYFlowLabel(canvas, paint, posXY);

        // This is drawn last, so the design flow line crosses over the labels.
        drawDesignFlow(canvas, paint);
	}

	/**
	 * Рисует пунктиры позиции на кривой кв и потоке
	 */
	private void drawPosKvDashedLines(Canvas canvas, Paint paint, double[] posXY) {
		final Rect r = getScreenR();
		// The paint is shared with the base chart, so its path effect and stroke width are saved
		// here and restored at the end. The colour is left set to series 2.
		PathEffect savedPathEffect = paint.getPathEffect();
        float strokeWidth = paint.getStrokeWidth();

		// Dashes are 8 px on and 10 px off, with phase 20.
		paint.setPathEffect(new DashPathEffect(new float[] { 8, 10 }, 20));
		paint.setStrokeWidth(0.5f);

		// Horizontal dash from the left edge of the plot to the point, in the kv series colour.
		canvas.drawLine(r.left, (int) posXY[1], (int) posXY[0], (int) posXY[1],
				paint);

		// Vertical dash from the bottom of the plot up to the point.
		canvas.drawLine((int) posXY[0], r.bottom, (int) posXY[0], (int) posXY[1],
				paint);

        // поток
        paint.setColor(mRenderer.getSeriesRendererAt(2).getColor());

        // Only the part right of the point is in the flow colour, leading to the right-axis label.
        canvas.drawLine((int) posXY[0], (int) posXY[1], r.right,
                (int) posXY[1], paint);


		paint.setPathEffect(savedPathEffect);
		paint.setStrokeWidth(strokeWidth);
	}

	/**
	 * Рисует заметку со значением потока на правой оси
	 */
	private void drawRightYFlowLabel(Canvas canvas, Paint paint, double[] posXY) {
		Rect r = getScreenR();
        ValveData clv = ValveData.copy(chartFragment.valve);
        // Flow is computed on clv from the corrected kv of the position point and the differential
        // pressure converted by pressureUnitBar.
        clv.setFactorFromDisplay(
                chartFragment.correctKV(chartFragment.posSeries.getY(0)));
        double flow = Measurer.getFlow(clv, chartFragment.pressureUnitBar.calculate(
                chartFragment.diffPressureMbar));
        String rightY = UnitManager.inst().flow().calculateString(flow);

		// Box size comes from the fragment's rightLabelBounds and is not measured here.
		Rect b = chartFragment.rightLabelBounds;
		// With PADDING 3 and label height h, the box top is y - h - 6 and its height is h + 6, so
		// its bottom edge sits on the position line y.
		drawBackground(mRenderer, canvas,
                r.right,
                (int) (posXY[1] - b.height()) - PADDING * 2,
                b.width() + PADDING, b.height() + PADDING * 2, paint, true,
                mRenderer.getSeriesRendererAt(2).getColor());

		paint.setColor(Color.WHITE);
        // вывести текст
        drawText(canvas, rightY,
                r.right + 1,
                (int) posXY[1] - PADDING,
				paint, mRenderer.getXLabelsAngle());
	}

	/**
	 * Рисует заметку со значением кв на левой оси
	 */
	private void drawLeftYKvLable(Canvas canvas, Paint paint, double[] posXY) {
		Rect r = getScreenR();
		Rect b = chartFragment.leftLabelBounds;
		// TODO Разобраться с округлением: лучше в большую сторону.
		String leftY = Utils.formatDouble2(chartFragment.posSeries.getY(0));

		// The left edge is r.left - w - 3 and the width is w + 3, so the box ends exactly at the
		// plot's left edge.
		drawBackground(
				mRenderer,
				canvas,
				r.left - b.width() - PADDING,
				(int) (posXY[1] - b.height()) - PADDING * 2,
				b.width() + PADDING, b.height() + PADDING * 2, paint, true,
				mRenderer.getSeriesRendererAt(1).getColor());

		paint.setColor(Color.WHITE);
		drawText(canvas, leftY, r.left - b.width() - 1, (int) posXY[1]
				- PADDING, paint, mRenderer.getXLabelsAngle());
	}

    /**
     * Рисует заметку с позой на нижней оси
     */
    private void drawBottomXLabel(Canvas canvas, Paint paint, double[] posXY) {
        Rect r = getScreenR();
        Rect b = new Rect();

        // TODO Разобраться с округлением: лучше в большую сторону.
        String bottomX = Utils.formatDouble2(chartFragment.posSeries.getX(0));
        // Unlike the side labels, the bottom label is measured with the current paint on every
        // draw.
        paint.getTextBounds(bottomX, 0, bottomX.length(), b);

        // The box is centred on the point's x. The text baseline is 4/3 of the label text size
        // below the plot bottom.
        drawBackground(
                mRenderer,
                canvas,
                (int) posXY[0] - b.width()/2 - PADDING,
                (int) (r.bottom + mRenderer.getLabelsTextSize() * 4 / 3) - b.height() - PADDING,
                b.width() + PADDING * 2, b.height() + PADDING *2, paint, true,
                mRenderer.getSeriesRendererAt(1).getColor());

        paint.setColor(Color.WHITE);
        drawText(canvas, bottomX, (float) posXY[0] - b.width()/2,
                r.bottom + mRenderer.getLabelsTextSize() * 4 / 3, paint,
                mRenderer.getXLabelsAngle());
    }

    private void drawDesignFlow(Canvas canvas, Paint paint) {
        Rect r = getScreenR();
        // A null designFlow means no line is drawn.
        if (chartFragment.designFlow != null) {
            paint.setColor(chartFragment.chartDesignFlow);
            // Converted with scale index 1, so designFlow is placed against the second Y scale.
            double[] posXY = toScreenPoint(new double[]{0, chartFragment.designFlow}, 1);
            canvas.drawLine(r.left, (int) posXY[1], r.right, (int) posXY[1], paint);
        }
    }
}
