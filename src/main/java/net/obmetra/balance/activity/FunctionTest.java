/*
 * Shows the function-test screen as three swipeable tabs (main, calibration and services) in a
 * ViewPager with a page indicator.
 */
package net.obmetra.balance.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.PageIndicator;

import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.ui.fragments.FunctionTestCalibrationFragment_;
import net.obmetra.balance.ui.fragments.FunctionTestMainFragment_;
import net.obmetra.balance.ui.fragments.FunctionTestServiceFragment_;
import net.obmetra.balance.ui.fragments.adapters.BaseTabsAdapter;

public class FunctionTest extends BaseSensorFragmentActivity {

	ViewPager viewPager;
	
	View indicator;

	FunctionTest() {
		// Passes true to the base class's init before any lifecycle method runs.
		init(true);
	}
	
	/**
	 * Needs viewPager and indicator assigned beforehand. The indicator is stored as a plain View
	 * and must implement PageIndicator for the cast below.
	 */
	void afterViews() {
		BaseTabsAdapter ft = new BaseTabsAdapter(getSupportFragmentManager(), getResources());
		ft.add(FunctionTestMainFragment_.builder().build(), R.string.function_main);
		ft.add(FunctionTestCalibrationFragment_.builder().build(), R.string.function_calibration);
		ft.add(FunctionTestServiceFragment_.builder().build(), R.string.function_services);
		
		viewPager.setAdapter(ft);
		((PageIndicator)indicator).setViewPager(viewPager);

	}
}
