/*
 * Binds FunctionTestMainFragment through the AndroidAnnotations notifier. onCreate makes this
 * fragment's notifier current while init_ registers the fragment with it. onCreateView supplies
 * the content view, and onViewCreated fires the notifier. That leads to onViewChanged, which looks
 * up the seven views through findViewById and then calls afterViews. Instances are meant to come
 * from builder().
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass: inflates R.layout.function_test_fragment_main, binds the seven value views,
 * then calls afterViews.
 */
public final class FunctionTestMainFragment_
    extends FunctionTestMainFragment
    implements HasViews, OnViewChangedListener
{


    /**
     * This notifier is private to the instance and has this fragment as its only listener,
     * registered in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * This is the fragment's root view, kept so findViewById can search it. It is null until
     * onCreateView runs.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current. Swapping this one in around init_
        // makes registerOnViewChangedListener attach to it. Restoring the previous one afterwards
        // leaves the static current notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView there is nothing to search, so lookups yield null instead of
        // throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins. The layout is inflated only when that view is
        // null. attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.function_test_fragment_main, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view exists by now, so each R.id lookup in onViewChanged can resolve against
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each call gives a new builder with its own empty Bundle.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id yields a null field. A view of another class fails the cast here.
        username = ((TextView) hasViews.findViewById(R.id.function_test_main_username));
        model = ((TextView) hasViews.findViewById(R.id.function_test_main_model));
        version = ((TextView) hasViews.findViewById(R.id.function_test_main_version));
        batteryCapacity = ((TextView) hasViews.findViewById(R.id.function_test_main_battery_capacity));
        batteryUsed = ((TextView) hasViews.findViewById(R.id.function_test_main_battery_used));
        batteryTime = ((TextView) hasViews.findViewById(R.id.function_test_main_battery_time));
        offsetVoltage = ((TextView) hasViews.findViewById(R.id.function_test_main_offsetvoltage));
        // All fields are set before afterViews, whose receiver writes to them.
        afterViews();
    }

    public static class FragmentBuilder_ {

        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        /**
         * Returns the bound subclass typed as the base class, with the builder's Bundle attached
         * as arguments.
         */
        public FunctionTestMainFragment build() {
            FunctionTestMainFragment_ fragment_ = new FunctionTestMainFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
