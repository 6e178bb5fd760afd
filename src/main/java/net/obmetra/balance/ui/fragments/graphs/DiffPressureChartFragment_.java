/*
 * Wires up the differential-pressure chart fragment. onCreate installs this fragment's own
 * OnViewChangedNotifier and runs init_, which loads prefs, resource strings and dimensions and the
 * "name" argument. It then calls the parent onCreate and restores the previous notifier. After the
 * view exists, onViewCreated fires the notifier, which calls onViewChanged. That method finds
 * chart_stub and runs afterViews. The builder stores a name in the argument Bundle, and init_
 * later copies it into name.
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

public final class DiffPressureChartFragment_
        extends DiffPressureChartFragment
        implements HasViews, OnViewChangedListener {

    public static final String NAME_ARG = "name";

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener inside init_ registers with whichever notifier is current.
        // Swapping first makes this fragment register with its own notifier. Restoring afterwards
        // leaves the previous notifier as it was for other code.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so diff_pressure, the text sizes and name are already
        // set when the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View findViewById(int id) {
        // Until onCreateView has stored the root view, every lookup returns null instead of
        // failing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it returns one. Otherwise the chart layout is inflated with
        // attachToRoot false, leaving attachment to the container's owner.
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
        // This string is both the series title and the prefix of the Y-axis title.
        diff_pressure = resources_.getString(R.string.diff_pressure);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);

        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // notifyViewChanged calls onViewChanged on the listeners registered with this notifier,
        // which is this fragment, registered in init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // chartStub is assigned before afterViews runs, so the base setup can place the chart into
        // it.
        chartStub = (FrameLayout) hasViews.findViewById(R.id.chart_stub);
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // If there are no arguments or no "name" key, name keeps its existing value.
        if (args != null) {
            if (args.containsKey(NAME_ARG)) {
                name = args.getString(NAME_ARG);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent's menu handling takes priority. This class handles only the save-graph item
        // and returns false for any other item.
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

    /**
     * Each builder owns a fresh Bundle, which becomes the fragment's arguments in build.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Returns the wiring subclass typed as the base class, so callers get the fully
         * initialised fragment.
         */
        public DiffPressureChartFragment build() {
            DiffPressureChartFragment_ fragment_ = new DiffPressureChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ name(String name) {
            args_.putString(NAME_ARG, name);
            return this;
        }

    }

}
