/*
 * Sets the navigator before the base screen is built, inflates the shared options menu and routes
 * its items to the inherited handlers, and builds intents that open this screen. The
 * `IntentBuilder_` remembers a support fragment when given one, so results from `startForResult`
 * come back to that fragment rather than to its activity.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.NavigationHelper_;
import net.obmetra.balance.R;

import org.androidannotations.api.SdkVersionHelper;

/**
 * Concrete reports screen to start (via intent()). It injects the navigator and handles the
 * options menu.
 */
public final class Reports_ extends Reports {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the navigator is set while the base class builds the screen.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        navigator = NavigationHelper_.getInstance_(this);
    }

    public static Reports_.IntentBuilder_ intent(Context context) {
        return new Reports_.IntentBuilder_(context);
    }

    public static Reports_.IntentBuilder_ intent(Fragment supportFragment) {
        return new Reports_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK 5, a first back press (not a key repeat) is turned into `onBackPressed`; the
        // key event is still passed on to super either way.
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getSupportMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class sees the item first; if it handles it, the switch below is never reached.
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
        }
        // Unknown ids return false so the item stays unhandled here and other handlers can still
        // take it.
        return false;
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, Reports_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, Reports_.class);
        }

        public Intent get() {
            return intent_;
        }

        public Reports_.IntentBuilder_ flags(int flags) {
            // `setFlags` replaces any flags set earlier; calling it twice keeps only the second
            // value.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // A fragment gets the result itself; otherwise an Activity context gets it, and any
            // other Context only starts the screen with no result returned.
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
