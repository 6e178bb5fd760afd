/*
 * A label view whose displayed text always ends in a colon, for field captions.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that appends ":" to a text.
 * 
 */
public class ColonTextView extends TextView {
	private static final String COLON = ":";

	public ColonTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ColonTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColonTextView(final Context context) {
		super(context);
	}

	@Override
	public void setText(final CharSequence text, final BufferType type) {
		// Every public setText overload ends up in this one, so XML text gets the colon too;
		// example "Size" becomes "Size:", and any styling spans are lost in the string
		// concatenation.
		super.setText(text + COLON, type);
	}
}
