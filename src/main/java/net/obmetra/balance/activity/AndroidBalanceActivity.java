/*
 * Main screen that prepares storage, logging and Bluetooth, binds the sensor service, and opens
 * the valve chooser, zeroing, set-value, device-discovery and measurement screens for the sensor
 * that sensorManager marks as current. The bound service holds valve data and set value per
 * sensor, and each step reads or writes them keyed by sensorManager.getCurrent(). Screens started
 * for a result come back through handlers that take a result code and an intent. The valve chooser
 * replies with a bus event, which arrives only between onResume and onPause. A chosen method other
 * than NONE leads from the chooser to zeroing, and a successful zeroing leads to the measurement
 * screen.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus;
import net.obmetra.balance.Config;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.Method;
import net.obmetra.balance.NotificationHelper;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.NativeLogging;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.FixIdService_;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.service.SensorService_;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment_;
import net.obmetra.balance.xml.SetValueSensor;

public class AndroidBalanceActivity extends MenuProcessingActivity {

    private static final boolean D = false;

    final static String TAG = AndroidBalanceActivity.class.getSimpleName();

    static {
        // Loads the native library when the class is first loaded, so it is in place before
        // onCreate calls the natives helpers; if the library is absent, loading the class fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("sensorcore");
    }

    FileManager fm;

    NotificationHelper notificationHelper;

    Button btnTest, btnStart;

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; it stays null until the
     * asynchronous bind completes.
     */
    SensorService sensorService = null;


    Config cfg;
    Bus bus;
    BalancePrefs_ prefs;

    AndroidBalanceActivity() {
        init(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // At most one warning is shown, because creating the app folder is tried only when
        // external storage is writable.
        if (!fm.extStorageWritable()) {
            Toast.makeText(this, "External storage is not writable", Toast.LENGTH_LONG).show();
        } else if (!fm.createAppFolder()) {
            Toast.makeText(this, "ValveData folder on external storage it not created! Please check, if it is available!", Toast.LENGTH_LONG).show();
        }

        FixIdService_.intent(AndroidBalanceActivity.this).start();

        PreferenceManager.setDefaultValues(this, R.layout.preferences, false);
        // Enum valueOf throws IllegalArgumentException if the stored logging preference is not
        // exactly the name of a LogLvl constant.
        NativeLogging.setLogLvl(NativeLogging.LogLvl.valueOf(prefs.logging().get()));

        // BIND_AUTO_CREATE creates the service if needed; serviceConnection fills sensorService
        // later, and onDestroy unbinds with the same connection object.
        bindService(new Intent(this, SensorService_.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

	@Override
	public void onStart() {
		super.onStart();
        // If BT is not on, request that it be enabled.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, so no prompt is shown; the user's
        // answer comes back with request code 2 to onBluetoothEnabled.
        if (btAdapter != null && !btAdapter.isEnabled()) {
		    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableIntent, 2);
		}
	}

    /**
     * Test scenario - opens the measurement screen.
     */
    void onTest() {
        Measurement_.intent(this).start();
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the navigation flag and hides the notification as the screen goes away, then
        // releases the service binding.
        prefs.show_measurement_in_navigation().put(false);
        notificationHelper.hide();

        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so a ValveChosenEvent posted while this screen is paused
        // does not reach it.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    void onSelectDevice() {
        // Request code 1; the chosen address comes back through onDeviceDiscovered.
        DeviceDiscovery_.intent(this).startForResult(1);
    }

    void onSetValue() {
        // Request code 6; the returned valve comes back through onValueSet.
        SetValue_.intent(this).startForResult(6);
    }

    void onChooseValve() {
        // With Method.NONE the chooser only stores the chosen valve, and onValveChosen starts no
        // zeroing afterwards.
        startChooseValve(Method.NONE, null);
    }

    void onMeasurement1() {
        startChooseValve(Method.METHOD1, null);
    }

    void onDP() {
        // Skips the valve chooser and goes straight to zeroing with the valve the service already
        // holds for the current sensor.
        startZeroing(Method.METHOD3);
    }

    protected void onDeviceDiscovered(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A successful result must carry DeviceDiscovery.EXTRA_DEVICE_ADDRESS in its extras; a
            // cancelled result is ignored.
            String address = data.getExtras().getString(DeviceDiscovery.EXTRA_DEVICE_ADDRESS);
            connect(address);
        }
    }

    protected void onBluetoothEnabled(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "BT not enabled");
            Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
        }
    }

    protected void onZeroingFinished(int resultCode, Intent data) {
        // Needs both a successful result and a bound service; otherwise no measurement starts.
        if (resultCode == Activity.RESULT_OK && getService() != null) {
            SetValueSensor setValueData = getService().getSetValue(sensorManager.getCurrent());
            // The method comes back in the result extras under "method", so the measurement runs
            // with whichever method zeroing was started with, METHOD1 or METHOD3 from this class.
            Method method = (Method) data.getExtras().getSerializable("method");
            getService().requestTemperature(sensorManager.getCurrent());
            getService().requestAverageCloseValue(sensorManager.getCurrent());

            ValveData valve = getService().getValveData(sensorManager.getCurrent());

            Measurement_.intent(this)
                    .method(method)
                    .valve(valve)
                    .setValueData(setValueData)
                    .start();
        }
    }

    protected void onValueSet(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            ValveData valveData = (ValveData) data.getExtras().getSerializable(ValveData.EXTRA);
            // On set value we have to start set value from zeroing method I.
            startChooseValve(Method.METHOD1, valveData);
        }
    }

    @Subscribe
    public void onValveChosen(ChooseValveDialogFragment.ValveChosenEvent event) {
        // The manufacturer goes to the native media functions and the valve to the service before
        // any zeroing starts, so startZeroing reads this same valve back from the service.
        MediaFunctionManager.setValveManufacturer(event.data.getManufacturer());
        sensorService.setValveData(sensorManager.getCurrent(), event.data);

        // proceed to next step in algorithm
        if (event.method != Method.NONE) {
            startZeroing(event.method);
        }
    }

    private void startChooseValve(Method method, ValveData valveData) {

        // Without a passed valve, the current sensor's valve is taken from the service; an
        // asterisk entry gets its asterics manufacturer moved into the manufacturer field and
        // blanked, and the stored set value is cleared. A valve passed in from onValueSet is shown
        // as is, and the set value is kept.
        if (valveData == null) {
            valveData = getService().getValveData(sensorManager.getCurrent());
            if (valveData.isAsterix()) {
                valveData.setManufacturer(valveData.getAstericsManufacturer());
                valveData.setAstericsManufacturer("");
            }
            getService().setSetValue(sensorManager.getCurrent(), null);
        }

        ChooseValveDialogFragment_.builder()
                .method(method)
                .data(valveData)
                .build()
                .show(getSupportFragmentManager(), "choose_valve");
    }

	private void startZeroing(Method method) {
        // Request code 3; the result goes to onZeroingFinished.
        ValveData valve = getService().getValveData(sensorManager.getCurrent());
		Zeroing_.intent(this)
                .data(valve)
                .method(method)
                .startForResult(3);
	}

	/**
     * Connects to the selected device, carrying over the current valve data and set value.
     *
     * @param address MAC address of the new device.
     */
    void connect(String address) {
        // Valve and set value are read while the old sensor is still current, because every
        // service call is keyed by sensorManager.getCurrent(); after setCurrent the same calls
        // would address the new device.
        ValveData data  = this.getService().getValveData(sensorManager.getCurrent());
        SetValueSensor setValue = this.getService().getSetValue(sensorManager.getCurrent());
        getService().stop(sensorManager.getCurrent());

        sensorManager.setCurrent(new SensorDescriptor(address));
        connect();

        // Stores the saved valve and set value under the new descriptor once connect() has run.
        sensorService.setValveData(sensorManager.getCurrent(), data);
        sensorService.setSetValue(sensorManager.getCurrent(), setValue);
    }

    /**
     * Service connection object, used for initial binding of the sensor service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast succeeds only for a binder of type SensorService.LocalBinder, that is, a
            // service in this process.
            sensorService = ((SensorService.LocalBinder) service).getService();
            sensorService.register(sensorManager.getCurrent());

            // Initialize the ValveData with default data
            ValveData data = ValveData.createDefaultByFirstPositionInXml();
            // Each new binding resets the current sensor's valve to the defaults of the first
            // entry.
            sensorService.setValveData(sensorManager.getCurrent(), data);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            sensorService = null;
        }
    };

}
