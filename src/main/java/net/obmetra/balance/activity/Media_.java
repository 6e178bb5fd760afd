/*
 * Adds the wiring on top of Media. Before the base onCreate, init_ loads five string resources and
 * the Config instance into Media's fields. Setting R.layout.media then fires onViewChanged, which
 * looks up every widget, attaches click and selection listeners that forward to Media's handlers,
 * and finally calls afterViews. The static intent() builders make the Intent that starts this
 * screen, and onOptionsItemSelected sends Up to onHome once the base class declines the item.
 */
package net.obmetra.balance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.Config_;
import net.obmetra.balance.R;
import net.obmetra.balance.ui.view.SelectableSpinner;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Concrete media screen to start (via intent()). It injects the strings and Config, binds the
 * spinners, radio buttons and toggles of R.layout.media to Media's handlers and then runs
 * afterViews. No navigator: the screen has no entry in the navigation list (NavigationHelper would
 * select nav_media at position -1) and shows Up instead.
 */
public final class Media_
    extends Media
    implements HasViews, OnViewChangedListener
{

    /**
     * This notifier is fired by each setContentView overload below, so a later setContentView call
     * would look up the views, attach the listeners and run afterViews again.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so the registration in init_ goes to it;
        // the notifier that was current before is kept so it can be put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The strings and cfg from init_ are already set when Media's onCreate runs.
        super.onCreate(savedInstanceState);
        // Puts the earlier notifier back, so listeners registered later by other components are
        // not attached to this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds the views and calls afterViews.
        setContentView(R.layout.media);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // Registers with whichever notifier is current, which here is onViewChangedNotifier_ only
        // because onCreate swapped it in just before calling init_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The labels are read from this activity's resources, so they follow its current language
        // configuration.
        general = resources_.getString(R.string.general);
        water = resources_.getString(R.string.water);
        propylen = resources_.getString(R.string.propylen);
        ethyl = resources_.getString(R.string.ethyl);
        ethylen = resources_.getString(R.string.ethylen);
        cfg = Config_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base layout is set before notifying, so the views already exist when onViewChanged
        // looks them up; the other two overloads keep the same order.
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

    public static Media_.IntentBuilder_ intent(Context context) {
        return new Media_.IntentBuilder_(context);
    }

    public static Media_.IntentBuilder_ intent(Fragment supportFragment) {
        return new Media_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK level 5 the platform does not route Back to onBackPressed, so the first,
        // non-repeated Back press calls it here; on later levels this branch is skipped.
        if ((SdkVersionHelper.getSdkInt() < 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        // The key still goes to the base handler, and its return value is what the caller gets.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each widget is found by id and cast; an id missing from the layout leaves its field
        // null, and a view of another type makes the cast throw ClassCastException.
        manufacturers = ((SelectableSpinner) hasViews.findViewById(R.id.media_manufacturer));
        media = ((SelectableSpinner) hasViews.findViewById(R.id.media_media));
        concentration = ((SelectableSpinner) hasViews.findViewById(R.id.media_concentration));
        textManual = ((TextView) hasViews.findViewById(R.id.media_temperature_text_manual));
        textDTmanual = ((TextView) hasViews.findViewById(R.id.media_dt_text_manual));
        textT1 = ((TextView) hasViews.findViewById(R.id.media_temperature_text_t1));
        textT2 = ((TextView) hasViews.findViewById(R.id.media_temperature_text_t2));
        textDTauto = ((TextView) hasViews.findViewById(R.id.media_dt_text_auto));
        toggleT1 = ((ToggleButton) hasViews.findViewById(R.id.media_temperature_toggle_t1));
        toggleT2 = ((ToggleButton) hasViews.findViewById(R.id.media_temperature_toggle_t2));
        toggleDTauto = ((ToggleButton) hasViews.findViewById(R.id.media_dt_toggle_auto));
        radioManual = ((RadioButton) hasViews.findViewById(R.id.media_temperature_radio_manual));
        radioT1 = ((RadioButton) hasViews.findViewById(R.id.media_temperature_radio_t1));
        radioT2 = ((RadioButton) hasViews.findViewById(R.id.media_temperature_radio_t2));
        radioDTmanual = ((RadioButton) hasViews.findViewById(R.id.media_dt_radio_manual));
        radioDTauto = ((RadioButton) hasViews.findViewById(R.id.media_dt_radio_auto));
        {
            // A listener is attached only if the view exists; each forwards the click to the
            // matching Media handler with no arguments.
            View view = hasViews.findViewById(R.id.media_temperature_toggle_t1);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Media_.this.onToggleT1();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.media_temperature_toggle_t2);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Media_.this.onToggleT2();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.media_temperature_radio_manual);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Media_.this.onTempManual();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.media_temperature_radio_t1);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Media_.this.onRadioT1();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.media_temperature_radio_t2);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Media_.this.onRadioT2();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.media_dt_radio_manual);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Media_.this.onRadioDTmanual();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.media_dt_radio_auto);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Media_.this.onRadioDTauto();
                    }

                }
                );
            }
        }
        // Selection listeners pass the spinner position along with true; when the spinner reports
        // that nothing is selected, the handler gets false and -1 instead.
        AdapterView<?> adapterView_media_manufacturer = (AdapterView<?>) hasViews.findViewById(R.id.media_manufacturer);
        if (adapterView_media_manufacturer!= null) {
            adapterView_media_manufacturer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setManufacturer(true, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setManufacturer(false, -1);
                }
            });
        }
        AdapterView<?> adapterView_media_media = (AdapterView<?>) hasViews.findViewById(R.id.media_media);
        if (adapterView_media_media!= null) {
            adapterView_media_media.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setMedia(true, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setMedia(false, -1);
                }
            });
        }
        AdapterView<?> adapterView_media_concentration = (AdapterView<?>) hasViews.findViewById(R.id.media_concentration);
        if (adapterView_media_concentration!= null) {
            adapterView_media_concentration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setConcentration(true, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setConcentration(false, -1);
                }
            });
        }
        // Runs last, after every field and listener above is bound, so afterViews can use all the
        // widgets.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first; only items it returns false for reach the Up
        // check.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemItemId_ = item.getItemId();
        // android.R.id.home is the action bar's Up button; any other item returns false, so normal
        // menu processing continues.
        if (itemItemId_ == android.R.id.home) {
            onHome();
            return true;
        }
        return false;
    }

    /**
     * Wraps a single Intent aimed at Media_; flags, get and the start methods all use that same
     * instance.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, Media_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragmentSupport_ = fragment;
            // The fragment's activity serves as the context, so the fragment must be attached to
            // an activity when the builder is made.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, Media_.class);
        }

        public Intent get() {
            return intent_;
        }

        public Media_.IntentBuilder_ flags(int flags) {
            // setFlags replaces the flags rather than adding to them: flags(A) followed by
            // flags(B) leaves only B.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Through a fragment, the result arrives in that fragment's onActivityResult.
            // Otherwise an Activity context gets it, and any other context can only start the
            // screen, so no result comes back.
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
