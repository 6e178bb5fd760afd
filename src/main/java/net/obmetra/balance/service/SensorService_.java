/*
 * Fills SensorService's prefs, notificationHelper and ds, then runs afterInject, all before the
 * service's own onCreate. The builder starts it with startService; screens bind to it directly
 * with the SensorService_ class instead.
 */
package net.obmetra.balance.service;

import android.content.Context;
import android.content.Intent;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.NotificationHelper_;
import net.obmetra.balance.xml.DataSerializer_;

public final class SensorService_
    extends SensorService
{

    @Override
    public void onCreate() {
        // Must run before super.onCreate, which already uses prefs.
        init_();
        super.onCreate();
    }

    private void init_() {
        prefs = new BalancePrefs_(this);
        notificationHelper = NotificationHelper_.getInstance_(this);
        // Building the serializer also builds Config_, which loads the native data and units.
        ds = DataSerializer_.getInstance_(this);
        // Runs once all three fields are set and still before super.onCreate, so it can use any of
        // them.
        afterInject();
    }

    public static SensorService_.IntentBuilder_ intent(Context context) {
        return new SensorService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, SensorService_.class);
        }

        public Intent get() {
            return intent_;
        }

        public void start() {
            // Starts the service outside any binding, so it keeps running after screens unbind.
            context_.startService(intent_);
        }

    }

}
