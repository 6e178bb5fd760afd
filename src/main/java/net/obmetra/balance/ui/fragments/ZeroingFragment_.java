/*
 * Wraps ZeroingFragment with AndroidAnnotations wiring. In onCreate it creates the prefs wrapper,
 * reads the method and data arguments and takes the bus singleton. After the view is created it
 * binds the five views, hooks the continue button to onStartZeroing and calls afterViews. It also
 * overrides onFailDelayed so the parent's failure check runs 5000 ms later on the main thread.
 * FragmentBuilder_ puts method and data into the argument Bundle before the fragment is attached.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.ValveDescription;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ZeroingFragment_
    extends ZeroingFragment
    implements HasViews, OnViewChangedListener
{


    public static final String METHOD_ARG = "method";
    public static final String DATA_ARG = "data";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Bound to the main looper, so the delayed check touches views on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current so that registering inside init_ attaches onViewChanged to
        // this fragment.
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
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to the zeroing layout when the parent creates no view, without attaching
            // it to the container.
            contentView_ = inflater.inflate(R.layout.zeroing, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read in onCreate, so method and data are set before afterViews uses them.
        injectFragmentArguments_();
        bus = Bus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        zeroingBypassHandle = ((ImageView) hasViews.findViewById(R.id.zeroing_bypass_handle));
        progressBar = ((ProgressBar) hasViews.findViewById(R.id.zeroing_progress));
        message = ((TextView) hasViews.findViewById(R.id.zeroing_text_message));
        btnContinue = ((Button) hasViews.findViewById(R.id.zeroing_btn_continue));
        valve_desc = ((ValveDescription) hasViews.findViewById(R.id.valve_desc));
        {
            // The click listener is attached only if the button exists in the layout; each click
            // runs onStartZeroing.
            View view = hasViews.findViewById(R.id.zeroing_btn_continue);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ZeroingFragment_.this.onStartZeroing();
                    }
                });
            }
        }
        // Runs after the fields and the listener are set, since afterViews uses btnContinue and
        // valve_desc.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(METHOD_ARG)) {
                // Any value stored under this key that is not a Method fails here with
                // ClassCastException; a missing key leaves the METHOD1 default.
                method = ((Method) args.getSerializable(METHOD_ARG));
            }
            if (args.containsKey(DATA_ARG)) {
                // A missing key leaves data unset, and afterViews passes it to showData as is.
                data = ((ValveData) args.getSerializable(DATA_ARG));
            }
        }
    }

    @Override
    public void onFailDelayed() {
        // Each call schedules its own check; after 5000 ms the parent's version ends zeroing as
        // failed only if doFinish is still false.
        handler_.postDelayed(new Runnable() {
            @Override
            public void run() {
                ZeroingFragment_.super.onFailDelayed();
            }
        }, 5000);
    }

    public static class FragmentBuilder_ {

        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        /**
         * Returns a fragment whose arguments hold whatever method and data were set; unset ones
         * fall back to the field defaults.
         */
        public ZeroingFragment build() {
            ZeroingFragment_ fragment_ = new ZeroingFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ method(Method method) {
            args_.putSerializable(METHOD_ARG, method);
            return this;
        }

        public FragmentBuilder_ data(ValveData data) {
            args_.putSerializable(DATA_ARG, data);
            return this;
        }

    }

}
