/*
 * Drives the media screen through Robolectric and checks what it leaves in MediaFunctionManager's
 * static getters. Each test starts the main activity in startMain, then reaches Media from a menu,
 * either the main screen's or the Measurement screen's. The first test checks the spinners and
 * radio buttons. typeAndReopen destroys one Media_ and builds a new one, so its checks cover the
 * values written on leaving and what the next screen shows. The last test changes the ΔT source
 * while a measurement is paused and waits for the power to follow the probes.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Media_;
import net.obmetra.balance.activity.Preferences;
import net.obmetra.balance.natives.MediaFunctionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The media screen: medium, temperature and ΔT sources, and the constants typed there. */
public class MediaTest extends AppTest {

	AndroidBalanceActivity_ main;

	@Before
	public void startMain() {
		main = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		// Lets posted work run before a test clicks the menu.
		idle();
	}

	/** Media in the main screen's menu. */
	ActivityController<Media_> openMedia() {
		shadowOf(main).clickMenuItem(R.id.menu_media);
		Intent started = shadowOf(main).getNextStartedActivity();
		// A wrong menu target fails here rather than as a missing view later.
		assertEquals(Media_.class.getName(), started.getComponent().getClassName());
		ActivityController<Media_> media = Robolectric.buildActivity(Media_.class, started).setup();
		idle();
		return media;
	}

	/**
	 * Matches with equals, so the item's type counts: 40.0 matches a Double entry but not a String
	 * "40". No match leaves the selection unchanged, and with duplicates the last match wins.
	 */
	static void select(Media_ media, int spinner, Object item) {
		Spinner s = (Spinner) media.findViewById(spinner);
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			if (s.getAdapter().getItem(i).equals(item)) {
				s.setSelection(i);
			}
		}
		// Lets the selection listeners run before the caller asserts on the manager.
		idle();
	}

	@Test
	public void choicesOnTheMediaScreenAreStoredInMediaFunctionManager() {
		Media_ media = openMedia().get();
		select(media, R.id.media_manufacturer, "General");
		select(media, R.id.media_media, "Propylene glycol");
		select(media, R.id.media_concentration, 40.0);
		assertEquals("General", MediaFunctionManager.getManufacturer());
		// The spinner lists "Propylene glycol", while the manager holds the name without the
		// space.
		assertEquals("Propyleneglycol", MediaFunctionManager.getMedia());
		assertEquals(40.0, MediaFunctionManager.getConcentration(), 0);

		media.findViewById(R.id.media_temperature_radio_t1).performClick();
		assertEquals("T1", MediaFunctionManager.getTemperatureSource());
		// Once T1 is the temperature source, its toggle is disabled.
		assertFalse(media.findViewById(R.id.media_temperature_toggle_t1).isEnabled());
		media.findViewById(R.id.media_temperature_radio_t2).performClick();
		assertEquals("T2", MediaFunctionManager.getTemperatureSource());
		media.findViewById(R.id.media_temperature_radio_manual).performClick();
		assertEquals("Const", MediaFunctionManager.getTemperatureSource());

		media.findViewById(R.id.media_dt_radio_auto).performClick();
		assertEquals("Meas", MediaFunctionManager.getDTSource());
		media.findViewById(R.id.media_dt_radio_manual).performClick();
		assertEquals("Const", MediaFunctionManager.getDTSource());
	}

	/** Types the two constants, leaves Media and opens it again. */
	Media_ typeAndReopen(String temperature, String dt) {
		ActivityController<Media_> media = openMedia();
		((TextView) media.get().findViewById(R.id.media_temperature_text_manual)).setText(temperature);
		((TextView) media.get().findViewById(R.id.media_dt_text_manual)).setText(dt);
		// Leaving Media stores the typed constants, and the screen opened next reads them back.
		media.pause().stop().destroy();
		return openMedia().get();
	}

	@Test
	public void constantsTypedAreStoredOnLeavingAndShownOnReturnInEitherUnit() {
		Media_ again = typeAndReopen("35", "12.5");
		assertEquals(35, MediaFunctionManager.getTemperatureConst(), 1e-9);
		assertEquals(12.5, MediaFunctionManager.getDTConst(), 1e-9);
		// The constant comes back with one decimal even when typed as "35".
		assertEquals("35.0", text(again, R.id.media_temperature_text_manual));
		assertEquals("12.5", text(again, R.id.media_dt_text_manual));

		// °F: the temperature converts with the offset, ΔT (a difference) without it
		Preferences options = MainScreenTest.openOptions(main);
		MainScreenTest.choose(options, "temperature", "°F");
		options.finish();
		again = typeAndReopen("104", "18");
		// With °F chosen, 104 °F becomes (104 − 32) × 5/9 = 40 °C, and the ΔT of 18 °F becomes 18
		// × 5/9 = 10 K without the offset.
		assertEquals(40, MediaFunctionManager.getTemperatureConst(), 1e-9);
		assertEquals(10, MediaFunctionManager.getDTConst(), 1e-9);
		assertEquals("104.0", text(again, R.id.media_temperature_text_manual));
		assertEquals("18.0", text(again, R.id.media_dt_text_manual));
	}

	@Test
	public void measurementAsksForTheTemperaturesAgainAfterMedia() {
		Measurement_ m = measureAcme(main);
		double power = number(text(m, R.id.measurement_power)); // ΔT: the constant 20 K

		shadowOf(m).clickMenuItem(R.id.menu_media);
		// Measurement is paused while Media is built and resumed before Media stops, as in the
		// Android lifecycle order.
		measuring.pause();
		ActivityController<Media_> media = Robolectric.buildActivity(Media_.class, next(m, Media_.class)).setup();
		idle();
		media.get().findViewById(R.id.media_dt_radio_auto).performClick(); // ΔT: T1 − T2
		media.pause();
		measuring.resume();
		media.stop().destroy();

		sensor.t1 = 70;
		sensor.t2 = 40;
		await(() -> number(text(m, R.id.measurement_t1)) == 70);
		assertEquals(40, number(text(m, R.id.measurement_t2)), 1e-9);
		// The measured ΔT is 70 − 40 = 30 K against the earlier 20 K, so the power must reach 1.5
		// times its first value, within 1 %.
		await(() -> Math.abs(number(text(m, R.id.measurement_power)) - 1.5 * power) < 0.01 * power);
	}
}
