/*
 * Connects FunctionTestServiceFragment to its layout via the AndroidAnnotations notifier. The
 * sequence runs onCreate (installs the notifier and registers this fragment), then onCreateView
 * (inflates function_test_fragment_service unless the superclass returned a view), then
 * onViewCreated (notifies). The notification reaches onViewChanged, which fills the six fields and
 * calls afterViews. findViewById searches only the stored content view.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass: inflates R.layout.function_test_fragment_service, binds the name, protocol
 * and C0-C3 views, then calls afterViews.
 */
public final class FunctionTestServiceFragment_
    extends FunctionTestServiceFragment
    implements HasViews, OnViewChangedListener
{


    /**
     * This notifier holds just this fragment as its listener, added in init_ while the notifier is
     * current.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * This is the root view searched by findViewById. It stays null until onCreateView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current only for init_ and super.onCreate ties the listener
        // registration to it. The earlier notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // There is no view before onCreateView, so every id resolves to null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when the superclass gives no view. The false flag leaves
        // attaching to the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.function_test_fragment_service, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after super.onViewCreated ensures the content view is in place for the
        // lookups.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Gives a builder holding a fresh empty argument Bundle.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id absent from the layout leaves its field null.
        username = ((TextView) hasViews.findViewById(R.id.function_test_service_username));
        protocol = ((TextView) hasViews.findViewById(R.id.function_test_service_protocol));
        c0 = ((TextView) hasViews.findViewById(R.id.function_test_service_c0));
        c1 = ((TextView) hasViews.findViewById(R.id.function_test_service_c1));
        c2 = ((TextView) hasViews.findViewById(R.id.function_test_service_c2));
        c3 = ((TextView) hasViews.findViewById(R.id.function_test_service_c3));
        // All six fields are assigned before afterViews registers the receiver that uses them.
        afterViews();
    }

    public static class FragmentBuilder_ {

        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        /**
         * The caller receives this subclass, typed as the base class, with the builder's Bundle as
         * arguments.
         */
        public FunctionTestServiceFragment build() {
            FunctionTestServiceFragment_ fragment_ = new FunctionTestServiceFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
