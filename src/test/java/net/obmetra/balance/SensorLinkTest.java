package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.DeviceDiscovery;
import net.obmetra.balance.activity.DeviceDiscovery_;
import net.obmetra.balance.bluetooth.BluetoothStream;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.FixIdService_;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.standin.ShadowStandInSocket;
import net.obmetra.balance.standin.StandInSensor;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.Measurements;
import net.obmetra.balance.xml.SetValueSensor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Finding the sensor, connecting to it and talking to it (the stand-in sensor plays the device). */
public class SensorLinkTest extends AppTest {

	static final String SECOND_ADDRESS = "66:77:88:99:AA:BB";

	AndroidBalanceActivity_ main;

	/** The service's Timer threads talk to the stand-in in real time: idle the main looper until done. */

	void startMain() {
		main = mainScreen();
	}

	/** Select device; DeviceDiscovery_ returns this address; waits until the service has initialised it. */
	void pick(String address) throws InterruptedException {
		main.findViewById(R.id.btn_select_device).performClick();
		Intent discovery = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(discovery, Activity.RESULT_OK,
				new Intent().putExtra(DeviceDiscovery.EXTRA_DEVICE_ADDRESS, address));
		await(() -> service.isConnected(new SensorDescriptor(address)));
	}

	/** The texts of each row of the device list. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
		}
		return rows;
	}

	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + " ";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void selectDeviceListsThePairedSensorScanAddsAFoundOneAndPickingReturnsItsAddress() {
		StandInSensor sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		startMain();
		main.findViewById(R.id.btn_select_device).performClick();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DeviceDiscovery_.class.getName(), started.getComponent().getClassName());
		DeviceDiscovery_ discovery = Robolectric.buildActivity(DeviceDiscovery_.class, started).setup().get();
		ListView list = discovery.getListView();
		assertEquals(Arrays.asList("Paired devices", sensor.name + " " + SENSOR_ADDRESS), rows(list));

		shadowOf(discovery).clickMenuItem(R.id.menu_item_scan);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice(SECOND_ADDRESS);
		shadowOf(found).setName("Neighbour");
		discovery.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		assertEquals(Arrays.asList("Paired devices", sensor.name + " " + SENSOR_ADDRESS, "Other available devices",
				"Neighbour " + SECOND_ADDRESS), rows(list));

		shadowOf(list).performItemClick(0); // a header row
		assertFalse(discovery.isFinishing());
		shadowOf(list).performItemClick(1);
		assertTrue(discovery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
		assertEquals(SENSOR_ADDRESS, shadowOf(discovery).getResultIntent().getStringExtra(DeviceDiscovery.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void aReplyTooLateForOneReadIsReadWholeByTheNextAndAClosedLinkEndsTheRead() throws Exception {
		ShadowStandInSocket.pair(SENSOR_ADDRESS);
		BluetoothStream stream = new BluetoothStream(SENSOR_ADDRESS);
		stream.openConnection();
		Field socket = BluetoothStream.class.getDeclaredField("socket");
		socket.setAccessible(true);
		OutputStream toApp = ((ShadowBluetoothSocket) Shadow.extract(socket.get(stream))).getInputStreamFeeder();
		byte[] buf = new byte[16];
		int[] n = new int[1];
		assertFalse(stream.readAll(buf, n)); // nothing within the timeout
		toApp.write("\u0002KA\u0003".getBytes(StandardCharsets.US_ASCII));
		toApp.flush();
		assertTrue(stream.readAll(buf, n));
		assertEquals("\u0002KA", new String(buf, 0, n[0], StandardCharsets.US_ASCII));

		toApp.close(); // the sensor ends the link
		Future<Boolean> read = Executors.newSingleThreadExecutor().submit(() -> stream.readAll(buf, n));
		assertFalse(read.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void thePickedSensorIsInitialisedAndTheNotificationShowsItsNameThenItsBattery() throws Exception {
		StandInSensor sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		sensor.batteryCapacity = 2000;
		sensor.batteryUsed = 500;
		startMain();
		pick(SENSOR_ADDRESS);
		assertEquals(1, sensor.requests("INIT"));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> text(nm, Notification.EXTRA_TEXT) != null);
		assertEquals(sensor.name, text(nm, Notification.EXTRA_TITLE));
		assertEquals("Battery: 75%", text(nm, Notification.EXTRA_TEXT));
	}

	static String text(NotificationManager nm, String extra) {
		Notification n = shadowOf(nm).getNotification(1);
		CharSequence s = n == null ? null : n.extras.getCharSequence(extra);
		return s == null ? null : s.toString();
	}

	@Test
	public void dpAndTemperaturesSetOnTheSensorComeBackThroughTheBroadcastsAsTheSameValues() throws Exception {
		StandInSensor sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		sensor.dp = 123.4;
		sensor.t1 = 61.5;
		sensor.t2 = Double.NaN; // no probe
		startMain();
		pick(SENSOR_ADDRESS);
		Map<String, SensorData> last = new ConcurrentHashMap<>();
		IntentFilter filter = new IntentFilter(SensorService.ACTION_GETDATA);
		filter.addAction(SensorService.ACTION_TEMPERATURE);
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				MeasurementData md = (MeasurementData) intent.getSerializableExtra(MeasurementData.EXTRA);
				if (md != null) {
					last.put(intent.getAction(), md.sensor);
				}
			}
		}, filter);

		SensorDescriptor d = new SensorDescriptor(SENSOR_ADDRESS);
		service.requestAverageOpenValue(d); // zeroing: bypass open
		service.requestAverageCloseValue(d);
		service.requestTemperature(d);
		await(() -> last.containsKey(SensorService.ACTION_GETDATA)
				&& Math.abs(Measurer.getDiffPressure(last.get(SensorService.ACTION_GETDATA)) - 123.4) < 1e-6);
		await(() -> last.containsKey(SensorService.ACTION_TEMPERATURE)
				&& last.get(SensorService.ACTION_TEMPERATURE).getTempExt1() == 61.5);
		SensorData t = last.get(SensorService.ACTION_TEMPERATURE);
		assertTrue(Double.isNaN(t.getTempExt2()));
		assertEquals(sensor.internalTemperature, t.getTempInt(), 0);
	}

	@Test
	public void selectingASecondSensorStopsTheFirstAndCarriesOverValveAndSetValue() throws Exception {
		StandInSensor first = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		StandInSensor second = ShadowStandInSocket.pair(SECOND_ADDRESS);
		second.name = "DPS-0500";
		startMain();
		pick(SENSOR_ADDRESS);
		SensorDescriptor a = new SensorDescriptor(SENSOR_ADDRESS), b = new SensorDescriptor(SECOND_ADDRESS);
		ValveData valve = service.getValveData(a);
		valve.setPosition(2.5);
		SetValueSensor setValue = new SetValueSensor();
		service.setSetValue(a, setValue);

		pick(SECOND_ADDRESS);
		assertFalse(service.isConnected(a));
		assertSame(valve, service.getValveData(b));
		assertSame(setValue, service.getSetValue(b));
		assertEquals(1, second.requests("INIT"));
		int keepAlives = first.requests("KA");
		Thread.sleep(2500); // the first sensor's keep-alive period
		assertEquals(keepAlives, first.requests("KA"));
	}

	@Test
	public void fixIdServiceFillsAMissingSensorIdFromTheFileName() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		FileManager_.getInstance_(ctx).createAppFolder();
		File file = FileManager_.getInstance_(ctx).getAbsolutePath("flow_V12.xdat");
		Measurements m = new Measurements();
		m.date = new Date();
		m.category = "flow";
		m.sensor = new Measurements.Sensor();
		m.measurement = new Measurements.Measurement();
		m.measurement.remark = "";
		DataSerializer_.getInstance_(ctx).saveMeasurement(m, file);
		Files.write(FileManager_.getInstance_(ctx).getAbsolutePath("cut_V13.xdat").toPath(), "<measurements".getBytes());

		startMain();
		Intent fix = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!fix.getComponent().getClassName().equals(FixIdService_.class.getName())) {
			fix = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		FixIdService_ fixing = Robolectric.buildService(FixIdService_.class, fix).create().startCommand(0, 1).get();
		await(() -> shadowOf(fixing).isStoppedBySelf()); // past the file that does not parse
		assertEquals("V12", DataSerializer_.getInstance_(ctx).readMeasurementObject(file).sensor.id);
	}
}
