package net.obmetra.balance.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.ui.fragments.ReportsFragment_;

/**
 * The saved reports (ValveData/Reports). The list, its selection and the open, send and delete
 * actions live in ReportsFragment.
 */
public class Reports extends MenuProcessingActivity {

	static final String REPORTS_TAG = "reports";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is retained, so a recreated activity finds the old one and adds none.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(REPORTS_TAG) == null) {
			fm.beginTransaction().add(android.R.id.content, ReportsFragment_.builder().build(), REPORTS_TAG).commit();
		}
	}
}
