/*
 * Adds generated wiring to the temperature chart fragment. Before the parent's onCreate runs,
 * init_ loads preferences, series labels, text sizes and series colours, reads the name argument,
 * turns on the options menu and registers for view changes. Once the view exists, the notifier
 * binds chart_stub and calls afterViews. Menu selections go first to the parent, then to save or
 * to the T1, T2 and DT toggles. A builder creates the fragment with an optional name argument.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A {@link GraphFragment} for graphing the date/data required for a temperature chart
 */
public final class TemperatureChartFragment_ extends TemperatureChartFragment implements HasViews, OnViewChangedListener {

    /**
     * Collects the listener registered in init_ and fires it once the view has been created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String NAME_ARG = "name";
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static slot points to this instance's notifier only while init_ and the parent's
        // onCreate run, so the registration lands here. The previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null until onCreateView stores the view, so earlier lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the temperature chart layout unattached when the parent returns
        // no view.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.temperature_chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getActivity().getResources();
        T1 = resources_.getString(R.string.T1);
        DT = resources_.getString(R.string.DT);
        temperature = resources_.getString(R.string.temperature);
        T2 = resources_.getString(R.string.T2);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        // These colour fields are read by addSeriesRenderer when it builds the three series
        // renderers.
        chart_t2 = resources_.getColor(R.color.chart_t2);
        chart_dt = resources_.getColor(R.color.chart_dt);
        chart_t1 = resources_.getColor(R.color.chart_t1);
        transparent = resources_.getColor(R.color.transparent);
        injectFragmentArguments_();
        // Without this call the fragment gets no options-menu callbacks, so the T1, T2 and DT
        // toggles would never be shown or synced.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after the parent's onViewCreated lets onViewChanged find chart_stub in the
        // completed view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // chartStub must be bound before afterViews runs its base setup.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // Only the name argument is read; this chart takes no mode.
            if (args.containsKey(NAME_ARG)) {
                name = args.getString(NAME_ARG);
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The chart's own menu resource is inflated before the parent's handler runs.
        inflater.inflate(R.menu.temperaute_chart, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        // Each toggle receives the clicked item, because it flips that item's checked state
        // itself; every handled case returns true.
        int itemId_ = item.getItemId();
        switch (itemId_) {
            case R.id.menu_graphs_save:
                onSaveGraph();
                return true;
            case R.id.menu_dt:
                onDt(item);
                return true;
            case R.id.menu_t2:
                onT2(item);
                return true;
            case R.id.menu_t1:
                onT1(item);
                return true;
        }
        return false;
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Creates a new fragment on each call and hands it the builder's argument bundle.
         */
        public TemperatureChartFragment build() {
            TemperatureChartFragment_ fragment_ = new TemperatureChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        /**
         * Returns the builder for chaining; a second call replaces the stored name.
         */
        public TemperatureChartFragment_.FragmentBuilder_ name(String name) {
            args_.putString(NAME_ARG, name);
            return this;
        }


    }
}
