/*
 * Fills Chart's fields before Chart.onCreate runs: first the extras of the launching intent, then
 * any state retained across a configuration change, which overrides them, then the navigator, bus
 * and sensor manager singletons. It carries the five chart fields through rotation by wrapping
 * them with the superclass's own retained object. It reads the extras again whenever setIntent
 * replaces the intent. IntentBuilder_ writes extras under the same keys that injectExtras_ reads,
 * so a caller can pass a valve, a method, a design flow and, optionally, a Dynamic record.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Method;
import net.obmetra.balance.NavigationHelper_;
import net.obmetra.balance.PositionChangedEvent;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.xml.DynamicRepo;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Chart_ extends Chart
    implements HasViews {

    /**
     * Keys read by injectExtras_. IntentBuilder_ writes the same strings as literals, so a key
     * changed here must be changed there too.
     */
    public final static String DYN_EXTRA = "dyn";
    public final static String VALVE_EXTRA = "ValveData.EXTRA";
    public final static String METHOD_EXTRA = "method";
    public final static String DESIGN_FLOW_EXTRA = "designFlow";

    @SuppressWarnings("hiding")
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // No layout is set here; the chart fragment placed in android.R.id.content by
        // Chart.onCreate fills the screen.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        {
            NonConfigurationInstancesHolder nonConfigurationInstances =
                ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
            if (nonConfigurationInstances!= null) {
                // Retained values win because they are assigned after injectExtras_: a valve
                // position changed by onPositionChosen survives rotation instead of going back to
                // the value passed at launch.
                this.wasSet = nonConfigurationInstances.wasSet;
                this.designFlow = nonConfigurationInstances.designFlow;
                this.dyn = nonConfigurationInstances.dyn;
                this.valve = nonConfigurationInstances.valve;
                this.method = nonConfigurationInstances.method;
            }
        }
        navigator = NavigationHelper_.getInstance_(this);
        this.bus = Bus_.getInstance_(this);
        sensorManager = SensorManager_.getInstance_(this);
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

    public static Chart_.IntentBuilder_ intent(Context context) {
        return new Chart_.IntentBuilder_(context);
    }

    public static Chart_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new Chart_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void injectExtras_() {
        // Only keys that are present are applied, so a missing extra keeps the field default; for
        // example, method stays METHOD1 and dyn stays null, which makes onCreate build the plain
        // chart.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(DYN_EXTRA)) {
                dyn = ((DynamicRepo.Dynamic) extras_.getSerializable(DYN_EXTRA));
            }
            if (extras_.containsKey(VALVE_EXTRA)) {
                valve = ((net.obmetra.balance.natives.ValveData) extras_.getSerializable(VALVE_EXTRA));
            }
            if (extras_.containsKey(METHOD_EXTRA)) {
                method = ((Method) extras_.getSerializable(METHOD_EXTRA));
            }
            if (extras_.containsKey(DESIGN_FLOW_EXTRA)) {
                designFlow = ((Double) extras_.getSerializable(DESIGN_FLOW_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the fields are refreshed; the chart fragment already built in onCreate is not
        // rebuilt by this call.
        injectExtras_();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles items first; home is the only id handled here, and any other id
        // returns false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onHome();
                return true;
        }
        return false;
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstances =
            ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstances == null) {
            return (null);
        }
        return (nonConfigurationInstances.superNonConfigurationInstance);
    }

    @Override
    public NonConfigurationInstancesHolder onRetainCustomNonConfigurationInstance() {
        // Saves the superclass's retained object plus all five chart fields; init_ unpacks them on
        // the next creation.
        NonConfigurationInstancesHolder holder = new NonConfigurationInstancesHolder();
        holder.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        holder.wasSet = wasSet;
        holder.designFlow = designFlow;
        holder.dyn = dyn;
        holder.valve = valve;
        holder.method = method;
        return (holder);
    }

    @Override
    @Subscribe
    public void onPositionChosen(final PositionChangedEvent e) {
        // Carries @Subscribe for the bus and delegates to Chart.onPositionChosen.
        super.onPositionChosen(e);
    }

    private static class NonConfigurationInstancesHolder {

        public Object superNonConfigurationInstance;
        public Boolean wasSet;
        public Double designFlow;
        public DynamicRepo.Dynamic dyn;
        public net.obmetra.balance.natives.ValveData valve;
        public Method method;

    }

    /**
     * Builds the Intent that launches this activity. Chart reports the chosen position as its
     * result, so callers that need it should use startForResult.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, Chart_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, Chart_.class);
        }

        public Intent get() {
            return intent_;
        }

        public Chart_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Prefers the fragment, then an Activity context; with a plain Context the activity
         * starts, but no result can come back.
         */
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent_, requestCode);
            } else {
                if (context_ instanceof Activity) {
                    ((Activity) context_).startActivityForResult(intent_, requestCode);
                } else {
                    context_.startActivity(intent_);
                }
            }
        }

        public Chart_.IntentBuilder_ dyn(DynamicRepo.Dynamic dyn) {
            // A DynamicRepo.Dynamic goes in through the Serializable overload of putExtra,
            // matching the getSerializable read in injectExtras_.
            intent_.putExtra("dyn", dyn);
            return this;
        }

        public Chart_.IntentBuilder_ valve(net.obmetra.balance.natives.ValveData valve) {
            intent_.putExtra("ValveData.EXTRA", valve);
            return this;
        }

        public Chart_.IntentBuilder_ method(Method method) {
            intent_.putExtra("method", method);
            return this;
        }

        public Chart_.IntentBuilder_ designFlow(Double designFlow) {
            // The boxed Double selects the Serializable overload of putExtra, so null is accepted:
            // the key is still present and injectExtras_ sets designFlow to null.
            intent_.putExtra("designFlow", designFlow);
            return this;
        }

    }

}
