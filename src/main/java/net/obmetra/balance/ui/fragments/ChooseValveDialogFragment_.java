/*
 * Subclass that binds the base fragment's views, listeners, arguments and services. In onCreate it
 * swaps in its own notifier and reads the arguments into noManualInput, method and data. It also
 * fetches imm and bus, all before the base onCreate registers on the bus. After the view is
 * created, onViewChanged assigns every view field, attaches the spinner and button listeners, and
 * then calls afterViews. FragmentBuilder_ packs the same three arguments into a Bundle for a new
 * instance.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.ColonTextView;
import net.obmetra.balance.ui.view.DisablableViewPager;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChooseValveDialogFragment_ extends ChooseValveDialogFragment implements HasViews, OnViewChangedListener {
    /**
     * injectFragmentArguments_ and FragmentBuilder_ use the same literal key strings.
     */
    public static final String DATA_ARG = "data";
    public static final String METHOD_ARG = "method";
    public static final String NO_MANUAL_INPUT_ARG = "noManualInput";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // Makes init_'s listener registration land on this fragment's notifier; the previous
        // notifier is restored afterwards so other classes keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        // init_ runs before super.onCreate, which needs bus to be set already.
        this.init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView has run; onViewChanged looks views up through this.
     */
    public View findViewById(int id) {
        return this.contentView_ == null?null:this.contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class defines no layout of its own, so this normally falls through to inflating
        // choose_valve.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if(this.contentView_ == null) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            this.contentView_ = inflater.inflate(R.layout.choose_valve, container, false);
        }

        return this.contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.injectFragmentArguments_();
        // getActivity is usable here because onAttach has already run.
        this.imm = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        this.bus = Bus_.getInstance_(this.getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, so afterViews runs while the view is being created.
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ChooseValveDialogFragment_.FragmentBuilder_ builder() {
        return new ChooseValveDialogFragment_.FragmentBuilder_();
    }

    /**
     * Fields are assigned even when a lookup finds nothing, but listeners are attached only to
     * views that exist.
     */
    public void onViewChanged(HasViews hasViews) {
        this.man = ((Spinner)hasViews.findViewById(R.id.choose_valve_manufacturer));
        this.flowfactor_unit = ((ColonTextView)hasViews.findViewById(R.id.flowfactor_unit));
        this.seekBar = ((SeekBar)hasViews.findViewById(R.id.choose_valve_seek_bar));
        this.predefinedChooser = hasViews.findViewById(R.id.predefinedChooser);
        this.indicator = hasViews.findViewById(R.id.indicator);
        this.custom_kv = ((ColonTextView)hasViews.findViewById(R.id.custom_kv));
        this.size = ((Spinner)hasViews.findViewById(R.id.choose_valve_size));
        this.choose_valve_position_layout = hasViews.findViewById(R.id.choose_valve_position_layout);
        this.model = ((Spinner)hasViews.findViewById(R.id.choose_valve_model));
        this.choose_valve_layout = ((LinearLayout)hasViews.findViewById(R.id.choose_valve_layout));
        this.kv = ((Spinner)hasViews.findViewById(R.id.choose_valve_kv));
        this.pos = ((Spinner)hasViews.findViewById(R.id.choose_valve_position));
        this.pager = ((DisablableViewPager)hasViews.findViewById(R.id.pager));
        this.manualChooser = hasViews.findViewById(R.id.manualChooser);
        this.kvText = ((EditText)hasViews.findViewById(R.id.choose_valve_kv_text));
        View view_choose_valve_btn_continue = hasViews.findViewById(R.id.choose_valve_btn_continue);
        if(view_choose_valve_btn_continue != null) {
            view_choose_valve_btn_continue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Ends at onContinue, which posts ValveChosenEvent and dismisses when shown as
                    // a dialog.
                    ChooseValveDialogFragment_.this.onContinue();
                }
            });
        }

        AdapterView<?> adapterView_choose_valve_model = (AdapterView<?>)hasViews.findViewById(R.id.choose_valve_model);
        if(adapterView_choose_valve_model != null) {
            adapterView_choose_valve_model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // -1 equals AdapterView.INVALID_POSITION, so the setter returns at once.
                    setModel(false, -1);
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // A model selection loads sizes, whose selection loads positions and kv
                    // values.
                    setModel(true, position);
                }
            });
        }

        AdapterView<?> adapterView_choose_valve_manufacturer = (AdapterView<?>)hasViews.findViewById(R.id.choose_valve_manufacturer);
        if(adapterView_choose_valve_manufacturer != null) {
            adapterView_choose_valve_manufacturer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    setManufacturer(false, -1);
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Starts the cascade: the models load, and their selection drives the later
                    // spinners.
                    setManufacturer(true, position);
                }
            });
        }

        AdapterView<?> adapterView_choose_valve_position = (AdapterView<?>)hasViews.findViewById(R.id.choose_valve_position);
        if(adapterView_choose_valve_position != null) {
            adapterView_choose_valve_position.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    setPos(false, -1);
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Passes the spinner position as the shared position/kv index.
                    setPos(true, position);
                }
            });
        }

        AdapterView<?> adapterView_choose_valve_kv = (AdapterView<?>)hasViews.findViewById(R.id.choose_valve_kv);
        if(adapterView_choose_valve_kv != null) {
            adapterView_choose_valve_kv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    setKv(false, -1);
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // setKv mirrors the index onto the position spinner, which leads to setPos.
                    setKv(true, position);
                }
            });
        }

        AdapterView<?> adapterView_choose_valve_size = (AdapterView<?>)hasViews.findViewById(R.id.choose_valve_size);
        if(adapterView_choose_valve_size != null) {
            adapterView_choose_valve_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    setSize(false, -1);
                }

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // A size selection builds the position and kv lists and resets the seek bar
                    // range.
                    setSize(true, position);
                }
            });
        }

        // Runs last, so every field and listener is in place before the manufacturer adapter is
        // set and the cascade begins.
        this.afterViews();
    }

    /**
     * Only keys present in the arguments replace the field defaults; with no arguments the
     * fragment keeps METHOD1, manual input enabled and a fresh ValveData.create().
     */
    private void injectFragmentArguments_() {
        Bundle args = this.getArguments();
        if(args != null) {
            if(args.containsKey("noManualInput")) {
                this.noManualInput = args.getBoolean("noManualInput");
            }

            if(args.containsKey("method")) {
                this.method = (Method)args.getSerializable("method");
            }

            if(args.containsKey("data")) {
                this.data = (ValveData)args.getSerializable("data");
            }
        }

    }

    /**
     * Collects arguments in a Bundle and attaches it to a new ChooseValveDialogFragment_ in build,
     * so values arrive through injectFragmentArguments_.
     */
    public static class FragmentBuilder_ {
        private Bundle args_;

        private FragmentBuilder_() {
            this.args_ = new Bundle();
        }

        public ChooseValveDialogFragment build() {
            ChooseValveDialogFragment_ fragment_ = new ChooseValveDialogFragment_();
            fragment_.setArguments(this.args_);
            return fragment_;
        }

        public ChooseValveDialogFragment_.FragmentBuilder_ noManualInput(boolean noManualInput) {
            this.args_.putBoolean("noManualInput", noManualInput);
            return this;
        }

        public ChooseValveDialogFragment_.FragmentBuilder_ method(Method method) {
            this.args_.putSerializable("method", method);
            return this;
        }

        public ChooseValveDialogFragment_.FragmentBuilder_ data(ValveData data) {
            this.args_.putSerializable("data", data);
            return this;
        }
    }
}
