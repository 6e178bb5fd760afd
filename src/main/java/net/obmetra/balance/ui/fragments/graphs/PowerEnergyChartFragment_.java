/*
 * Extends the power/energy chart fragment with generated lifecycle wiring. onCreate runs init_,
 * which loads preferences, text labels, text sizes and the name and mode arguments, and registers
 * this fragment for view changes; only then does the parent's onCreate run. After the parent's
 * view exists, onViewCreated fires the notifier, which binds the chart_stub frame and calls
 * afterViews. The nested builder packs name and mode into the argument bundle that
 * injectFragmentArguments_ later reads back.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A {@link GraphFragment} for graphing the date/data required for a power or energy chart
 */
public final class PowerEnergyChartFragment_
    extends PowerEnergyChartFragment
    implements HasViews, OnViewChangedListener {

    /**
     * Bundle key written by the builder's mode setter and read back in injectFragmentArguments_,
     * so both sides must use this same constant.
     */
    public final static String MODE_ARG = "mode";

    /**
     * Per-instance notifier that collects the listener registered in init_ and fires it from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String NAME_ARG = "name";
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier slot holds this instance's notifier only while init_ and the
        // parent's onCreate run, so the registration in init_ lands on onViewChangedNotifier_. The
        // previous holder is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.
            replaceNotifier(onViewChangedNotifier_);
        // init_ runs first so labels, text sizes, preferences and arguments are already set when
        // the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null until onCreateView has stored a view, so any lookup made earlier finds
        // nothing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it returns one; otherwise the chart layout is inflated
        // without attaching it, because the fragment manager attaches the returned view.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getActivity().getResources();
        energy = resources_.getString(R.string.energy);
        power = resources_.getString(R.string.power);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing after the parent's onViewCreated means onViewChanged looks up views in the
        // finished tree through findViewById above.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // chartStub is bound before afterViews runs, so afterViews can rely on it being set.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args != null) {
            // Each field is assigned only when its key is present, so a missing argument leaves
            // that field's current value unchanged.
            if (args.containsKey(NAME_ARG)) {
                name = args.getString(NAME_ARG);
            }
            if (args.containsKey(MODE_ARG)) {
                // The builder stores a Mode through putSerializable, so the value read back here
                // is cast to that type.
                mode = ((PowerEnergyChartFragment.Mode) args.getSerializable(MODE_ARG));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent handles the item first; only items it does not consume reach the save case,
        // and any other item returns false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_graphs_save:
                onSaveGraph();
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
         * A new fragment is created on each call and given the builder's argument bundle.
         */
        public PowerEnergyChartFragment build() {
            PowerEnergyChartFragment_ fragment_ = new PowerEnergyChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        /**
         * Each setter returns the builder for chaining; calling one twice overwrites the earlier
         * value under the same key.
         */
        public PowerEnergyChartFragment_.FragmentBuilder_ name(String name) {
            args_.putString(NAME_ARG, name);
            return this;
        }

        public PowerEnergyChartFragment_.FragmentBuilder_ mode(PowerEnergyChartFragment.Mode mode) {
            args_.putSerializable(MODE_ARG, mode);
            return this;
        }

    }

}
