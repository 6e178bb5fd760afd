/*
 * Adds view, menu, state and launch wiring on top of Graphs. onCreate swaps in this activity's own
 * view-change notifier while init_ runs. init_ registers the activity as a view-change listener,
 * sets the default title and navigator, and restores saved state. Every setContentView overload
 * then fires the notifier, and onViewChanged attaches a click handler to the content root. Options
 * items are routed to Graphs handlers. The title and id saved in onSaveInstanceState are read back
 * under the same keys on the next create. IntentBuilder_ builds and starts intents aimed at this
 * activity.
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.NavigationHelper_;
import net.obmetra.balance.R;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Graphs_
    extends Graphs
    implements HasViews, OnViewChangedListener
{


    /**
     * Owned by this instance; the listener that init_ registers lands here, and the setContentView
     * overloads fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, registerOnViewChangedListener in init_ adds this
        // activity to it; the previous notifier is put back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the title, navigator and restored fields are set before
        // the parent's creation code sees them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.lastFragmentTitle = getResources().getString(R.string.flow);
        this.navigator = NavigationHelper_.getInstance_(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires only after the layout is attached, so onViewChanged can find android.R.id.content.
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

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // On platform level below 5 with a first, non-repeated back press, onBackPressed
                // is called here; the event still goes on to super either way.
                if ((SdkVersionHelper.getSdkInt() < 5)&&(event.getRepeatCount() == 0)) {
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
        // A click anywhere on the content root, not on one child view, triggers onViewClicked.
        View view_click = hasViews.findViewById(android.R.id.content);
        // If the content view is missing, no click handler is attached.
        if (view_click!= null) {
            view_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Graphs_.this.onViewClicked();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getSupportMenuInflater();
        // Two menu resources are inflated into the same menu, the graph items first and then the
        // shared items.
        menuInflater.inflate(R.menu.graphs, menu);
        menuInflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent gets the first chance to handle the item; only items it rejects reach the
        // switch.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_options:
                this.onMenuOptions();
                return true;
            case R.id.menu_media:
                this.onMenuMedia();
                return true;
            case android.R.id.home:
                this.onHome();
                return true;
            case R.id.menu_dp:
                this.onDiffPressure(item);
                return true;
            case R.id.menu_energy:
                this.onEnergy(item);
                return true;
            case R.id.menu_power:
                this.onPower(item);
                return true;
            case R.id.menu_flow:
                this.onFlow(item);
                return true;
            case R.id.menu_temperature:
                this.onTemperature(item);
                return true;
        }
        // Ids not listed above are reported as unhandled.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in restoreSavedInstanceState_, or the fragment title
        // and id fall back to defaults after recreation.
        outState.putString("lastFragmentTitle", lastFragmentTitle);
        outState.putInt("lastFragmentId", lastFragmentId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a fresh start there is no bundle, so the defaults set in init_ remain.
        if (savedInstanceState == null) {
            return ;
        }
        this.lastFragmentTitle = savedInstanceState.getString("lastFragmentTitle");
        this.lastFragmentId = savedInstanceState.getInt("lastFragmentId");
    }

    /**
     * Builds an intent for Graphs_ from a context or a support fragment, and launches it through
     * whichever one can deliver a result.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, Graphs_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragmentSupport_ = fragment;
            // A fragment's host activity becomes the context, so the intent cannot be built before
            // the fragment is attached.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, Graphs_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Fragment first so the result returns to the fragment; then an Activity context; a
            // plain Context can only start the activity, and no result comes back.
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
