/*
 * Android bound service that keeps one Bluetooth sensor link per SensorDescriptor in a concurrent
 * map, each entry a Definition holding the Sensor, a Timer, its polling tasks, request flags and
 * stored measurements. connect or register creates the entry. connect also schedules a task that
 * calls startConnection every 5 s until the link is up; startConnection then initializes the
 * sensor and schedules keep-alive, battery, temperature and close-value polling. Every poll goes
 * through RequestRunner, which locks the Sensor, sends one request and posts results as local
 * broadcasts, or ACTION_DISCONNECT when the link is down. Most per-descriptor methods expect that
 * entry to exist already.
 */
package net.obmetra.balance.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.sharedpreferences.Pref;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.NotificationHelper;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.activity.Preferences;
import net.obmetra.balance.bluetooth.BluetoothStream;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.Sensor;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.SetValueSensor;

public class SensorService extends Service {
    static final String TAG = SensorService.class.getSimpleName();
    /**
     * When true, debug lines are written to the log.
     */
    static final boolean D = true;

    public static final String ACTION_TEMPERATURE
            = "net.obmetra.balance.action.TEMPERATURE";
    public static final String ACTION_ATMVALUE
            = "net.obmetra.balance.action.ATMVALUE";
    public static final String ACTION_OPENVALUE
            = "net.obmetra.balance.action.OPENVALUE";
    public static final String ACTION_GETDATA
            = "net.obmetra.balance.action.GETDATA";
    public static final String ACTION_DISCONNECT
            = "net.obmetra.balance.action.DISCONNECT";

    /**
     * Periods in milliseconds for Timer.scheduleAtFixedRate.
     */
    static final int INTERVAL_AUTOCONNECT = 5000;   // 5s
    static final int INTERVAL_TEMPERATURE = 2000;   // 2s
    static final int INTERVAL_BATTERY = 10 * 1000; // 10s
    static final int INTERVAL_KEEPALIVE = 2000;     // 2s
    /**
     * The close-value poll runs every 500 ms, the fastest of the polling tasks.
     */
    static final int INTERVAL_CLOSEVALUE = 500;

	@Bean
	NotificationHelper notificationHelper;

	LocalBroadcastManager localBroadcastManager;

	@Inject
	DataSerializer ds;

	@Pref
	BalancePrefs_ prefs;

	// map a device to a sensor communication module
	ConcurrentMap<SensorDescriptor, Definition> sensors = null;

	/**
	 * Allows one stream at a time, so a new sound can stop one still playing. connectSound and
	 * disconnectSound hold the ids that load returns.
	 */
	private SoundPool soundPool;
	private int connectSound;
	private int disconnectSound;

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Created here, so every other method relies on onCreate having run first.
		sensors = new ConcurrentHashMap<>();


		Preferences.syncUnitsWithPrefs(prefs);

		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		connectSound = soundPool.load(this, R.raw.connect, 1);
		disconnectSound = soundPool.load(this, R.raw.disconnect, 1);

