/*
 * Supplies MeasurementFragment's fields from fragment arguments, system services and saved state,
 * binds its view fields once the layout exists, and forwards bus events to the parent handlers.
 * onCreate runs init_ while this fragment's own OnViewChangedNotifier is installed. onCreateView
 * inflates measurement_view, and onViewCreated fires the notifier, whose onViewChanged binds the
 * views, wires the valve click and calls afterViews. Instances come from builder(), which stores
 * valve, method and set value as serializable arguments.
 */
package net.obmetra.balance.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Config_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.ui.view.ValveDescription;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeasurementFragment_
    extends MeasurementFragment
    implements HasViews, OnViewChangedListener
{

    public final static String VALVE_ARG = "valve";
    public final static String METHOD_ARG = "method";
    public final static String SET_VAUE_ARG = "setVaue";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier only while init_ runs, so the listener registration
        // goes to it, then puts the previous notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the parent's view if it returns one; otherwise inflates without attaching, because
        // the fragment manager adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.measurement_view, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // getActivity is available here because onCreate follows onAttach.
        this.imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.bus = Bus_.getInstance_(getActivity());
        this.cfg = Config_.getInstance_(getActivity());
        // Restoring runs after argument injection; a null bundle on first creation leaves the
        // defaults.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the view exists, so the findViewById calls can succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MeasurementFragment_.FragmentBuilder_ builder() {
        return new MeasurementFragment_.FragmentBuilder_();
    }

    /**
     * Binds every view field by id; an id missing from the layout leaves that field null.
     * afterViews is called last so that it sees all the bound views.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        this.measurement_t1 = ((TextView) hasViews.findViewById(R.id.measurement_t1));
        this.measurement_stat_pressure = ((TextView) hasViews.findViewById(R.id.measurement_stat_pressure));
        this.flow_unit = ((UnitTextView) hasViews.findViewById(R.id.flow_unit));
        this.power_unit = ((UnitTextView) hasViews.findViewById(R.id.power_unit));
        this.t2_unit = ((UnitTextView) hasViews.findViewById(R.id.t2_unit));
        this.measurement_diff_pressure = ((TextView) hasViews.findViewById(R.id.measurement_diff_pressure));
        this.requied_flow_row = hasViews.findViewById(R.id.requied_flow_row);
        this.requied_flow_unit = ((UnitTextView) hasViews.findViewById(R.id.requied_flow_unit));
        this.diff_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.diff_pressure_unit));
        this.design_flow_row = hasViews.findViewById(R.id.design_flow_row);
        this.valve_desc = ((ValveDescription) hasViews.findViewById(R.id.valve_desc));
        this.design_flow_unit = ((UnitTextView) hasViews.findViewById(R.id.design_flow_unit));
        this.measurement_t0 = ((TextView) hasViews.findViewById(R.id.measurement_t0));
        this.measurement_power = ((TextView) hasViews.findViewById(R.id.measurement_power));
        this.measurement_t2 = ((TextView) hasViews.findViewById(R.id.measurement_t2));
        this.stat_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.stat_pressure_unit));
        this.t1_unit = ((UnitTextView) hasViews.findViewById(R.id.t1_unit));
        this.temperature_unit = ((UnitTextView) hasViews.findViewById(R.id.temperature_unit));
        this.lambda_row = hasViews.findViewById(R.id.lambda_row);
        this.measurement_flow = ((TextView) hasViews.findViewById(R.id.measurement_flow));
        this.measurement_requied_flow = ((EditText) hasViews.findViewById(R.id.measurement_requied_flow));
        this.design_flow = ((EditText) hasViews.findViewById(R.id.design_flow));
        this.lambda = ((TextView) hasViews.findViewById(R.id.lambda));
        View view_valve_desc = hasViews.findViewById(R.id.valve_desc);
        // A click on the valve description goes to chooseValveClick and from there to the host
        // listener.
        if (view_valve_desc!= null) {
            view_valve_desc.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MeasurementFragment_.this.chooseValveClick();
                }

            }
            );
        }
        afterViews();
    }

    /**
     * Keys that are absent keep the defaults: method stays METHOD1, and valve and setVaue stay
     * null.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if ((args_!= null)) {
            if (args_.containsKey(VALVE_ARG)) {
                valve = (ValveData) args_.getSerializable(VALVE_ARG);
            }
            if (args_.containsKey(METHOD_ARG)) {
                method = ((Method) args_.getSerializable(METHOD_ARG));
            }
            if (args_.containsKey(SET_VAUE_ARG)) {
                setVaue = ((SetValueSensor) args_.getSerializable(SET_VAUE_ARG));
            }
        }
    }

    @Override
    @Subscribe
    public void displayData(SensorDataChangedEvent event) {
        super.displayData(event);
    }

    @Override
    @Subscribe
    public void displayDesc(ChooseValveDialogFragment.ValveDataChangedEvent event) {
        super.displayDesc(event);
    }

    @Override
    @Subscribe
    public void onSetValueChanged(SetValueChangedEvent event) {
        super.onSetValueChanged(event);
    }

    /**
     * Saves designFlowValue, which may be null, and percentage; valve and method come back from
     * the arguments instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("designFlowValue", designFlowValue);
        outState.putInt("percentage", percentage);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // A saved null comes back as null, so lambda stays disabled until a design flow is entered
        // again.
        designFlowValue = ((Double) savedInstanceState.getSerializable("designFlowValue"));
        percentage = savedInstanceState.getInt("percentage");
    }

    /**
     * Collects arguments in one Bundle; build creates the fragment and attaches that Bundle.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public MeasurementFragment build() {
            MeasurementFragment_ fragment_ = new MeasurementFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public MeasurementFragment_.FragmentBuilder_ valve(ValveData valve) {
            args_.putSerializable(VALVE_ARG, valve);
            return this;
        }

        public MeasurementFragment_.FragmentBuilder_ method(Method method) {
            args_.putSerializable(METHOD_ARG, method);
            return this;
        }

        public MeasurementFragment_.FragmentBuilder_ setVaue(SetValueSensor setVaue) {
            args_.putSerializable(SET_VAUE_ARG, setVaue);
            return this;
        }

    }

}
