/*
 * Adds the lifecycle and menu wiring to the device picker. onCreate runs initialize() before the
 * base onCreate, so the broadcast receivers, the progress window feature and the paired-device
 * list are set up first. The options menu inflates the scan item and keeps it in menu_item_scan,
 * and choosing that item calls onBtnScan. IntentBuilder_ builds an explicit intent that opens this
 * activity, usually for a result that carries EXTRA_DEVICE_ADDRESS.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeviceDiscovery_
    extends DeviceDiscovery
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier as the current one for the duration of init_, and
        // restores the previous notifier afterwards so registrations made elsewhere are
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must precede super.onCreate, because initialize() calls requestWindowFeature, and
        // Android accepts window features only before content is set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        initialize();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DeviceDiscovery_.IntentBuilder_ intent(Context context) {
        return new DeviceDiscovery_.IntentBuilder_(context);
    }

    public static DeviceDiscovery_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new DeviceDiscovery_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mif = getSupportMenuInflater();
        mif.inflate(net.obmetra.balance.R.menu.menuitem_scan, menu);
        // Kept so onBtnScan can hide the scan item once discovery starts, which means onBtnScan
        // depends on this menu having been created.
        this.menu_item_scan = ((MenuItem) menu.findItem(net.obmetra.balance.R.id.menu_item_scan));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance to handle the item. Only the scan id is handled
        // here, and any other unhandled id returns false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case net.obmetra.balance.R.id.menu_item_scan:
                onBtnScan();
                return true;
        }
        return false;
    }

    /**
     * Wraps one explicit Intent aimed at DeviceDiscovery_, and the flags and start methods all act
     * on that same instance.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, DeviceDiscovery_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, DeviceDiscovery_.class);
        }

        public Intent get() {
            return intent_;
        }

        public DeviceDiscovery_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * A fragment caller takes priority, so the result goes to the fragment's onActivityResult.
         * Otherwise an Activity context receives it.
         */
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent_, requestCode);
            } else {
                if (context_ instanceof Activity) {
                    ((Activity) context_).startActivityForResult(intent_, requestCode);
                } else {
                    // A non-Activity context cannot receive results, so the activity is started
                    // plainly and the request code is dropped.
                    context_.startActivity(intent_);
                }
            }
        }

    }

}
