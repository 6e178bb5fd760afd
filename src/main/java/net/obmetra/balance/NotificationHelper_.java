/*
 * Supplies one shared NotificationHelper per process, built on the application context so that it
 * holds no activity. getInstance_ creates it on the first call. During init_ it replaces the
 * current OnViewChangedNotifier with null and restores the previous one afterwards. init_ loads
 * the battery label, the icon name prefix and the icon count from resources and fetches the
 * notification manager before context is set.
 */
package net.obmetra.balance;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationHelper_ extends NotificationHelper
{
    private static NotificationHelper_ instance_;
    private Context context_;

    private NotificationHelper_(Context context) {
        context_ = context;
    }

    public static NotificationHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NotificationHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        battery = resources_.getString(R.string.battery);
        statBatteryIconsName = resources_.getString(R.string.stat_battery_icons_name);
        statBatteryIconsCount = resources_.getInteger(R.integer.stat_battery_icons_count);
        notificationManager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
        context = context_;
    }

}
