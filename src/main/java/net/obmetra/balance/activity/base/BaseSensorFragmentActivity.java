package net.obmetra.balance.activity.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import net.obmetra.balance.SensorManager;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.service.SensorService_;

/**
 * Screen bound to the sensor service while it is in front (onResume to onPause). getService() is
 * null until onServiceConnected() is first called; each return to the screen binds again and calls
 * onServiceConnected() again.
 */
public class BaseSensorFragmentActivity extends NavigatableFragmentActivity {

	protected SensorManager sensorManager;

	private SensorService service;

	private boolean keepScreenOn;

	/**
	 * Called from the constructor of a screen that shows the sensor's readings: it keeps the
	 * screen on while it is shown.
	 */
	protected void init(boolean keepScreenOn) {
		this.keepScreenOn = keepScreenOn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		sensorManager = SensorManager_.getInstance_(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindService(new Intent(this, SensorService_.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(connection);
	}

	public SensorService getService() {
		return service;
	}

	/**
	 * Hook: the service is bound and getService() can be used.
	 */
	protected void onServiceConnected() {
	}

	protected LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Registers the current sensor with the service at once and keeps connecting to it until it
	 * answers.
	 */
	protected void connect() {
		getService().connect(sensorManager.getCurrent());
	}

	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((SensorService.LocalBinder) binder).getService();
			BaseSensorFragmentActivity.this.onServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};
}
