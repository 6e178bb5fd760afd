package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.DeviceDiscovery;
import net.obmetra.balance.activity.DeviceDiscovery_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Zeroing_;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.SensorService_;
import net.obmetra.balance.standin.ShadowStandInSocket;
import net.obmetra.balance.standin.StandInSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the app's tests. Every test runs in one Robolectric sandbox (the native core binds to
 * one class loader), so the app's process-wide singletons are dropped before each test, as a new
 * process would start without them. Robolectric runs no service on bindService, so the sensor
 * service is created here, as Android would on the first bind, and handed to every bind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The address under which a test pairs the stand-in sensor (ShadowStandInSocket.pair). */
	protected static final String SENSOR_ADDRESS = "00:11:22:33:44:55";

	static {
		// the launcher loads the native core; tests may open other screens first
		System.loadLibrary("sensorcore");
	}

	protected ServiceController<SensorService_> serviceController;
	protected SensorService_ service;
	/** The stand-in sensor once a test has connected it, else null. */
	protected StandInSensor sensor;
	/** The Measurement screen that a test opened last. */
	ActivityController<Measurement_> measuring;

	@Before
	public void newProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { Bus_.class, Config_.class, SensorManager_.class, NotificationHelper_.class,
				net.obmetra.balance.xml.DataSerializer_.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance_");
			f.setAccessible(true);
			f.set(null, null);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		Application app = RuntimeEnvironment.getApplication();
		serviceController = Robolectric.buildService(SensorService_.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService_.class),
				service.onBind(null));
	}

	@After
	public void endProcess() {
		serviceController.destroy();
	}

	/** Runs the messages queued for the main thread. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's messages (the service's broadcasts arrive there) until done holds. */
	protected static void await(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		for (idle(); !done.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Pairs the stand-in sensor, makes it the current one with the default valve (as the main screen does) and waits
	 * until the service has connected it.
	 */
	protected StandInSensor connectStandIn() {
		sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		SensorDescriptor d = new SensorDescriptor(SENSOR_ADDRESS);
		SensorManager_.getInstance_(RuntimeEnvironment.getApplication()).setCurrent(d);
		service.connect(d);
		service.setValveData(d, ValveData.createDefaultByFirstPositionInXml());
		await(() -> service.isConnected(d));
		return sensor;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static double number(String s) {
		return Double.parseDouble(s.replace(',', '.'));
	}

	/** The view of page i of the Measurement screen. */
	static View page(Activity m, int i) {
		return ((FragmentPagerAdapter) ((ViewPager) m.findViewById(R.id.measurement_pager)).getAdapter()).getItem(i).getView();
	}

	/** The next activity that from started with class cls, or null. */
	static Intent started(Activity from, Class<?> cls) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	static Intent next(Activity from, Class<?> cls) {
		Intent i = started(from, cls);
		assertNotNull(cls.getSimpleName() + " not started", i);
		return i;
	}

	static void select(View dialog, int spinner, String item) {
		Spinner s = (Spinner) dialog.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	static AndroidBalanceActivity_ mainScreen() {
		AndroidBalanceActivity_ main = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		idle();
		return main;
	}

	/** Pairs the stand-in and selects it on the main screen, as the user does through device discovery. */
	void selectStandIn(Activity main) {
		sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		main.findViewById(R.id.btn_select_device).performClick();
		shadowOf(main).receiveResult(next(main, DeviceDiscovery_.class), Activity.RESULT_OK,
				new Intent().putExtra(DeviceDiscovery.EXTRA_DEVICE_ADDRESS, SENSOR_ADDRESS));
		await(() -> service.isConnected(new SensorDescriptor(SENSOR_ADDRESS)));
	}

	/**
	 * Runs zeroing from its start intent (skipped unless the stand-in is connected), hands its result back to main
	 * and opens the Measurement screen it starts.
	 */
	Measurement_ zeroAndMeasure(Activity main, String qualifiers) {
		Intent request = next(main, Zeroing_.class);
		Zeroing_ zeroing = Robolectric.buildActivity(Zeroing_.class, request).setup().get();
		idle();
		Button button = (Button) zeroing.findViewById(R.id.zeroing_btn_continue);
		assertEquals(sensor != null ? "Continue" : "Skip", button.getText().toString());
		if (sensor != null) {
			// the handle turns open once the sensor's data arrives
			await(() -> ((AnimationDrawable) zeroing.findViewById(R.id.zeroing_bypass_handle).getBackground()).isRunning());
			button.performClick();
			await(() -> text(zeroing, R.id.zeroing_text_message).equals("Zeroing finished"));
			assertTrue(sensor.requests("OPEN") > 0);
		}
		button.performClick();
		assertTrue(zeroing.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(zeroing).getResultCode(), shadowOf(zeroing).getResultIntent());
		RuntimeEnvironment.setQualifiers(qualifiers);
		measuring = Robolectric.buildActivity(Measurement_.class, next(main, Measurement_.class)).setup();
		idle();
		return measuring.get();
	}

	/** Continue in main's open valve chooser, zeroing: the Measurement screen. */
	Measurement_ chooseZeroAndMeasure(AndroidBalanceActivity_ main) {
		idle();
		main.getSupportFragmentManager().findFragmentByTag("choose_valve").getView()
				.findViewById(R.id.choose_valve_btn_continue).performClick();
		idle();
		return zeroAndMeasure(main, "port");
	}

	/** In main's open valve chooser: Acme A-100 DN20 at position 3 (Kv 0.98). Returns the chooser's view. */
	static View chooseAcme(AndroidBalanceActivity_ main) {
		View dialog = main.getSupportFragmentManager().findFragmentByTag("choose_valve").getView();
		select(dialog, R.id.choose_valve_manufacturer, "Acme");
		select(dialog, R.id.choose_valve_model, "A-100");
		select(dialog, R.id.choose_valve_size, "DN20");
		select(dialog, R.id.choose_valve_position, "3.00");
		return dialog;
	}

	/**
	 * The stand-in selected, Measurement → Acme A-100 DN20 at position 3 (Kv 0.98) → zeroing → the Measurement
	 * screen, once it shows the flow and the temperatures.
	 */
	Measurement_ measureAcme(AndroidBalanceActivity_ main) {
		selectStandIn(main);
		main.findViewById(R.id.main_btn_measurement1).performClick();
		idle();
		chooseAcme(main);
		Measurement_ m = chooseZeroAndMeasure(main);
		await(() -> !text(m, R.id.measurement_flow).equals("--") && !text(m, R.id.measurement_t2).equals("--"));
		return m;
	}
}
