/*
 * Connects DynamicChartFragment to the fragment lifecycle. On create it reads strings, dimensions
 * and colours from resources, copies the fragment arguments into fields, obtains the bus,
 * SaveHelper and SensorManager instances, and then restores saved state. Once the view exists, it
 * finds the chart stub and runs afterViewsBase and then afterViews. FragmentBuilder_ writes the
 * same argument keys that injectFragmentArguments_ reads. The event handlers are re-declared with
 * @Subscribe and delegate unchanged, and the options menu adds a save item.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SaveHelper_;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.xml.DynamicRepo;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DynamicChartFragment_
    extends DynamicChartFragment
    implements HasViews, OnViewChangedListener
{

    public static final String DIFF_PRESSURE_MBAR_ARG = "diffPressureMbar";
    public static final String DYN_ARG = "dyn";
    public static final String METHOD_ARG = "method";
    public static final String REQUIED_FLOW_ARG = "requiedFlow";
    public static final String VALVE_ARG = "valve";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's own notifier makes the listener registration in init_ attach
        // to it. The previous notifier is put back afterwards so other registrations are not
        // affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so arguments, resources and helpers are already set
        // when the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null until onCreateView has produced a view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to the chart layout when the superclass creates no view.
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getActivity().getResources();
        dpmin = resources_.getString(R.string.dpmin);
        diff_pressure = resources_.getString(R.string.diff_pressure);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        chartDesignFlow = resources_.getColor(R.color.chart_design_flow);
        chartLine = resources_.getColor(R.color.chart_line);
        chartFlow = resources_.getColor(R.color.chart_flow);
        chartPos = resources_.getColor(R.color.chart_pos);
        transparent = resources_.getColor(R.color.transparent);
        // Arguments are injected before restoreSavedInstanceState_, so saved values for valve, dyn
        // and requiedFlow take precedence over arguments. method and diffPressureMbar come only
        // from arguments.
        injectFragmentArguments_();
        setHasOptionsMenu(true);
        bus = Bus_.getInstance_(getActivity());
        saver = SaveHelper_.getInstance_(getActivity());
        sensorManager = SensorManager_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this fragment, which locates the chart stub.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DynamicChartFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        // afterViewsBase must run before afterViews, which only sets the pre-set series title.
        afterViewsBase();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = this.getArguments();
        if (args_ != null) {
            // Each key is optional. A missing key leaves its field unchanged.
            if (args_.containsKey("method")) {
                method = ((Method) args_.getSerializable("method"));
            }
            if (args_.containsKey("valve")) {
                valve = ((ValveData) args_.getSerializable("valve"));
            }
            if (args_.containsKey("diffPressureMbar")) {
                diffPressureMbar = args_.getDouble("diffPressureMbar");
            }
            if (args_.containsKey("dyn")) {
                dyn = ((DynamicRepo.Dynamic) args_.getSerializable("dyn"));
            }
            if (args_.containsKey("requiedFlow")) {
                requiedFlow = ((Double) args_.getSerializable("requiedFlow"));
            }
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Returns the base type, but the instance is this subclass, so the lifecycle wiring above
         * still applies.
         */
        public DynamicChartFragment build() {
            DynamicChartFragment_ fragment_ = new DynamicChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public DynamicChartFragment_.FragmentBuilder_ method(Method method) {
            args_.putSerializable("method", method);
            return this;
        }

        public DynamicChartFragment_.FragmentBuilder_ valve(ValveData valve) {
            args_.putSerializable("valve", valve);
            return this;
        }

        public DynamicChartFragment_.FragmentBuilder_ diffPressureMbar(double diffPressureMbar) {
            args_.putDouble("diffPressureMbar", diffPressureMbar);
            return this;
        }

        public DynamicChartFragment_.FragmentBuilder_ dyn(DynamicRepo.Dynamic dyn) {
            args_.putSerializable("dyn", dyn);
            return this;
        }

        public DynamicChartFragment_.FragmentBuilder_ requiedFlow(Double requiedFlow) {
            args_.putSerializable("requiedFlow", requiedFlow);
            return this;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The save item is inflated before the superclass adds its own items.
        menuInflater.inflate(R.menu.menuitem_save, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance to handle the item; bottom_meas_share then opens
        // the save dialog.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.bottom_meas_share) {
            this.onStartSaveDialog();
            return true;
        }
        return false;
    }

    @Subscribe
    @Override
    public void onMethodChanged(Method method) {
        super.onMethodChanged(method);
    }

    @Subscribe
    @Override
    public void onValveDataChangedEvent(ChooseValveDialogFragment.ValveDataChangedEvent event) {
        super.onValveDataChangedEvent(event);
    }

    @Subscribe
    @Override
    public void onSensorDataChanged(SensorDataChangedEvent event) {
        super.onSensorDataChanged(event);
    }

    @Subscribe
    @Override
    public void onDiffPressureChanged(Calculator.DiffPressureChanged event) {
        // Reaches DynamicChartFragment's handler, which redraws the dp line before the base class
        // handles the event.
        super.onDiffPressureChanged(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState_) {
        super.onSaveInstanceState(outState_);
        // Only these four fields are saved. method and diffPressureMbar are read again from
        // arguments when the fragment is recreated.
        outState_.putSerializable("valve", valve);
        outState_.putSerializable("sensorData", sensorData);
        outState_.putSerializable("dyn", dyn);
        outState_.putSerializable("requiedFlow", requiedFlow);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on first creation, so argument values stay in place.
        if (savedInstanceState == null) {
            return ;
        }
        valve = ((ValveData) savedInstanceState.getSerializable("valve"));
        sensorData = ((SensorData) savedInstanceState.getSerializable("sensorData"));
        dyn = ((DynamicRepo.Dynamic) savedInstanceState.getSerializable("dyn"));
        requiedFlow = ((Double) savedInstanceState.getSerializable("requiedFlow"));
    }

}
