/*
 * Gives MeasurementDPFragment its collaborators and views. init_ runs inside onCreate while this
 * fragment's notifier is current; it registers the listener and takes the bus and config
 * singletons. onCreateView inflates measurement_dp_view unless the superclass returned a view.
 * onViewCreated then triggers onViewChanged, which binds the value and unit views and calls
 * afterViews. displayData is overridden only to carry the subscription annotation for the bus.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Config_;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.ui.view.UnitTextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass: it injects the bus and config, inflates measurement_dp_view and binds its
 * views. Instances are created through builder().
 */
public final class MeasurementDPFragment_
    extends MeasurementDPFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * This is the root view searched by findViewById. It is null before onCreateView.
     */
    private View contentView_;
    /**
     * This notifier has one listener, this fragment, added in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous current notifier is saved, replaced for init_ and super.onCreate, and then
        // restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Without a content view, lookups answer null rather than throw.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null superclass view is kept. Otherwise the layout is inflated without attaching,
        // because the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.measurement_dp_view, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both come from their singletons via the activity. This happens during onCreate, so bus
        // and cfg are set before onResume registers with the bus or displayData reads the dp
        // minimum.
        this.bus = Bus_.getInstance_(getActivity());
        this.cfg = Config_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification follows super.onViewCreated, so the content view exists for the
        // lookups.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each builder carries its own empty Bundle.
     */
    public static MeasurementDPFragment_.FragmentBuilder_ builder() {
        return new MeasurementDPFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These two fields must be set before afterViews, since displayUnits writes to
        // diff_pressure_unit.
        this.measurement_diff_pressure = ((TextView) hasViews.findViewById(R.id.measurement_diff_pressure));
        this.diff_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.diff_pressure_unit));
        // This is the first display of the unit name. onResume repeats it.
        afterViews();
    }

    /**
     * Re-annotated because Otto only scans methods declared on the registered object's own class.
     */
    @Override
    @Subscribe
    public void displayData(SensorDataChangedEvent event) {
        super.displayData(event);
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            // The Bundle is created per builder, so fragments built from different builders never
            // share arguments.
            args_ = new Bundle();
        }

        /**
         * Returns the bound subclass typed as the base class, with the arguments attached.
         */
        public MeasurementDPFragment build() {
            MeasurementDPFragment_ fragment_ = new MeasurementDPFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
