/*
 * Extends ReportsFragment with the wiring its base class relies on. Before onCreate it sets
 * fileManager from FileManager_ and registers for view-change notices. After onViewCreated it
 * passes the notice on, so afterViews runs once the list view exists. onCreateView falls back to
 * the list layout when the base class returns no view, and findViewById searches that view. The
 * nested builder creates an instance with an empty argument bundle.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.obmetra.balance.FileManager_;
import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReportsFragment_
    extends ReportsFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is made current only while init_ runs, so the registration
        // in init_ lands on it. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null until onCreateView has stored the content view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.list, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        fileManager = FileManager_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged and so afterViews; the list view exists by this point.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ReportsFragment_.FragmentBuilder_ builder() {
        return new ReportsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        afterViews();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ReportsFragment build() {
            ReportsFragment_ fragment_ = new ReportsFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
