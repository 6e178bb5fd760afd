/*
 * Inflates the calibration layout unless the parent's onCreateView returns a view, and keeps that
 * root so findViewById can search it. After super.onViewCreated, the notifier calls onViewChanged.
 * That binds the four view fields and the start button's click, then runs afterViews. The listener
 * is registered in onCreate, so it must come before the view is created. builder() makes a
 * fragment with an empty argument bundle.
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
 * Generated subclass: inflates R.layout.function_test_fragment_calibration, binds the log, offset
 * voltage, progress and start button (click: onStartCalibration), then calls afterViews.
 */
public final class FunctionTestCalibrationFragment_
    extends FunctionTestCalibrationFragment
    implements HasViews, OnViewChangedListener
{


    /**
     * Holds the single listener registered in init_, which is this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The root returned from onCreateView; it stays null until then.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Current only during init_ and super.onCreate, so the registration lands on this
        // fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView has run, every lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent takes priority; otherwise the layout is inflated unattached,
        // since the fragment manager adds it to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.function_test_fragment_calibration, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, so binding sees the full view tree.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null; a view of the wrong type makes the cast throw.
        log = ((TextView) hasViews.findViewById(R.id.function_test_calibration_log));
        offsetVoltage = ((TextView) hasViews.findViewById(R.id.function_test_calibration_offset_voltage));
        btnStart = ((View) hasViews.findViewById(R.id.function_test_calibration_btn_start));
        progressBar = ((View) hasViews.findViewById(R.id.function_test_calibration_progress));
        {
            View view = hasViews.findViewById(R.id.function_test_calibration_btn_start);
            // A missing start button gets no listener and raises no error.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FunctionTestCalibrationFragment_.this.onStartCalibration();
                    }
                });
            }
        }
        // afterViews registers the ATM value and sensor data receivers; they start listening on
        // the next onResume.
        afterViews();
    }

    public static class FragmentBuilder_ {

        /**
         * Stays empty, since the builder has no setters; each built fragment gets this bundle as
         * its arguments.
         */
        private Bundle args_ = new Bundle();

        /**
         * Private, so builder() is the only way to get one.
         */
        private FragmentBuilder_() {
        }

        public FunctionTestCalibrationFragment build() {
            FunctionTestCalibrationFragment_ fragment_ = new FunctionTestCalibrationFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
