/*
 * Wires up the flow chart fragment. onCreate swaps in its own OnViewChangedNotifier and runs
 * init_, which loads prefs, the flow label, text sizes and the "name" argument. It then calls the
 * parent onCreate and restores the old notifier. onViewCreated fires the notifier, which calls
 * onViewChanged. That method binds chart_stub and runs afterViews. The builder puts a name into
 * the arguments that init_ reads back.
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

public final class FlowChartFragment_
    extends FlowChartFragment
    implements HasViews, OnViewChangedListener
{

    public final static String NAME_ARG = "name";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Because init_ registers this fragment with the current notifier, installing the
        // fragment's own notifier first ties the registration to it. Restoring the old one
        // afterwards keeps the previous notifier as it was.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // The fields are filled before the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View findViewById(int id) {
        // Lookups made before onCreateView has stored the root view return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the chart layout, without attaching it, when the parent supplies
        // no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getActivity().getResources();
        // This string is used as both the series title and the Y-title prefix.
        flow = resources_.getString(R.string.flow);
        legendTextSize = resources_ .getDimension(R.dimen.graph_renderer_legend_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This triggers onViewChanged on this fragment, which was registered during init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The stub must be bound before afterViews uses it.
        chartStub = (FrameLayout) hasViews.findViewById(R.id.chart_stub);
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Missing arguments or a missing key leave name untouched.
        if (args != null) {
            if (args.containsKey(NAME_ARG)) {
                name = args.getString(NAME_ARG);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent handles an item first. Only the save-graph item is handled here, and any
        // other item yields false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.menu_graphs_save) {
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
         * The new fragment gets the builder's Bundle as its arguments, so name reaches init_
         * through injectFragmentArguments_.
         */
        public FlowChartFragment build() {
            FlowChartFragment_ fragment_ = new FlowChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ name(String name) {
            args_.putString(NAME_ARG, name);
            return this;
        }

    }

}
