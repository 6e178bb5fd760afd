/*
 * Subclass of Measurement that fills the parent's fields and forwards menu clicks, bus events and
 * activity results to the parent's handlers. In onCreate, init_ runs before super.onCreate, so
 * prefs, intent extras, values retained across a configuration change and the singleton helpers
 * are all set before the parent's onCreate. Each setContentView variant then notifies this class,
 * and onViewChanged binds the pager, indicator and bottom bar before calling afterViews. Across a
 * configuration change, NonConfigurationInstancesHolder carries lambda, method, designFlow,
 * setValueData and valve, and wraps whatever the superclass retains. IntentBuilder_ writes the
 * extras under the same keys that injectExtras_ reads.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus_;
import net.obmetra.balance.Config_;
import net.obmetra.balance.Method;
import net.obmetra.balance.NavigationHelper_;
import net.obmetra.balance.R;
import net.obmetra.balance.SaveHelper_;
import net.obmetra.balance.ui.view.BottomMenuBar;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Measurement_ extends net.obmetra.balance.activity.Measurement implements HasViews, OnViewChangedListener {

    /**
     * Extra keys shared by injectExtras_ and IntentBuilder_; the builder's setters repeat the same
     * literals, so renaming one side breaks the other.
     */
    public static final String SET_VALUE_DATA_EXTRA = "setValueData";
    public static final String METHOD_EXTRA = "method";
    public static final String VALVE_EXTRA = "valve";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps this activity's notifier in as the current one, so the static registration inside
        // init_ attaches this activity to onViewChangedNotifier_; the previous notifier is put
        // back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the notifier is restored; the override notifies
        // onViewChangedNotifier_ directly, which binds the views and runs afterViews.
        setContentView(R.layout.measurement);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read first, so the retained values below replace them after a configuration
        // change, even when a retained value is null; lambda and designFlow are set only from
        // retention.
        injectExtras_();
        // Calls the superclass method rather than this class's override, because the override
        // unwraps the holder and would return only the superclass's part.
        NonConfigurationInstancesHolder lastNonConfigurationInstances = (NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance();
        if (lastNonConfigurationInstances!= null) {
            lambda = lastNonConfigurationInstances.lambda;
            method = lastNonConfigurationInstances.method;
            designFlow = lastNonConfigurationInstances.designFlow;
            setValueData = lastNonConfigurationInstances.setValueData;
            valve = lastNonConfigurationInstances.valve;
        }
        navigator = NavigationHelper_.getInstance_(this);
        bus = Bus_.getInstance_(this);
        saver = SaveHelper_.getInstance_(this);
        cfg = Config_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView variant notifies, so views are rebound and afterViews runs again
        // whenever the content view is replaced.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // On SDK levels below 5, a back press with repeat count 0 calls onBackPressed
                // here; held-key repeats are ignored. In every case the key still passes to super.
                if ((SdkVersionHelper.getSdkInt() < 5) && (event.getRepeatCount() == 0)) {
                    onBackPressed();
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        measurementPager = ((ViewPager) hasViews.findViewById(R.id.measurement_pager));
        measurementIndicator = ((View) hasViews.findViewById(R.id.measurement_indicator));
        measurementBottomBar = ((BottomMenuBar) hasViews.findViewById(R.id.measurement_bottom_bar));
        // Runs only after all three view fields are assigned, so afterViews can use them.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A missing bundle or a missing key leaves the matching field as it was.
        if (extras_!= null) {
            if (extras_.containsKey(SET_VALUE_DATA_EXTRA)) {
                setValueData = ((SetValueSensor) extras_.getSerializable(SET_VALUE_DATA_EXTRA));
            }
            if (extras_.containsKey(METHOD_EXTRA)) {
                method = ((Method) extras_.getSerializable(METHOD_EXTRA));
            }
            if (extras_.containsKey(VALVE_EXTRA)) {
                valve = ((net.obmetra.balance.natives.ValveData) extras_.getSerializable(VALVE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras so a new intent updates the fields; keys absent from the new intent keep
        // their earlier values.
        injectExtras_();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent gets the first chance; only if it returns false are the item ids checked
        // here, in order, with false returned for any id not listed.
        boolean _superCalled = super.onOptionsItemSelected(item);
        if (_superCalled) {
            return (true);
        }
        int _id = item.getItemId();
        if (_id == android.R.id.home) {
            onHome();
            return (true);
        }
        if (_id == R.id.menu_options) {
            onMenuOptions();
            return (true);
        }
        if (_id == R.id.menu_media) {
            onMenuMedia();
            return (true);
        }
        if (_id == R.id.bottom_meas_stop) {
            onStopMeasurement();
            return (true);
        }
        if (_id == R.id.bottom_meas_share) {
            onStartSaveDlg();
            return (true);
        }
        if (_id == R.id.bottom_meas_set_value) {
            onSetValue();
            return (true);
        }
        if (_id == R.id.bottom_meas_graph) {
            showGraph();
            return (true);
        }
        if (_id == R.id.bottom_meas_start) {
            onStartMeasurement();
            return (true);
        }
        if (_id == R.id.menu_item_dynamic_valve) {
            onDynamicValve();
            return (true);
        }
        return (false);
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstances = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        // Returns only what the superclass retained, so code above this class sees its own object,
        // not the holder.
        return ((nonConfigurationInstances == null)?null:nonConfigurationInstances.superNonConfigurationInstance);
    }

    @Override
    public NonConfigurationInstancesHolder onRetainCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder currentInstances = new NonConfigurationInstancesHolder();
        // The superclass's retained object is stored inside the holder so
        // getLastCustomNonConfigurationInstance can hand it back.
        currentInstances.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        currentInstances.lambda = lambda;
        currentInstances.method = method;
        currentInstances.designFlow = designFlow;
        currentInstances.setValueData = setValueData;
        currentInstances.valve = valve;
        return (currentInstances);
    }

    @Override
    @Subscribe
    public void onDynamicChosenEvent(net.obmetra.balance.ui.fragments.ChooseDynamicDialogFragment.DynamicChosenEvent event) {
        super.onDynamicChosenEvent(event);
    }

    @Override
    @Subscribe
    public void onPositionChosen(net.obmetra.balance.PositionChangedEvent event) {
        super.onPositionChosen(event);
    }

    @Override
    @Subscribe
    public void onSetValueChanged(net.obmetra.balance.ui.fragments.MeasurementFragment.SetValueChangedEvent event) {
        super.onSetValueChanged(event);
    }

    @Override
    @Subscribe
    public void onValveChosen(net.obmetra.balance.ui.fragments.ChooseValveDialogFragment.ValveDataChangedEvent event) {
        super.onValveChosen(event);
    }

    @Override
    @Subscribe
    public void onDesignFlowEntered(net.obmetra.balance.ui.fragments.MeasurementFragment.DesignFlowEnteredEvent event) {
        super.onDesignFlowEntered(event);
    }

    /**
     * Second onValveChosen overload; the bus tells the two apart by event type.
     */
    @Override
    @Subscribe
    public void onValveChosen(net.obmetra.balance.ui.fragments.ChooseValveDialogFragment.ValveChosenEvent event) {
        super.onValveChosen(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first; request codes 5 and 6 then go to the parent's two-argument handlers,
        // and any other code gets no further handling here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                onActivityResult(resultCode, data);
                break;
            case 6:
                onValueSet(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Carries the activity's state across a configuration change, plus the superclass's own
     * retained object.
     */
    private static class NonConfigurationInstancesHolder {

        public String lambda;
        public Method method;
        public Double designFlow;
        public SetValueSensor setValueData;
        public net.obmetra.balance.natives.ValveData valve;
        public Object superNonConfigurationInstance;
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            intent_ = new Intent(context, Measurement_.class);
        }

        /**
         * The context comes from the fragment's activity, and the fragment is kept so
         * startForResult can deliver the result to it.
         */
        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super();
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, Measurement_.class);
        }

        public Intent get() {
            return (intent_);
        }

        public Measurement_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set earlier rather than adding to them.
            intent_.setFlags(flags);
            return (this);
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Start the activity to check in future result
         */
        public void startForResult(int requestCode) {
            // A fragment takes precedence so the result returns to it; else an Activity context
            // starts for result; any other context starts without a result, ignoring requestCode.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent_, requestCode);
            } else {
                if (context_ instanceof Activity) {
                    Activity activity = ((Activity) context_);
                    activity.startActivityForResult(intent_, requestCode);
                } else {
                    context_.startActivity(intent_);
                }
            }
        }

        public Measurement_.IntentBuilder_ setValueData(SetValueSensor setValueData) {
            intent_.putExtra("setValueData", setValueData);
            return (this);
        }

        public Measurement_.IntentBuilder_ method(Method method) {
            intent_.putExtra("method", method);
            return (this);
        }

        public Measurement_.IntentBuilder_ valve(net.obmetra.balance.natives.ValveData valve) {
            intent_.putExtra("valve", valve);
            return (this);
        }
    }
}
