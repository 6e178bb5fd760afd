/*
 * Supplies one shared SensorManager per process, created on the first getInstance_ call with the
 * application context. The OnViewChangedNotifier is set to null while it is built and restored
 * afterwards. init_ injects nothing, so the instance starts with only its OFFLINE descriptor.
 */
package net.obmetra.balance;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SensorManager_ extends SensorManager
{
    private static SensorManager_ instance_;
    private Context context_;

    private SensorManager_(Context context) {
        context_ = context;
    }

    public static SensorManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SensorManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
