package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that notifies its listener even when the current item is selected again.
 */
public class SelectableSpinner extends Spinner {

	public SelectableSpinner(final Context context) {
		super(context);
	}

	public SelectableSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectableSpinner(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSelection(final int position, final boolean animate) {
		// Checked before super.setSelection, because afterwards the positions always match. The
		// extra callback gets the passed position.
		boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
	}

	@Override
	public void setSelection(final int position) {
		boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
	}
	
}
