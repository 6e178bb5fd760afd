/*
 * Walks the user through zeroing while showing live valve data. afterViews registers a receiver
 * for sensor samples and one for ACTION_OPENVALUE. The continue button drives onStartZeroing. With
 * no sample seen yet it posts a result of -1. Otherwise the first press shows progress, arms the
 * delayed failure check and asks for the average open value on the bus. A later press, after
 * zeroing has ended, posts the stored result. doFinish and event are the shared state:
 * onZeroingEnd sets them from either the open-value broadcast (RESULT_OK) or the timeout (0).
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.service.SensorReciever;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.ui.view.ValveDescription;

public class ZeroingFragment extends BaseSensorFragment {

	private static final long INTERVAL_TIOMEOUT = 5000;

	BalancePrefs_ prefs;
	Bus bus;

	ImageView zeroingBypassHandle;
	ProgressBar progressBar;
	TextView message;
	Button btnContinue;
	ValveDescription valve_desc;

	/**
	 * Default when no method argument is supplied.
	 */
	Method method = Method.METHOD1;

	ValveData data;

	void afterViews() {
		// Reset on every view binding, so the first sensor sample after recreation runs the
		// connect branch in dataReceiver again.
		isSensorConnected = false;
		registerReciever(dataReceiver);
		registerReciever(openReciever);

		btnContinue.setEnabled(true);

		if (connected)
			btnContinue.setText(R.string.continue2);
		else
			btnContinue.setText(R.string.skip);

		valve_desc.showData(data);

		// METHOD3 hides the valve panel even though showData was already called.
		if (method == Method.METHOD3)
			valve_desc.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, so the bus holds this fragment only while it is resumed.
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	boolean isSensorConnected;

	void onStartZeroing() {
		// Without sensor data there is nothing to zero, so finish right away
		if (!isSensorConnected)
			bus.post(new ZeroingFinishedEvent(-1));
		else if (!doFinish) {
			// Hides the button so it cannot be pressed again until onZeroingEnd shows it.
			btnContinue.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			message.setText(R.string.zeroing_progress);

			onFailDelayed();

			bus.post(new RequestAverageOpenValueEvent());

		} else {
			bus.post(event);
		}
	}

	// Delayed by the generated subclass; fails zeroing if it has not finished by then
	void onFailDelayed() {
		if (!doFinish)
			onZeroingEnd(R.string.zeroing_failed, 0);
	}

	private void onZeroingEnd(int heading, int finishResult) {
		btnContinue.setVisibility(View.VISIBLE);
		message.setText(heading);
		progressBar.setVisibility(View.INVISIBLE);
		// Swaps in the closing animation; the cast below requires that drawable to be an
		// AnimationDrawable.
		zeroingBypassHandle.setBackgroundResource(R.drawable.bypass_handle_close);
		((AnimationDrawable) zeroingBypassHandle.getBackground()).start();
		// Ending makes onFailDelayed a no-op and turns the next button press into posting event.
		doFinish = true;
		event = new ZeroingFinishedEvent(finishResult);
	}

	boolean doFinish = false;
	/**
	 * Result 0 until onZeroingEnd replaces it.
	 */
	ZeroingFinishedEvent event = new ZeroingFinishedEvent(0);

	private boolean connected = false;

	SensorDataReciever dataReceiver = new SensorDataReciever() {

		@Override
		protected void onSensorData(MeasurementData data) {
			// Only the first sample after afterViews enables the button and starts the handle
			// animation; later samples just refresh the text and the valve data.
			if (!isSensorConnected) {
				btnContinue.setEnabled(true);
				isSensorConnected = true;
				// Posted to the view so the animation starts on its thread once the view is ready.
				zeroingBypassHandle.post(new Runnable() {

					@Override
					public void run() {
						((AnimationDrawable) zeroingBypassHandle.getBackground())
								.start();
					}
				});

			}
			btnContinue.setText(R.string.continue2);
			valve_desc.showData(data.valve);
		}
	};

	SensorReciever openReciever = new SensorReciever(SensorService.ACTION_OPENVALUE) {

		@Override
		protected void onAction(Intent data) {
			// Reaching this before the timeout sets doFinish, so the pending failure check does
			// nothing.
			onZeroingEnd(R.string.zeroing_finished, Activity.RESULT_OK);
			prefs.show_measurement_in_navigation().put(true);
		}
	};

	public static class ZeroingFinishedEvent {
		public final int result;

		ZeroingFinishedEvent(int result) {
			this.result = result;
		}
	}

	public static class RequestAverageOpenValueEvent {

	}

	/**
	 * Uses btnContinue, so it may only be called after the views are bound; the same text choice
	 * is repeated in afterViews.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;

		if (connected)
			btnContinue.setText(R.string.continue2);
		else
			btnContinue.setText(R.string.skip);
	}
}
