/*
 * Fills FixIdService's fileManager and ds before its own onCreate runs. Its builder starts the
 * service with startService; unlike the screens, it offers no binding or result.
 */
package net.obmetra.balance.service;

import android.content.Context;
import android.content.Intent;

import net.obmetra.balance.FileManager_;
import net.obmetra.balance.xml.DataSerializer_;

public final class FixIdService_
    extends FixIdService
{

    @Override
    public void onCreate() {
        // init_ comes first so the parent's onCreate can use both helpers.
        init_();
        super.onCreate();
    }

    private void init_() {
        fileManager = FileManager_.getInstance_(this);
        ds = DataSerializer_.getInstance_(this);
    }

    public static FixIdService_.IntentBuilder_ intent(Context context) {
        return new FixIdService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, FixIdService_.class);
        }

        public Intent get() {
            return intent_;
        }

        public void start() {
            context_.startService(intent_);
        }

    }

}
