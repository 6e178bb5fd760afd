/*
 * Adds the wiring on top of SetValue. Before the base onCreate, init_ records whether the activity
 * is being restored and fetches the bus and file manager. Setting R.layout.set_value then fires
 * onViewChanged, which calls afterViews with that flag. The menu adds a clear item that runs
 * onClear, and Up goes to onHome.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.FileManager_;
import net.obmetra.balance.ui.fragments.SetValueDetailsFragment;
import net.obmetra.balance.ui.fragments.SetValueListFragment;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Sets the set_value layout, injects the bus and the file manager, handles the set_value_clear
 * menu and re-declares the @Subscribe methods for Otto.
 */
public final class SetValue_ extends SetValue
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Tells afterViews not to add another list fragment, because the restored fragment manager
     * already holds one.
     */
    private boolean restored_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so init_ registers with it; the earlier notifier is
        // restored right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, so afterViews runs with bus, fm and restored_ already set.
        setContentView(net.obmetra.balance.R.layout.set_value);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // A non-null bundle means recreation: after a rotation, for example, the bundle is
        // non-null and no second list is added.
        restored_ = savedInstanceState != null;
        this.bus = Bus_.getInstance_(this);
        this.fm = FileManager_.getInstance_(this);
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

    public static SetValue_.IntentBuilder_ intent(Context context) {
        return new SetValue_.IntentBuilder_(context);
    }

    public static SetValue_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SetValue_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Uses the flag saved in init_, because the bundle is not available here.
        afterViews(restored_);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(net.obmetra.balance.R.menu.set_value_clear, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            // onClear removes the set value from the service and finishes without setting a
            // result; when no service is connected, it only shows a toast.
            case net.obmetra.balance.R.id.menu_item_set_value_clear:
                onClear();
                return true;
            case android.R.id.home:
                onHome();
                return true;
        }
        return false;
    }

    @Override
    @Subscribe
    public void onValueChosen(final SetValueListFragment.ValueChosenEvent event) {
        super.onValueChosen(event);
    }

    @Override
    @Subscribe
    public void onSetValue(final SetValueDetailsFragment.SetValueEvent event) {
        super.onSetValue(event);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, SetValue_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            // The fragment's activity is used as the context, so the fragment must be attached
            // when the builder is made.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, SetValue_.class);
        }

        public Intent get() {
            return intent_;
        }

        public SetValue_.IntentBuilder_ flags(int flags) {
            // Replaces any flags set before rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // A fragment gets the result itself; without one, only an Activity context can receive
            // it, and other contexts simply start the screen.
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
