/*
 * A seek bar listener whose subclasses only need onProgressChanged.
 */
package net.obmetra.balance.ui.view;

import android.widget.SeekBar;

public abstract class OnSeekBarChangeProgressListener implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Empty, so subclasses do not have to implement touch start or stop.
	 */
	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		// do nothing
	}
	
	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// do nothing
	}

}
