/*
 * Wraps the tags screen TagSymbols so that its helpers, views and menu are ready before its own
 * code runs. onCreate first fills navigator and tags while this instance's notifier is the current
 * one, so the view listener registered in init_ lands on it. Only then does it call the parent's
 * onCreate. Setting the layout fires onViewChanged, which binds the list and the add button and
 * then calls afterViews. Menu items are tried on the parent first and then mapped to the options,
 * media and home handlers. IntentBuilder_ targets this class, so launching through it always goes
 * through these steps.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.NavigationHelper_;
import net.obmetra.balance.R;
import net.obmetra.balance.TagsHelper_;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Concrete tags screen to start (via intent()). It injects the tag store, binds the list and the
 * add button and handles the options menu.
 */
public final class TagSymbols_
    extends TagSymbols
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered in init_; each setContentView override fires it, which
     * reaches onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the static current one, so registerOnViewChangedListener
        // in init_ attaches here; the previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so navigator and tags are already set when the parent's
        // create and resume code reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, which binds the views and calls afterViews.
        setContentView(R.layout.tag_symbols);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        navigator = NavigationHelper_.getInstance_(this);
        tags = TagsHelper_.getInstance_(this);
    }

    /**
     * Each overload notifies only after super has installed the layout, so findViewById in
     * onViewChanged finds the new views; a second call binds again and reruns afterViews.
     */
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

    /**
     * Builds an intent aimed at TagSymbols_, not TagSymbols, so the fields above get filled.
     */
    public static TagSymbols_.IntentBuilder_ intent(Context context) {
        return new TagSymbols_.IntentBuilder_(context);
    }

    public static TagSymbols_.IntentBuilder_ intent(Fragment supportFragment) {
        return new TagSymbols_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below SDK level 5, and only for the first Back press (repeat count 0), is
        // onBackPressed called here; the event still goes on to super.onKeyDown, whose result is
        // returned.
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Null if the layout lacks this id; a view of another type under it makes the cast throw.
        list = ((ListView) hasViews.findViewById(R.id.tag_symbols_list));
        {
            // A missing add button is skipped, with no listener and no error.
            View view = hasViews.findViewById(R.id.tag_symbols_btn_add);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        TagSymbols_.this.onAdd();
                    }

                });
            }
        }
        {
            // Looks up the same list id again as an AdapterView; a click passes only the position,
            // and the row id is dropped.
            AdapterView<?> view = ((AdapterView<?> ) hasViews.findViewById(R.id.tag_symbols_list));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TagSymbols_.this.onTagClicked(position);
                    }

                });
            }
        }
        // Called last, so afterViews sees list set and both listeners already attached.
        afterViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getSupportMenuInflater();
        // The shared menu resource is inflated first; the parent's return value then decides
        // whether the menu is shown.
        menuInflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent gets the first chance; if it consumes the item, this switch is skipped.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        // Unknown ids fall through to false, so the framework keeps looking for a handler.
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
        return false;
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            // An explicit intent for this class.
            intent_ = new Intent(context_, TagSymbols_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragmentSupport_ = fragment;
            // The fragment must be attached, since its activity becomes the context the intent is
            // built with.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, TagSymbols_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags set before rather than adding to them.
         */
        public TagSymbols_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Through the fragment, the result reaches the fragment's onActivityResult; through an
         * Activity context, it reaches that activity. Any other context cannot take a result, so
         * the screen starts plainly and requestCode is dropped.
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
