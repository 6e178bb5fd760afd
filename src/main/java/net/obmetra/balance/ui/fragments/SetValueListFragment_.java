/*
 * Extends SetValueListFragment with dependency setup and view binding through the
 * AndroidAnnotations notifier. init_ fetches the bus and file manager during onCreate while this
 * fragment's notifier is current. onViewCreated then binds expandableListView, which the
 * superclass fills in onActivityCreated. FragmentBuilder_ builds the fragment with an empty
 * argument Bundle.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.FileManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SetValueListFragment_
    extends SetValueListFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SetValueListFragment_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // The swap makes the registerOnViewChangedListener call in init_ attach to this instance,
        // then restores the prior notifier.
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
        // The set_value_list layout is inflated only when the superclass returns no view.
        if (contentView_ == null)
            contentView_ = inflater.inflate(net.obmetra.balance.R.layout.set_value_list, container, false);
        return contentView_;
    }

    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set before super.onCreate, so bus and fm are ready when onResume registers on the bus
        // and onActivityCreated reads files.
        bus = Bus_.getInstance_(getActivity());
        fm = FileManager_.getInstance_(getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated comes before onActivityCreated in the fragment lifecycle, so
        // expandableListView is bound before the superclass sets its adapter.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews)
    {
        expandableListView = (ExpandableListView)hasViews.findViewById(net.obmetra.balance.R.id.expandableListView);
    }

    public static class FragmentBuilder_
    {

        /**
         * No arguments are defined, so the fragment always gets an empty Bundle.
         */
        public SetValueListFragment build()
        {
            SetValueListFragment_ fragment_ = new SetValueListFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        private Bundle args_;

        private FragmentBuilder_()
        {
            args_ = new Bundle();
        }

    }

}
