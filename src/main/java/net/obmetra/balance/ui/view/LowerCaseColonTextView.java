/*
 * A caption that lowercases its text and then lets ColonTextView append the colon.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that lowercases any text
 */
public class LowerCaseColonTextView extends ColonTextView {

	public LowerCaseColonTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LowerCaseColonTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public LowerCaseColonTextView(final Context context) {
		super(context);
	}

	@Override
	public void setText(final CharSequence text, final BufferType type) {
		// Lowercasing happens first and the colon is added afterwards, so "Model" becomes
		// "model:". toLowerCase uses the default locale.
		super.setText(text.toString().toLowerCase(), type);
	}
}
