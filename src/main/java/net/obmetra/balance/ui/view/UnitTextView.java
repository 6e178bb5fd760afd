/*
 * A caption drawn as the text, a comma, a unit and a colon, so "Flow" with unit "l/h" reads "Flow,
 * l/h:". The bare text, the buffer type and the unit are kept so that either part can change and
 * the label is redrawn.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that appends ", " + unit + ":" to a text.
 * 
 */
public class UnitTextView extends TextView {
	private static final String COMMA = ", ";
	private static final String COLON = ":";
	String text;
	/**
	 * Shown until setUnitText is called.
	 */
	String unit = "--";
	BufferType type = BufferType.NORMAL;

	public UnitTextView(final Context context) {
		super(context);
	}

	public UnitTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Field initializers run only after the TextView constructor returns, so any text set
		// during that constructor was drawn while unit was still null; this redraws the stored
		// text with "--".
		setText(text, type);
	}

	@Override
	public void setText(final CharSequence text, final BufferType type) {
		this.text = text.toString();
		this.type = type;
		super.setText(this.text + COMMA + unit + COLON, type);
	}

	public void setUnitText(String unit) {
		this.unit = unit;
		// Reuses the stored bare text, so the old unit is swapped out rather than appended.
		setText(text, type);
	}
}
