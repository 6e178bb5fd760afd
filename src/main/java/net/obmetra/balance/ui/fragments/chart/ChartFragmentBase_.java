/*
 * Subclass of ChartFragmentBase that wires it up. In onCreate it reads text sizes from dimension
 * resources, copies fragment arguments into fields, obtains the bus and restores saved valve and
 * sensor data. Once the view exists, its notifier calls onViewChanged, which looks up chart_stub
 * and runs afterViewsBase. FragmentBuilder_ writes arguments under the same keys that
 * injectFragmentArguments_ reads. Each event handler is redeclared with its own @Subscribe so the
 * bus finds it on this class.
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

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChartFragmentBase_ extends ChartFragmentBase implements HasViews, OnViewChangedListener {
    public static final String DIFF_PRESSURE_MBAR_ARG = "diffPressureMbar";
    public static final String VALVE_ARG = "valve";
    public static final String METHOD_ARG = "method";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier while init_ runs, so registerOnViewChangedListener
        // attaches to it, then puts the previous notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null until onCreateView has stored the content view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getActivity().getResources();
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        // Arguments are read before saved state, so a saved bundle's values replace the arguments;
        // if the bundle lacks a key, the field becomes null.
        injectFragmentArguments_();
        bus = Bus_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which builds the chart only after the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The inflated layout must contain a FrameLayout with id chart_stub.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViewsBase();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(VALVE_ARG)) {
                valve = ((ValveData) args.getSerializable(VALVE_ARG));
            }
            if (args.containsKey(DIFF_PRESSURE_MBAR_ARG)) {
                diffPressureMbar = args.getDouble(DIFF_PRESSURE_MBAR_ARG);
            }
            if (args.containsKey(METHOD_ARG)) {
                method = ((Method) args.getSerializable(METHOD_ARG));
            }
        }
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
    public void onMethodChanged(Method event) {
        super.onMethodChanged(event);
    }

    @Subscribe
    @Override
    public void onDiffPressureChanged(Calculator.DiffPressureChanged event) {
        super.onDiffPressureChanged(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the valve and sensor data are saved; after recreation diffPressureMbar and method
        // come from the arguments or defaults.
        outState.putSerializable("valve", valve);
        outState.putSerializable("sensorData", sensorData);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        valve = ((ValveData) savedInstanceState.getSerializable("valve"));
        sensorData = ((SensorData) savedInstanceState.getSerializable("sensorData"));
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * The new fragment takes this builder's Bundle as its arguments.
         */
        public ChartFragmentBase build() {
            ChartFragmentBase_ fragment_ = new ChartFragmentBase_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ valve(ValveData valve) {
            args_.putSerializable(VALVE_ARG, valve);
            return this;
        }

        public FragmentBuilder_ diffPressureMbar(double diffPressureMbar) {
            args_.putDouble(DIFF_PRESSURE_MBAR_ARG, diffPressureMbar);
            return this;
        }

        public FragmentBuilder_ method(Method method) {
            args_.putSerializable(METHOD_ARG, method);
            return this;
        }

    }

}
