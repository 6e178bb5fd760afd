/*
 * Wraps ValveDataFilesFragment with AndroidAnnotations wiring that assigns the bus and fileManager
 * singletons in onCreate, before the parent's onActivityCreated reads them. It provides no layout
 * of its own; the view comes from the list fragment superclass. FragmentBuilder_ creates instances
 * with an empty argument Bundle.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.FileManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ValveDataFilesFragment_
    extends ValveDataFilesFragment
    implements HasViews
{


    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current during setup and puts the previous one back
        // afterwards; no listener is registered here, so the later notify reaches nothing in this
        // class.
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
        // There is no fallback inflation here, so the list layout from the list fragment
        // superclass is used.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so they are ready when onActivityCreated
        // calls refresh and when a click posts to the bus.
        bus = Bus_.getInstance_(getActivity());
        fileManager = FileManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        /**
         * The builder accepts no arguments, so each fragment gets an empty Bundle.
         */
        public ValveDataFilesFragment build() {
            ValveDataFilesFragment_ fragment_ = new ValveDataFilesFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