		if (D) Log.d(TAG, "----> Service started");
	}

	/**
	 * Runs once the injected fields are filled, so ds is usable here.
	 */
	@org.androidannotations.annotations.AfterInject
	void afterInject() {
		ds.loadDynamicData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		notificationHelper.hide();
		// For each entry, the timer is cancelled, which stops all its tasks. The disconnect sound
		// plays only if the link was up. Then the connection is cleared, the stream closed and the
		// sensor freed.
		for (Definition definition : sensors.values()) {
			definition.timerTasks = null;
			if (definition.timer != null)
				definition.timer.cancel();
			if (definition.sensor != null) {
				if (definition.sensor.isConnectionEstablished()) {
					soundPool.play(disconnectSound, 1f, 1f, 3, 0, 1f);
				}
				definition.sensor.clearSensorConnection();
				definition.sensor.getStream().closeConnection();
				definition.sensor.free();
			}
		}
		if (D) Log.d(TAG, "----> Service stopped");
	}

	/*       Access to service        */

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public SensorService getService() {
			return SensorService.this;
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

	/*       Interface to activities       */

	public boolean isConnected(SensorDescriptor descriptor) {
		// Holds the map lock so a concurrent connect cannot be part-way through creating the
		// entry. An unknown descriptor or missing sensor gives false.
		synchronized (sensors) {
			Definition definition = sensors.get(descriptor);
			if (definition != null && definition.sensor != null) {
				return definition.sensor.isConnectionEstablished();
			}
			return false;
		}
	}

	public void requestAverageATMValue(SensorDescriptor descriptor) {
		// With sendData false, the ACTION_ATMVALUE broadcast carries only the descriptor and no
		// MeasurementData.
		new RequestRunner(descriptor, ACTION_ATMVALUE) {
			@Override
			public void request(Sensor sensor) {
				sensor.onRequestAverageATMValue(8);
			}
		}.run();
	}

	public void requestAverageOpenValue(SensorDescriptor descriptor) {
		new RequestRunner(descriptor, ACTION_OPENVALUE) {
			@Override
			public void request(Sensor sensor) {
				sensor.onRequestAverageOpenValue();
			}
		}.run();
	}

	public void requestAverageCloseValue(SensorDescriptor descriptor) {
		// A null or unknown descriptor returns quietly. Nothing is requested here: the flag is
		// read by the close-value task every 500 ms, and clearing the filter first makes the
		// averaging start fresh.
		if (descriptor == null || sensors.get(descriptor) == null)
			return;
		// clear the diff pressure filter
		sensors.get(descriptor).sensor.clearDiffFilter();
		// turn on constant check values
		sensors.get(descriptor).sendCloseValue = true;
	}

	public void cancelAverageCloseValue(SensorDescriptor descriptor) {
		if (descriptor == null || sensors.get(descriptor) == null)
			return;
		// turn off constant check values
		sensors.get(descriptor).sendCloseValue = false;
	}

	/**
	 * The flag is read by the temperature task, which runs every 2 s.
	 */
	public void requestTemperature(SensorDescriptor descriptor) {
		if (descriptor == null || sensors.get(descriptor) == null)
			return;
		sensors.get(descriptor).sendTemperature = true;
	}

	public void cancelTemperature(SensorDescriptor descriptor) {
		if (descriptor == null || sensors.get(descriptor) == null)
			return;
		sensors.get(descriptor).sendTemperature = false;
	}

	protected void requestBatteryStatus(SensorDescriptor descriptor) {
		// Uses sendData true with no action, so the result also goes out as ACTION_GETDATA.
		new RequestRunner(descriptor) {

			@Override
			public void request(Sensor sensor) {
				sensor.onRequestBatteryStatus();
				SensorData sd = sensor.getData();
				// Remaining fraction = (capacity − used) / capacity, for example (100 − 25) / 100
				// = 0.75. A zero capacity skips the update, which avoids dividing by zero.
				if (sd.getBatteryCapacity() != 0) {
					notificationHelper
							.progressUpdate((float) (sd.getBatteryCapacity() - sd.getBatteryUsed())
									/ sd.getBatteryCapacity());
				}
			}

		}.run();
	}

	protected void requestKeepAlive(SensorDescriptor descriptor) {
		// With no action and sendData false, nothing is broadcast unless the link is found down.
		new RequestRunner(descriptor, false) {

			@Override
			public void request(Sensor sensor) {
				sensor.onRequestKeepAlive();
			}

		}.run();
	}

	/**
	 * Creates the entry and its timer without starting auto-connect.
	 */
	public void register(SensorDescriptor descriptor) {
		connect(descriptor, false);
	}

	public void connect(SensorDescriptor descriptor) {
		connect(descriptor, true);
	}

	public void connect(final SensorDescriptor descriptor, boolean periodic) {
		// Creating under the lock keeps one Definition per descriptor. Later calls reuse it, but
		// each periodic call adds another auto-connect task to the same timer.
		synchronized (sensors) {
			if (!sensors.containsKey(descriptor)) {
				// create a stream to device
				BluetoothStream stream = new BluetoothStream(descriptor.getMacAddress());
				Sensor sensor = new Sensor(stream);
				Definition definition = new Definition();
				definition.sensor = sensor;
				definition.timer = new Timer();
				sensors.put(descriptor, definition);
			}
		}

		Timer timer = sensors.get(descriptor).timer;

		// Retries the connection and cancels itself once the link is up. cancel returns false if
		// the task was already cancelled.
		TimerTask autoConnectTask = new TimerTask() {
			@Override
			public void run() {
				startConnection(descriptor);
				if (sensors.get(descriptor).sensor.isConnectionEstablished()) {
					// Remove me from pool
					if (!cancel()) {
						Log.e(TAG,
								"Failed to stop autoconnect task!");
					} else {
						Log.i(TAG, "Task stopped");
					}
				}
			};
		};

		// schedule
		if (periodic) {
			// The first attempt runs at once, then every 5000 ms.
			timer.scheduleAtFixedRate(autoConnectTask, 0, INTERVAL_AUTOCONNECT);
		}
	}

	protected void startConnection(SensorDescriptor descriptor) {
		Sensor sensor;
		// The map lock is held only for the lookup. The Sensor lock then serializes this method
		// with RequestRunner.
		synchronized (sensors) {
			sensor = sensors.get(descriptor).sensor;
		}
		synchronized (sensor) {
			// On reconnect, the old link is dropped and its polling tasks cancelled so
			// setupPeriodicTasks does not run duplicates.
			if (sensor.isConnectionEstablished()) {
				sensor.clearSensorConnection();
				cancelPeriodicTasks(descriptor);
			}
			Log.d(SensorService.class.getName(), "Open stream connection");
			sensor.getStream().openConnection();
			if (sensor.getStream().isConnected()) {
				sensor.onRequestInitialize();
                // If initialization fails, the method returns with the stream open, and the next
                // auto-connect tick tries again.
                if (!sensor.isConnectionEstablished()) {
                    return;
                }
				// The order is: stabilize, broadcast the initial data, start polling, then show
				// the notification and play the sound.
				stabilizePressure(descriptor, true);
				sendData(sensor.getData(), descriptor);
				setupPeriodicTasks(descriptor);
				Log.d(SensorService.class.getName(), "Stream connected");
				onSensorConnected(descriptor, sensor.getData().getSensorName());
			}
		}
	}

	void onSensorConnected(SensorDescriptor descriptor, String sensorName) {
		notificationHelper.show(descriptor, sensorName);
		soundPool.play(connectSound, 1f, 1f, 3, 0, 1f);
	}

	/**
	 * Clears the link and cancels polling, but the entry and its Timer stay in the map, so a later
	 * connect reuses them.
	 */
	public void stop(SensorDescriptor descriptor) {
		Sensor sensor = sensors.get(descriptor).sensor;
		prefs.show_measurement_in_navigation().put(false);
		localBroadcastManager.sendBroadcast(new Intent(ACTION_DISCONNECT));
		if (sensor.isConnectionEstablished()) {
			soundPool.play(disconnectSound, 1f, 1f, 3, 0, 1f);
		}
		sensor.clearSensorConnection();
		cancelPeriodicTasks(descriptor);
	}

	/**
	 * Only the tasks are cancelled. The Timer itself stays usable for new schedules.
	 */
	private void cancelPeriodicTasks(SensorDescriptor descriptor) {
		notificationHelper.hide();
		for (TimerTask tt : sensors.get(descriptor).timerTasks) {
			tt.cancel();
		}
	}

	/**
	 * All four tasks share one Timer thread, so they run one after another and a slow request
	 * delays the rest. The start delays of 10, 20, 30 and 35 ms stagger their first runs.
	 */
	private void setupPeriodicTasks(final SensorDescriptor desc) {
		Timer timer = sensors.get(desc).timer;
		TimerTask ka = new TimerTask() {
			@Override
			public void run() {
				requestKeepAlive(desc);
			}
		};
		TimerTask bs = new TimerTask() {
			@Override
			public void run() {
				requestBatteryStatus(desc);
			}
		};
		TimerTask temp = new TimerTask() {
			@Override
			public void run() {
				// Broadcasts ACTION_TEMPERATURE with current data every 2 s even when the flag is
				// off. Only these broadcasts are added to the store.
				new RequestRunner(desc, ACTION_TEMPERATURE, true) {
					@Override
					public void request(Sensor sensor) {
						// only request temperature
						// while it is enabled
						if (sensors.get(desc).sendTemperature)
							sensor.onRequestTemperature();
					}
				}.run();
			}
		};
		TimerTask closeValue = new TimerTask() {
			@Override
			public void run() {
				// Broadcasts ACTION_GETDATA every 500 ms whether or not the flag is set.
				new RequestRunner(desc) {
					@Override
					public void request(Sensor sensor) {
						// only request close value
						// while it is enabled
						if (sensors.get(desc).sendCloseValue)
							sensor.onRequestAverageCloseValue();
					}
				}.run();
			}
		};

		timer.scheduleAtFixedRate(ka, 10, INTERVAL_KEEPALIVE);
		timer.scheduleAtFixedRate(bs, 20, INTERVAL_BATTERY);
		timer.scheduleAtFixedRate(temp, 30, INTERVAL_TEMPERATURE);
		timer.scheduleAtFixedRate(closeValue, 35, INTERVAL_CLOSEVALUE);
		List<TimerTask> tasks = new ArrayList<TimerTask>();

		tasks.add(temp);
		tasks.add(bs);
		tasks.add(ka);
		tasks.add(closeValue);

		// Replacing the list lets cancelPeriodicTasks see the tasks that are running now.
		sensors.get(desc).timerTasks = tasks;
	}

	private void sendData(SensorData data, SensorDescriptor descriptor) {
		sendData(data, descriptor, null);
	}

	private void sendData(SensorData data, SensorDescriptor descriptor,
			String actionName) {
		// The action stays ACTION_GETDATA unless actionName replaces it.
		Intent intent = new Intent(ACTION_GETDATA);
		
		if (actionName != null) {
			intent.setAction(actionName);
		}
		if (data != null) {
			Definition def = this.sensors.get(descriptor);

			// The reference time is set by the first non-null data for this entry of any action,
			// not only temperature.
			if (def.firstTemperatureRecieved == null) {
				def.firstTemperatureRecieved = new Date();
			}
			// Elapsed time is held as a Date whose epoch milliseconds equal the elapsed ms. For
			// example, a first reading at 10 000 ms and now at 12 500 ms gives Date(2500).
			Date passedDate = new 
					Date(new Date().getTime() - def.firstTemperatureRecieved.getTime());
			
			MeasurementData measurementData = new MeasurementData(
					def.valveData, data, passedDate);
			
			if (ACTION_TEMPERATURE.equals(actionName)) {
				// The store is appended to under its own lock while cloneDataRepository copies
				// under the same lock.
				synchronized (def.store) {
					def.store.add(measurementData);
				}
			}
			
			intent.putExtra(MeasurementData.EXTRA, measurementData);
			// Keeps the latest reading for getSensorData.
			def.sensorData = data;
		}
		
		// Receivers use the descriptor to tell devices apart.
		intent.putExtra("net.obmetra.balance.SensorDescriptor.EXTRA", descriptor);
		localBroadcastManager.sendBroadcast(intent);
	}

	public List<MeasurementData> cloneDataRepository(SensorDescriptor descriptor) {
		// Returns a copy, so the caller can iterate while the Timer thread keeps appending.
		synchronized (sensors.get(descriptor).store) {
			return new ArrayList<MeasurementData>(sensors.get(descriptor).store);
		}
	}

	public SensorData getSensorData(SensorDescriptor descriptor) {
		return sensors.get(descriptor).sensorData;
	}

	public void setValveData(SensorDescriptor descriptor, ValveData data) {
		sensors.get(descriptor).valveData = data;
	}

	public ValveData getValveData(SensorDescriptor descriptor) {
		return sensors.get(descriptor).valveData;
	}

	public SetValueSensor getSetValue(SensorDescriptor descriptor) {
		return sensors.get(descriptor).setValue;
	}

	public void setSetValue(SensorDescriptor descriptor, SetValueSensor v) {
		sensors.get(descriptor).setValue = v;
	}

	public void stabilizePressure(SensorDescriptor descriptor,
			boolean shouldStabilize) {
		if (sensors.containsKey(descriptor)) {
			sensors.get(descriptor).sensor.stabilizePressure(shouldStabilize);
		}
	}

	public void calculateFlowOnRequied(SensorDescriptor descriptor,
			double requiredFlow) {
		if (!sensors.containsKey(descriptor))
			return;
		
		// diff = sqrt(|dp| / 1000), with dp from Measurer.getDiffPressure on the latest data. For
		// example, dp 4000 gives sqrt(4) = 2, and a required flow of 10 then gives kv 5.
		double diff = Math.sqrt(Math.abs(Measurer
				.getDiffPressure(sensors.get(descriptor).sensor.getData()) / 1000.0));
		// A zero pressure difference gives kv 0. valveData must have been set through
		// setValveData.
		double kv = (diff > 0) ? (requiredFlow / diff) : 0;
		double valvePosition = sensors.get(descriptor).valveData.findPosition(kv);
		sensors.get(descriptor).valveData.setKv(kv);
		sensors.get(descriptor).valveData.setPosition(valvePosition);
	}

	/**
	 * Wraps one sensor request. run executes synchronously on the calling thread, either the Timer
	 * thread or an activity's thread.
	 */
	abstract class RequestRunner {
		private SensorDescriptor desc;
		private boolean sendData;
		private String action = null;

		public RequestRunner(SensorDescriptor desc, String action,
				boolean sendData) {
			this.desc = desc;
			this.action = action;
			this.sendData = sendData;
		}

		public RequestRunner(SensorDescriptor desc, boolean sendData) {
			this(desc, null, sendData);
		}

		public RequestRunner(SensorDescriptor desc) {
			this(desc, null, true);
		}

		public RequestRunner(SensorDescriptor desc, String action) {
			this(desc, action, false);
		}

		public void run() {

			Sensor sensor = sensors.get(desc).sensor;
			if (sensor == null) {
				// should never happen!
				Log.e(TAG, "Request to unknown sensor! " + desc);
				return;
			}
			// Locking on the Sensor keeps requests from different threads from interleaving on the
			// stream.
			synchronized (sensor) {
				if (sensor.isConnectionEstablished()) {
					request(sensor);
					SensorData sData = null;
					if (sendData) {
						sData = sensor.getData();
					}
					// If sendData is true, the current data is attached. If only an action is
					// given, the intent carries the descriptor but no data. If neither is set,
					// nothing is sent.
					if (sendData || action != null) {
						sendData(sData, desc, action);
					}
				} else {
					// When the link is down, request is skipped and only ACTION_DISCONNECT goes
					// out.
					localBroadcastManager.sendBroadcast(new Intent(
							ACTION_DISCONNECT));
				}
			}
		}

		public abstract void request(Sensor sensor);
	}

	/**
	 * Holds the state of one device, read by the Timer thread and written by activity calls.
	 */
	private static class Definition {
		Sensor sensor;
		Timer timer;
		/**
		 * Starts empty, so cancelPeriodicTasks before the first setup has nothing to cancel.
		 */
		List<TimerTask> timerTasks = new ArrayList<TimerTask>();
		boolean sendTemperature = false;
		boolean sendCloseValue = false;
		List<MeasurementData> store = Collections
				.synchronizedList(new ArrayList<MeasurementData>());
		SensorData sensorData;
		ValveData valveData;
		SetValueSensor setValue;
		Date firstTemperatureRecieved = null;
	}

}
