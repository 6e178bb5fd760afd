/*
 * Supplies GraphFragment's dependencies during the fragment lifecycle. onCreate loads the
 * preferences, the four renderer text sizes and the "name" argument. Once the view is created, the
 * notifier callback binds chartStub from the layout. FragmentBuilder_ creates instances that carry
 * the name argument, and the options-menu handler adds the save action.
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

public final class GraphFragment_
    extends GraphFragment
    implements HasViews, OnViewChangedListener
{

    public final static String NAME_ARG = "name";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier so the listener registration in init_ lands on it, and
        // restores the previous notifier after super.onCreate.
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
        // Calls getActivity, so it relies on the fragment being attached, as it is during
        // onCreate.
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getActivity().getResources();
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds chartStub after super.onViewCreated has run.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // name stays unset when there are no arguments or no "name" key.
        if (args!= null) {
            if (args.containsKey(NAME_ARG)) {
                name = args.getString(NAME_ARG);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance; the save item is handled only if the superclass
        // declines it, and any other item returns false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.menu_graphs_save) {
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
         * Each build makes a new fragment that shares this builder's argument bundle.
         */
        public GraphFragment build() {
            GraphFragment_ fragment_ = new GraphFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ name(String name) {
            args_.putString(NAME_ARG, name);
            return this;
        }

    }

}
