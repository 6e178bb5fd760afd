/*
 * Concrete chart fragment that fills ChartFragment's fields from resources, fragment arguments,
 * saved state and the event bus, then wires up its view. In onCreate, init_ loads strings,
 * dimensions and colors, copies the arguments, fetches the bus and applies saved state last, so
 * saved values win over arguments. onCreateView keeps the root view for findViewById, and
 * onViewCreated fires the notifier that calls onViewChanged to bind chart_stub and run the
 * after-views hooks. FragmentBuilder_ packs arguments under the same keys that
 * injectFragmentArguments_ reads.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.MeasurementFragment;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChartFragment_
    extends ChartFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys shared by FragmentBuilder_ and injectFragmentArguments_; changing one side
     * alone means the value is silently not injected.
     */
    public final static String VALVE_ARG = "valve";
    public final static String METHOD_ARG = "method";
    public final static String DIFF_PRESSURE_MBAR_ARG = "diffPressureMbar";
    public final static String DESIGN_FLOW_ARG = "designFlow";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made the current one so that registerOnViewChangedListener
        // inside init_ attaches this fragment to it; the previous notifier is put back afterwards
        // so later registrations go where they did before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so resource fields, arguments and restored state are already
        // set when the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView has run, lookups yield null rather than throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may supply its own view; only when it returns null is the chart layout
        // inflated, with attachToRoot false because the fragment manager attaches the returned
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Relies on the fragment being attached, which holds during onCreate.
        Resources resources_ = this.getActivity().getResources();
        this.design_flow = resources_.getString(R.string.design_flow);
        this.position = resources_.getString(R.string.position);
        this.flow = resources_.getString(R.string.flow);
        this.chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        this.labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        this.axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        this.legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        this.chartDesignFlow = resources_.getColor(R.color.chart_design_flow);
        this.chartFlow = resources_.getColor(R.color.chart_flow);
        this.chartLine = resources_.getColor(R.color.chart_line);
        this.chartPos = resources_.getColor(R.color.chart_pos);
        // Arguments are copied before saved state is restored, so after a recreation the saved
        // valve and design flow replace the argument values.
        injectFragmentArguments_();
        bus = Bus_.getInstance_(this.getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing the notifier after the parent's onViewCreated calls onViewChanged, so view
        // binding and the after-views hooks run only once the root view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChartFragment_.FragmentBuilder_ builder() {
        return new ChartFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookup goes through contentView_, so chart_stub is null if the layout lacks that id;
        // the base hook always runs before afterViews.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViewsBase();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Each field is set only when its key is present, so absent keys leave the existing value.
        // The design flow is read as a Serializable Double and may be null, while the differential
        // pressure is a primitive double.
        if (args!= null) {
            if (args.containsKey(VALVE_ARG)) {
                valve = ((ValveData) args.getSerializable(VALVE_ARG));
            }
            if (args.containsKey(METHOD_ARG)) {
                method = ((Method) args.getSerializable(METHOD_ARG));
            }
            if (args.containsKey(DIFF_PRESSURE_MBAR_ARG)) {
                diffPressureMbar = args.getDouble(DIFF_PRESSURE_MBAR_ARG);
            }
            if (args.containsKey(DESIGN_FLOW_ARG)) {
                designFlow = ((Double) args.getSerializable(DESIGN_FLOW_ARG));
            }
        }
    }

    /**
     * Each bus handler only delegates to the parent; the Subscribe annotation on these overrides
     * marks them as Otto bus handlers.
     */
    @Override
    @Subscribe
    public void onMethodChanged(Method newMethod) {
        super.onMethodChanged(newMethod);
    }

    @Override
    @Subscribe
    public void onSensorDataChanged(SensorDataChangedEvent event) {
        super.onSensorDataChanged(event);
    }

    @Override
    @Subscribe
    public void onDiffPressureChanged(Calculator.DiffPressureChanged event) {
        super.onDiffPressureChanged(event);
    }

    @Override
    @Subscribe
    public void onValveDataChangedEvent(ChooseValveDialogFragment.ValveDataChangedEvent valveDataChangedEvent) {
        super.onValveDataChangedEvent(valveDataChangedEvent);
    }

    @Override
    @Subscribe
    public void onDesignFlowEntered(MeasurementFragment.DesignFlowEnteredEvent designFlowEnteredEvent) {
        super.onDesignFlowEntered(designFlowEnteredEvent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only valve, sensor data and design flow are saved, under the keys
        // restoreSavedInstanceState_ reads; method and differential pressure come only from the
        // arguments or later events.
        savedInstanceState.putSerializable("valve", valve);
        savedInstanceState.putSerializable("sensorData", sensorData);
        savedInstanceState.putSerializable("designFlow", designFlow);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start and keeps the argument values; otherwise each of the
        // three fields is overwritten, with null if null was saved.
        if (savedInstanceState == null) {
            return ;
        }
        valve = ((ValveData) savedInstanceState.getSerializable("valve"));
        sensorData = ((SensorData) savedInstanceState.getSerializable("sensorData"));
        designFlow = ((Double) savedInstanceState.getSerializable("designFlow"));
    }

    public static class FragmentBuilder_ {

        /**
         * Filled by the chained setters and handed to the fragment in build; a second call for the
         * same key replaces the earlier value.
         */
        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ChartFragment build() {
            // Declared to return ChartFragment but creates ChartFragment_, so the injection, view
            // binding and bus hooks of this class apply.
            ChartFragment_ fragment_ = new ChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public ChartFragment_.FragmentBuilder_ valve(ValveData valve) {
            args_.putSerializable(VALVE_ARG, valve);
            return this;
        }

        public ChartFragment_.FragmentBuilder_ method(Method method) {
            args_.putSerializable(METHOD_ARG, method);
            return this;
        }

        public ChartFragment_.FragmentBuilder_ diffPressureMbar(double diffPressureMbar) {
            // Stored as a primitive and read back with getDouble, whereas designFlow goes in as a
            // Serializable so a null Double is allowed.
            args_.putDouble(DIFF_PRESSURE_MBAR_ARG, diffPressureMbar);
            return this;
        }

        public ChartFragment_.FragmentBuilder_ designFlow(Double designFlow) {
            args_.putSerializable(DESIGN_FLOW_ARG, designFlow);
            return this;
        }

    }

}
