package net.obmetra.balance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.obmetra.balance.service.SensorService_;
import net.obmetra.balance.standin.ShadowStandInSocket;
import net.obmetra.balance.standin.StandInSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

	@Before
	public void newProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { Bus_.class, Config_.class, SensorManager_.class, NotificationHelper_.class,
				net.obmetra.balance.xml.DataSerializer_.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance_");
			f.setAccessible(true);
			f.set(null, null);
		}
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

	/** Pairs the stand-in sensor, makes it the current one and waits until the service has connected it. */
	protected StandInSensor connectStandIn() {
		StandInSensor sensor = ShadowStandInSocket.pair(SENSOR_ADDRESS);
		SensorDescriptor d = new SensorDescriptor(SENSOR_ADDRESS);
		SensorManager_.getInstance_(RuntimeEnvironment.getApplication()).setCurrent(d);
		service.connect(d);
		await(() -> service.isConnected(d));
		return sensor;
	}
}
