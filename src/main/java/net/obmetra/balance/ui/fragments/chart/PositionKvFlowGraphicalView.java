package net.obmetra.balance.ui.fragments.chart;

import android.content.Context;
import android.view.MotionEvent;

import net.obmetra.balance.Method;
import net.obmetra.balance.PositionChangedEvent;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;

/**
 * Touch handling that moves the position point along the kv curve.
 */
class PositionKvFlowGraphicalView extends GraphicalView {
    private final ChartFragment chartFragment;

    public PositionKvFlowGraphicalView(ChartFragment chartFragment, Context context,
                                       LineChart chart) { super(context, chart); this.chartFragment = chartFragment; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is still consumed so nothing else reacts to it.
        if (chartFragment.method == Method.METHOD2) {
            // в методе 2 перемещать поз-ль нельзя
            return true;
        }

        float touchX = event.getX(0);
        float touchY = event.getY(0);

        // Only the first pointer is used, and its Y is discarded. Touches whose X falls outside
        // the axis range are ignored, and kv is taken from the curve at that X.
        double[] xy = chartFragment.chart.toRealPoint(touchX, touchY);

        // скипаем обработку новой точки при выходе за границы
        if (xy[0] < chartFragment.chart.getRenderer().getXAxisMin()
                || xy[0] > chartFragment.chart.getRenderer().getXAxisMax())
            return true;

        // значения кв лежат на кривой, поэтому просчитываем по позе
        chartFragment.valve.setPosition(xy[0]);
        // получить кв по позе, установить поз-лю
        xy[1] = chartFragment.valve.findKv(xy[0]);

        // установить кв поз-ля в графике, чтобы обновилась кривая
        chartFragment.valve.setFactorFromDisplay(xy[1]);

        // The series always holds exactly one point, which the chart reads as item 0.
        chartFragment.posSeries.clear();
        chartFragment.posSeries.add(xy[0], xy[1]);

        // Listeners are told before the repaint is requested.
        chartFragment.bus.post(new PositionChangedEvent(xy[0], xy[1]));

        repaint();
        return true;
    }
}
