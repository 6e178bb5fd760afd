package net.obmetra.balance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.ui.fragments.ZeroingFragment;
import net.obmetra.balance.ui.fragments.ZeroingFragment_;

/**
 * Hosts the zeroing fragment: it forwards the fragment's request for an average open value to
 * the sensor service and finishes with the fragment's result and the extra "method" (the method
 * the measurement screen opens with).
 */
public class Zeroing extends BaseSensorFragmentActivity {

	static final String ZEROING_TAG = "zeroing";

	net.obmetra.balance.natives.ValveData data;
	Method method = Method.METHOD1;

	Bus bus;

	ZeroingFragment zeroingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity gets its restored fragment back instead of stacking a second one.
		zeroingFragment = (ZeroingFragment) fm.findFragmentByTag(ZEROING_TAG);
		if (zeroingFragment == null) {
			zeroingFragment = ZeroingFragment_.builder().method(method).data(data).build();
			fm.beginTransaction().add(android.R.id.content, zeroingFragment, ZEROING_TAG).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bus.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Override
	protected void onServiceConnected() {
		// setConnected touches the fragment's views, so they must exist first.
		getSupportFragmentManager().executePendingTransactions();
		if (zeroingFragment.getView() != null) {
			zeroingFragment.setConnected(getService().isConnected(sensorManager.getCurrent()));
		}
	}

	@Subscribe
	public void onRequestAverageOpenValue(ZeroingFragment.RequestAverageOpenValueEvent event) {
		if (getService() != null) {
			getService().requestAverageOpenValue(sensorManager.getCurrent());
		}
	}

	@Subscribe
	public void onZeroingFinished(ZeroingFragment.ZeroingFinishedEvent event) {
		setResult(event.result, new Intent().putExtra("method", method));
		finish();
	}
}
