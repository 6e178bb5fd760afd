package net.obmetra.balance.activity.base;

import android.content.Intent;

import net.obmetra.balance.activity.Media_;
import net.obmetra.balance.activity.Preferences;

/**
 * Screen whose options menu offers the settings and the media setup.
 */
public class MenuProcessingActivity extends BaseSensorFragmentActivity {

	protected void onMenuOptions() {
		startActivity(new Intent(this, Preferences.class));
	}

	protected void onMenuMedia() {
		startActivity(new Intent(this, Media_.class));
	}
}
