/*
 * Wraps ValveDataDetailsFragment with AndroidAnnotations wiring: it fills the filename field from
 * the fragment arguments, creates the fm and ds singletons, inflates the details layout, binds the
 * measurement and unit views, and then calls afterViews. Control runs onCreate, then init_, then
 * onCreateView, then onViewCreated, which notifies onViewChanged. So every bound field is set
 * before afterViews runs. FragmentBuilder_ is the way to create an instance with the filename
 * argument already in its Bundle.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import net.obmetra.balance.FileManager_;
import net.obmetra.balance.R;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.ui.view.ValveDescription;
import net.obmetra.balance.xml.DataSerializer_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ValveDataDetailsFragment_
    extends ValveDataDetailsFragment
    implements HasViews, OnViewChangedListener
{


    public static final String FILENAME_ARG = "filename";
    /**
     * Notifier owned by this fragment; onViewCreated fires it, which calls back onViewChanged on
     * this instance.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current, so the static registration inside init_ attaches
        // this listener to it and not to whatever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the previous notifier once setup is done, so later registrations elsewhere are
        // not routed to this fragment.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView has run there is no view tree, so lookups return null and
        // onViewChanged would store null fields.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the parent class supplies no view; attachToRoot is false because the
            // fragment manager adds the returned view to the container itself.
            contentView_ = inflater.inflate(R.layout.valve_data_details, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        // Must run while this fragment's notifier is current; see onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before super.onCreate and before any view exists, so filename is already set when
        // afterViews reads it.
        injectFragmentArguments_();
        // Without this the fragment is never asked for menu items, and onCreateOptionsMenu below
        // would not run.
        setHasOptionsMenu(true);
        fm = FileManager_.getInstance_(getActivity());
        ds = DataSerializer_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged through the listener registered in init_; super runs first so the
        // base class sees the view before fields are bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through findViewById above, searching contentView_; an id missing from
        // the layout leaves its field null.
        measurement_diff_pressure = ((TextView) hasViews.findViewById(R.id.measurement_diff_pressure));
        measurement_t1 = ((TextView) hasViews.findViewById(R.id.measurement_t1));
        measurement_flow = ((TextView) hasViews.findViewById(R.id.measurement_flow));
        t2_unit = ((UnitTextView) hasViews.findViewById(R.id.t2_unit));
        diff_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.diff_pressure_unit));
        measurement_t0 = ((TextView) hasViews.findViewById(R.id.measurement_t0));
        temperature_unit = ((UnitTextView) hasViews.findViewById(R.id.temperature_unit));
        stat_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.stat_pressure_unit));
        measurement_power = ((TextView) hasViews.findViewById(R.id.measurement_power));
        t1_unit = ((UnitTextView) hasViews.findViewById(R.id.t1_unit));
        flow_unit = ((UnitTextView) hasViews.findViewById(R.id.flow_unit));
        measurement_t2 = ((TextView) hasViews.findViewById(R.id.measurement_t2));
        power_unit = ((UnitTextView) hasViews.findViewById(R.id.power_unit));
        measurement_stat_pressure = ((TextView) hasViews.findViewById(R.id.measurement_stat_pressure));
        valve_desc = ((ValveDescription) hasViews.findViewById(R.id.valve_desc));
        // Called last, so afterViews can use every view field bound above.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(FILENAME_ARG)) {
                // With no arguments or no filename key, filename keeps its current value instead
                // of being set to null.
                filename = args.getString(FILENAME_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Menu items are inflated before super, so the parent's handler already sees them in the
        // menu.
        menuInflater.inflate(R.menu.valve_data_details, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public static class FragmentBuilder_ {

        /**
         * Collects arguments until build, which hands this Bundle object to the new fragment.
         */
        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        public ValveDataDetailsFragment build() {
            ValveDataDetailsFragment_ fragment_ = new ValveDataDetailsFragment_();
            // Arguments are set before the fragment is attached; init_ reads them back in
            // onCreate.
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ filename(String filename) {
            args_.putString(FILENAME_ARG, filename);
            return this;
        }

    }

}
