/*
 * Binds the function-test layout to its fields and routes menu and key input to the base class.
 * onCreate sets the notifier, then init_ registers this object as a view listener and sets
 * navigator, and only then does onCreate set the layout. Setting the layout calls onViewChanged,
 * which looks up the pager and indicator and then calls afterViews to fill the tabs.
 * IntentBuilder_ builds an explicit intent to open this screen.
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

import net.obmetra.balance.NavigationHelper_;
import net.obmetra.balance.R;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FunctionTest_
    extends FunctionTest
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs while onViewChangedNotifier_ is installed, so the listener registered there
        // is attached to this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after super.onCreate and after registration, so the notification it triggers
        // reaches onViewChanged and builds the tabs.
        setContentView(R.layout.function_test);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set before super.onCreate, so navigator is available to base-class code from the start.
        navigator = NavigationHelper_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies listeners after the view is in place, so setting
        // content again repeats the lookups and afterViews.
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

    public static FunctionTest_.IntentBuilder_ intent(Context context) {
        return new FunctionTest_.IntentBuilder_(context);
    }

    public static FunctionTest_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new FunctionTest_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On SDK levels below 5 the platform does not call onBackPressed itself, so a first,
        // non-repeated back press calls it here. The key event is still passed to super.
        if (SdkVersionHelper.getSdkInt() < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                    this.onBackPressed();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both ids must exist in the layout, because afterViews uses both fields without checking
        // them.
        indicator = ((View) hasViews.findViewById(net.obmetra.balance.R.id.function_test_indicator));
        viewPager = ((ViewPager) hasViews.findViewById(net.obmetra.balance.R.id.function_test_pager));
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // Choosing the action bar's home button calls onHome, after the base class has
                // declined the item.
                onHome();
                return true;
        }
        return false;
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, FunctionTest_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, FunctionTest_.class);
        }

        public Intent get() {
            return intent_;
        }

        public FunctionTest_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * A fragment caller is used first, then an Activity context. Any other context starts the
         * screen without a request code, so no result comes back.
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
