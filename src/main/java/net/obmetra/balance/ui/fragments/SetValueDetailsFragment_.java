/*
 * Extends SetValueDetailsFragment with option-menu support, bus lookup, argument injection and
 * view binding. onCreate makes this fragment's notifier current while init_ registers it, reads
 * the "value" argument, enables the options menu and fetches the bus, then restores the previous
 * notifier. After onCreateView keeps the root view, onViewCreated triggers onViewChanged, which
 * binds the eleven display widgets and calls afterViews. Choosing the set_value menu item calls
 * onSetValue.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.R;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SetValueDetailsFragment_
    extends SetValueDetailsFragment
    implements HasViews, OnViewChangedListener
{
    /**
     * Key for the sensor argument; the injection code and FragmentBuilder_.value use the same
     * literal.
     */
    public static final String VALUE_ARG = "value";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SetValueDetailsFragment_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Same notifier swap as the other fragments: registration in init_ must hit this
        // instance's notifier and happen before super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id)
    {
        return contentView_ != null ? contentView_.findViewById(id) : null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to the set_value_details layout only when the superclass supplies no view.
        if (contentView_ == null)
            contentView_ = inflater.inflate(net.obmetra.balance.R.layout.set_value_details, container, false);
        return contentView_;
    }

    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Without this call the framework would not call onCreateOptionsMenu, and the set-value
        // action would never appear.
        setHasOptionsMenu(true);
        bus = Bus_.getInstance_(getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this as HasViews so lookups go through the stored root view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews)
    {
        diff_pressure = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.diff_pressure);
        project = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.project);
        pos = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.pos);
        flow_unit = (UnitTextView)hasViews.findViewById(net.obmetra.balance.R.id.flow_unit);
        size = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.size);
        diff_pressure_unit = (UnitTextView)hasViews.findViewById(net.obmetra.balance.R.id.diff_pressure_unit);
        kv = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.kv);
        object = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.object);
        name = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.name);
        model = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.model);
        flow = (TextView)hasViews.findViewById(net.obmetra.balance.R.id.flow);
        // Runs after all eleven fields are bound, because afterViews may call displayValue, which
        // writes to each of them.
        afterViews();
    }

    private void injectFragmentArguments_()
    {
        Bundle args = getArguments();
        // A missing Bundle or key leaves value unset, so afterViews shows nothing and onSetValue
        // posts nothing.
        if (args != null && args.containsKey("value"))
            value = (SetValueSensor)args.getSerializable("value");
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(net.obmetra.balance.R.menu.set_value, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass gets the first chance at the item; only menu_set_value is handled here,
        // and other ids return false.
        if (super.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == R.id.menu_set_value)
        {
            onSetValue();
            return true;
        }
        return false;
    }

    public static class FragmentBuilder_
    {

        public SetValueDetailsFragment build()
        {
            SetValueDetailsFragment_ fragment_ = new SetValueDetailsFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ value(SetValueSensor value)
        {
            // Stored as Serializable, so the fragment gets back the object that the Bundle yields
            // through getSerializable.
            args_.putSerializable("value", value);
            return this;
        }

        private Bundle args_;

        private FragmentBuilder_()
        {
            args_ = new Bundle();
        }

    }

}
