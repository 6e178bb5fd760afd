/*
 * Sets up the calculator screen around the Calculator superclass. Before the superclass onCreate
 * runs, it restores state kept across a configuration change and looks up the navigator and bus
 * singletons. It then inflates the calculator layout, which fires onViewChanged to bind the views,
 * attach a text watcher to the pressure field and call after(). On a configuration change,
 * onRetainCustomNonConfigurationInstance wraps diffPressureValue and data together with the
 * superclass's own retained object, and getLastCustomNonConfigurationInstance unwraps it so
 * superclass code sees only its own object. IntentBuilder_ lets callers launch this activity from
 * a Context or a support fragment.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.NavigationHelper_;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.view.UnitTextView;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Calculator_ extends Calculator
    implements HasViews, OnViewChangedListener {

    /**
     * Notifier owned by this instance: init_ registers the activity on it, and each setContentView
     * overload fires it, so views are bound again whenever the content is replaced.
     */
    @SuppressWarnings("hiding")
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Installs this instance's notifier as the static current one, so the
        // registerOnViewChangedListener call in init_ attaches to it; the previous notifier is put
        // back after super.onCreate, leaving the static slot as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first so retained values and singletons are already set when the superclass
        // onCreate runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The static notifier has already been restored here, but notifyViewChanged is called on
        // the instance field, so onViewChanged still fires for this layout.
        setContentView(net.obmetra.balance.R.layout.calculator);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Reads through super rather than the overridden getter, because that getter unwraps the
        // holder and would hide these two fields; on a fresh start this is null and the fields
        // keep their defaults.
        NonConfigurationInstancesHolder nonConfigurationInstances =
            ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstances!= null) {
            this.diffPressureValue = nonConfigurationInstances.diffPressureValue;
            this.data = nonConfigurationInstances.data;
        }
        navigator = NavigationHelper_.getInstance_(this);
        this.bus = Bus_.getInstance_(this);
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

    public static Calculator_.IntentBuilder_ intent(Context context) {
        return new Calculator_.IntentBuilder_(context);
    }

    public static Calculator_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new Calculator_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before API level 5 the platform does not route BACK to onBackPressed, so the first,
        // non-repeated press is sent there by hand; the key event still goes on to super
        // afterwards.
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up again on each content change; an id missing from the new content
        // leaves its field null.
        diffPressureUnit = ((UnitTextView) hasViews.findViewById(net.obmetra.balance.R.id.diff_pressure_unit));
        btnContinue = ((Button) hasViews.findViewById(net.obmetra.balance.R.id.choose_valve_btn_continue));
        diffPressure = ((EditText) hasViews.findViewById(net.obmetra.balance.R.id.diff_pressure));
        // Found by tag, so this is null unless a fragment tagged "ChooseValve" is already in the
        // support fragment manager, for example one restored after rotation.
        chooseValveFragment = ((ChooseValveDialogFragment)findSupportFragmentByTag("ChooseValve"));
        {
            // Looks up the same diff_pressure view again as a TextView; only afterTextChanged
            // forwards, handing the final Editable to diffPressure(Editable) after every edit.
            TextView view = ((TextView) hasViews.findViewById(net.obmetra.balance.R.id.diff_pressure));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                        Calculator_.this.diffPressure(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                }
                );
            }
        }
        // after() runs last, once every field above has been bound.
        after();
    }

    private Fragment findSupportFragmentByTag(String string) {
        return getSupportFragmentManager().findFragmentByTag(string);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(net.obmetra.balance.R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance; only items it did not handle reach the switch, and
        // an unknown id returns false so the platform keeps dispatching.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case net.obmetra.balance.R.id.menu_options:
                onMenuOptions();
                return true;
            case android.R.id.home:
                onHome();
                return true;
            case net.obmetra.balance.R.id.menu_media:
                onMenuMedia();
                return true;
        }
        return false;
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        // Unwraps the holder: callers get only what the superclass retained, or null when nothing
        // was retained.
        NonConfigurationInstancesHolder nonConfigurationInstances =
            ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstances == null) {
            return (null);
        }
        return (nonConfigurationInstances.superNonConfigurationInstance);
    }

    @Override
    public NonConfigurationInstancesHolder onRetainCustomNonConfigurationInstance() {
        // Bundles the superclass's retained object with the two calculator fields so they outlive
        // the activity instance; init_ reads them back on the next creation.
        NonConfigurationInstancesHolder holder = new NonConfigurationInstancesHolder();
        holder.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        holder.diffPressureValue = diffPressureValue;
        holder.data = data;
        return (holder);
    }

    @Override
    @Subscribe
    public void onValveChosen(final ChooseValveDialogFragment.ValveChosenEvent event) {
        // Carries @Subscribe for the bus and delegates straight to the superclass handler.
        super.onValveChosen(event);
    }

    private static class NonConfigurationInstancesHolder {

        public Object superNonConfigurationInstance;
        public Double diffPressureValue;
        public net.obmetra.balance.natives.ValveData data;

    }

    /**
     * Holds a single Intent aimed at this activity. The fragment constructor also keeps the
     * fragment so that startForResult can deliver the result to it.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, Calculator_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            // getActivity() is null while the fragment is detached, so the builder should be made
            // from an attached fragment.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, Calculator_.class);
        }

        public Intent get() {
            return intent_;
        }

        public Calculator_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Prefers the fragment so its onActivityResult receives the result, then falls back to an
         * Activity context. A plain Context cannot receive results, so it only starts the activity
         * and the request code is dropped.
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

    }

}
