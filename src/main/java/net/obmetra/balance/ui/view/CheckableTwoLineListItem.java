/*
 * A two-line list row that implements Checkable, so a list in choice mode can mark it; the checked
 * state is kept in a field and shown as a light grey background.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TwoLineListItem;

public class CheckableTwoLineListItem extends TwoLineListItem implements
		Checkable {

	/**
	 * Only the background shows this state; the text views are left unchanged.
	 */
	private boolean isChecked;

	public CheckableTwoLineListItem(final Context context) {
		super(context);
	}

	public CheckableTwoLineListItem(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Change the checked state of the view
	 *
	 * @param checked
	 *            The new checked state
	 */
	@Override
	public void setChecked(final boolean checked) {
		isChecked = checked;
		// Unchecking sets no background at all, which also drops any background the row had from
		// its layout.
		setBackgroundDrawable(checked ? new ColorDrawable(0xFFD8D8D8) : null);
	}

	/**
	 * @see Checkable#isChecked()
	 */
	@Override
	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * @see Checkable#toggle()
	 */
	@Override
	public void toggle() {
		// Goes through setChecked so the background stays in step with the flag.
		setChecked(!isChecked);
	}
}
