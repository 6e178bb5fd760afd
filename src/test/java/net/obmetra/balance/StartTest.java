package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import net.obmetra.balance.activity.AndroidBalanceActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

	@Test
	public void mainScreenStartsWithItsButtons() {
		AndroidBalanceActivity_ activity = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		assertEquals(activity.getString(R.string.connect_sensor), text(activity, R.id.btn_select_device));
		assertEquals(activity.getString(R.string.start_measurement), text(activity, R.id.main_btn_measurement1));
		assertEquals(activity.getString(R.string.start_dp), text(activity, R.id.main_btn_dp));
		assertEquals(activity.getString(R.string.set_value), text(activity, R.id.main_btn_set_value));
		// the service is bound and the offline sensor registered with the first valve of valves.xml
		assertTrue(service.getValveData(SensorManager_.getInstance_(activity).getCurrent()).getKvData().length > 0);
		// the phone's storage is mounted: the app folder is made without a toast
		assertTrue(new java.io.File(activity.getExternalFilesDir(null), "ValveData").isDirectory());
		assertNull(ShadowToast.getLatestToast());
	}

	private static String text(AndroidBalanceActivity_ activity, int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}
}
