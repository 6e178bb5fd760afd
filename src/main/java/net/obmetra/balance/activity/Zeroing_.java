/*
 * Fills Zeroing's data and method from the intent extras, and bus from its holder, before
 * Zeroing.onCreate uses them to build the zeroing fragment. Unlike the other screens it sets no
 * layout, since Zeroing adds its fragment straight to the content view. setIntent re-reads the
 * extras into the fields. The two bus handlers are re-declared so the bus finds them on this
 * class. IntentBuilder_ writes the same extra keys that injectExtras_ reads. Launching it with
 * startForResult returns the fragment's result along with the method.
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
import net.obmetra.balance.ui.fragments.ZeroingFragment;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Fills Zeroing's fields from the intent extras "data" and "method" before Zeroing.onCreate
 * builds the fragment.
 */
public final class Zeroing_ extends Zeroing
    implements HasViews {

    /**
     * Must match the literal keys used by IntentBuilder_.data and method below; Zeroing also
     * returns "method" in its result.
     */
    public final static String DATA_EXTRA = "data";
    public final static String METHOD_EXTRA = "method";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap keeps registration scoped to this instance, though this class registers no view
        // listener.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Before super.onCreate, so the fragment is built with the passed data and method rather
        // than the defaults.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // Runs first so fields are set even if later steps fail.
        injectExtras_();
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

    public static Zeroing_.IntentBuilder_ intent(Context context) {
        return new Zeroing_.IntentBuilder_(context);
    }

    public static Zeroing_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new Zeroing_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void injectExtras_() {
        // With no extras at all, data stays null and method stays METHOD1.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // A missing key leaves the field as it is; a key present with a null value sets it to
            // null.
            if (extras_.containsKey(DATA_EXTRA)) {
                data = ((net.obmetra.balance.natives.ValveData) extras_.getSerializable(DATA_EXTRA));
            }
            if (extras_.containsKey(METHOD_EXTRA)) {
                // A value of another type under this key makes the cast throw ClassCastException.
                method = ((Method) extras_.getSerializable(METHOD_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Only the fields are updated; the fragment built in onCreate is not rebuilt, but
        // onZeroingFinished returns the new method.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        // Only Up is handled here; it finishes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onHome();
                return true;
        }
        return false;
    }

    @Override
    @Subscribe
    public void onRequestAverageOpenValue(ZeroingFragment.RequestAverageOpenValueEvent event) {
        super.onRequestAverageOpenValue(event);
    }

    /**
     * Likewise for the finish event, which sets the result and closes the screen.
     */
    @Override
    @Subscribe
    public void onZeroingFinished(ZeroingFragment.ZeroingFinishedEvent event) {
        super.onZeroingFinished(event);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, Zeroing_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, Zeroing_.class);
        }

        public Intent get() {
            return intent_;
        }

        public Zeroing_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * The route to use when the caller wants the zeroing result; with a plain non-Activity
         * context the screen starts without one.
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

        /**
         * Stored as a Serializable extra, which injectExtras_ reads back with getSerializable
         * under "data".
         */
        public Zeroing_.IntentBuilder_ data(net.obmetra.balance.natives.ValveData data) {
            intent_.putExtra("data", data);
            return this;
        }

        /**
         * The enum goes in as a Serializable extra; if it is left out, the screen falls back to
         * METHOD1.
         */
        public Zeroing_.IntentBuilder_ method(Method method) {
            intent_.putExtra("method", method);
            return this;
        }

    }

}
