/*
 * Concrete subclass of AndroidBalanceActivity that supplies its dependencies, wires its layout
 * views and menu items to the parent's handlers, and routes activity results by request code.
 * onCreate fills prefs, fm, cfg, notificationHelper, bus and navigator before the parent's
 * onCreate, which needs them. It then sets the main layout, and the resulting view-change
 * notification wires the buttons in onViewChanged. IntentBuilder_ builds an intent for this class
 * and starts it from a context or a support fragment.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus_;
import net.obmetra.balance.Config_;
import net.obmetra.balance.FileManager_;
import net.obmetra.balance.NavigationHelper_;
import net.obmetra.balance.NotificationHelper_;
import net.obmetra.balance.R;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AndroidBalanceActivity_
    extends AndroidBalanceActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's own notifier is made current before init_ registers the activity as a
        // listener on it; the previous notifier is restored after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run before super.onCreate because the parent's onCreate reads fm and prefs
        // straight away.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the content view goes through the overridden setContentView, which triggers
        // onViewChanged to find the buttons and attach their click listeners.
        setContentView(R.layout.main);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        navigator = NavigationHelper_.getInstance_(this);
        fm = FileManager_.getInstance_(this);
        cfg = Config_.getInstance_(this);
        notificationHelper = NotificationHelper_.getInstance_(this);
        bus = Bus_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners, so view fields and click handlers are
        // bound again to the new view tree.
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

    public static AndroidBalanceActivity_.IntentBuilder_ intent(Context context) {
        return new AndroidBalanceActivity_.IntentBuilder_(context);
    }

    public static AndroidBalanceActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new AndroidBalanceActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Below SDK level 5 the platform does not call onBackPressed itself, so only the
                // first press, not key repeats, calls it here; on later levels the platform
                // handles it.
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
        // btnStart and btnTest are taken from the layout and are null if the layout lacks that id.
        btnStart = ((Button) hasViews.findViewById(R.id.main_btn_measurement1));
        btnTest = ((Button) hasViews.findViewById(R.id.btn_test));
        {
            View view = hasViews.findViewById(R.id.btn_test);
            // Each listener is attached only if its id exists in the current layout; a layout
            // without a given button leaves that action unbound.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onTest();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_select_device);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onSelectDevice();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.main_btn_measurement1);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onMeasurement1();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.main_btn_dp);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onDP();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.main_btn_set_value);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onSetValue();
                    }

                }
                );
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // Both menu resources are inflated into the same menu, so the choose-valve item appears
        // beside the general items.
        inflater.inflate(R.menu.menu, menu);
        inflater.inflate(R.menu.choose_valve, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent gets the first chance at an item. Only items it does not consume are matched
        // here, and unknown ids return false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemItemId_ = item.getItemId();
        if (itemItemId_ == android.R.id.home) {
            onHome();
            return true;
        } else
        if (itemItemId_ == R.id.menu_options) {
            onMenuOptions();
            return true;
        } else
        if (itemItemId_ == R.id.menu_media) {
            onMenuMedia();
            return true;
        } else
        if (itemItemId_ == R.id.menu_choose_valve) {
            onChooseValve();
            return true;
        }
        return false;
    }

    @Override
    @Subscribe
    public void onValveChosen(ChooseValveDialogFragment.ValveChosenEvent valveChosenEvent) {
        // Declared again with @Subscribe on this concrete class and delegates to the parent, so
        // the registration made in onResume delivers ValveChosenEvent here.
        super.onValveChosen(valveChosenEvent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes match those used when the screens were started: zeroing started with
        // startForResult(3) returns here as requestCode 3 and goes to onZeroingFinished. Codes 1,
        // 2 and 6 go to device discovery, Bluetooth enabling and set value; any other code is
        // ignored.
        switch (requestCode) {
            case 1:
                onDeviceDiscovered(resultCode, data);
                break;
            case 2:
                onBluetoothEnabled(resultCode, data);
                break;
            case 3:
                onZeroingFinished(resultCode, data);
                break;
            case 6:
                onValueSet(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Builds an intent for this activity and starts it from an Activity, from another context, or
     * from a support fragment.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, AndroidBalanceActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragmentSupport_ = fragment;
            // The context comes from the fragment's activity, so the fragment must be attached
            // when the builder is made.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, AndroidBalanceActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public AndroidBalanceActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any earlier flags rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // From a fragment builder the fragment starts the activity, so the result comes back
            // to the fragment; an Activity context gets the result itself, and any other context
            // just starts the activity with no result.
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
