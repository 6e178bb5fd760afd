/*
 * Provides one shared DataSerializer per process, built on the application context and wired by
 * init_ with the Config_ and FileManager_ singletons before it is returned. The view-change
 * notifier is cleared during construction and restored afterwards.
 */
package net.obmetra.balance.xml;

import android.content.Context;

import net.obmetra.balance.Config_;
import net.obmetra.balance.FileManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DataSerializer_ extends DataSerializer {

	private Context context;

	private static DataSerializer_ instance_;

	private DataSerializer_(Context context) {
		this.context = context;
	}

	public static DataSerializer_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new DataSerializer_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		cfg = Config_.getInstance_(context);
		ctx = context;
		fm = FileManager_.getInstance_(context);
	}

}
