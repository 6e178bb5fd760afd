/*
 * View that always measures to zero width and height, taking no layout space.
 */
package net.obmetra.balance;

import android.content.Context;
import android.view.View;

class DummyView extends View {

    public DummyView(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0); // size invisible!!
    }
}
