/*
 * Shows live readings from the instrument for one valve and lets the user enter a flow. Otto bus
 * events carry sensor data, which UnitManager turns into display strings for pressure,
 * temperature, flow and power. A lambda percentage compares the measured flow with the design
 * flow. The method field picks the layout: METHOD1 keeps the design-flow and lambda rows and makes
 * design flow editable, while METHOD2 hides them and makes the required flow editable. Handlers
 * run only between onResume and onPause, and the views, valve, bus, cfg and imm fields are filled
 * in by MeasurementFragment_ before afterViews runs.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Config;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.ui.view.ValveDescription;
import net.obmetra.balance.xml.SetValueSensor;

public class MeasurementFragment extends Fragment {

	private static final String TAG = "MeasurementFragment";
	
	TextView measurement_t1;
	TextView measurement_stat_pressure;
	UnitTextView flow_unit;
	UnitTextView power_unit;
	UnitTextView t2_unit;
	TextView measurement_diff_pressure;
	View requied_flow_row;
	UnitTextView requied_flow_unit;
	UnitTextView diff_pressure_unit;
	View design_flow_row;
	ValveDescription valve_desc;
	UnitTextView design_flow_unit;
	TextView measurement_t0;
	TextView measurement_power;
	TextView measurement_t2;
	UnitTextView stat_pressure_unit;
	UnitTextView t1_unit;
	UnitTextView temperature_unit;
	View lambda_row;
	TextView measurement_flow;
	EditText measurement_requied_flow;
	EditText design_flow;
	TextView lambda;

    ValveData valve;
    /**
     * Default layout mode, kept when no method argument overrides it.
     */
    Method method = Method.METHOD1;
    SetValueSensor setVaue;

    Config cfg;
    Bus bus;
    
    InputMethodManager imm;
    
    /**
     * Design flow in the current flow display unit, or null until it is known; lambda is not
     * computed while this is null or zero.
     */
    Double designFlowValue;
    
    /**
     * Last lambda percentage; Integer.MIN_VALUE marks that none has been computed yet.
     */
    int percentage = Integer.MIN_VALUE;
    
    /**
     * Host activity, cast in onAttach; valve clicks, entered required flow, readiness and lambda
     * text are reported through it.
     */
    IMeasurementViewListener listener;
       
    /**
     * The Interface IMeasurementViewListener.
     */
    public interface IMeasurementViewListener {

        /**
         * Enter measuerment data listener.
         *
         * @param flow the flow
         */
        void onFlowEntered(Double flow);

        /**
         * On choose button click.
         */
        void chooseValveClick();

        /**
         * Called from onResume, and only when a valve is set.
         */
        void onFragmentReady();
        
        /**
         * Receives the same formatted text that the lambda view shows, for example "75%".
         */
        void lambdaUpdated(String lambda);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Retaining the instance keeps valve, designFlowValue and percentage across activity
    	// recreation.
    	this.setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking at attach time means that later listener calls can cast and call without
        // checks.
        if (!(activity instanceof IMeasurementViewListener)) {
            throw new RuntimeException(
                    "Cannot instantiate view, due to activity does not implement IViewListener");
        }
        listener = (IMeasurementViewListener) activity;
    }

    /**
     * Runs once the view fields are bound. It sets up the rows for the method, wires the Done
     * handlers on both flow fields, keeps the keyboard hidden and shows the valve. For METHOD1,
     * valve must be non-null because onMeasurement1 reads it.
     */
    void afterViews() {
        if (method == Method.METHOD1) {
            onMeasurement1();
        }
        if (method == Method.METHOD2) {
            onMeasurement2();
        }
        
        measurement_requied_flow.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done is handled; for other actions or unparsable text it returns false, so
                // the editor keeps its default behaviour and the keyboard stays open.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The number is typed in the display unit and is converted back to the base
                    // unit before it reaches the listener.
                    Double parsed = parseDoubleAndReverseCalculateFlow(measurement_requied_flow
                            .getText());
                    if (parsed != null) {
                        listener.onFlowEntered(parsed);
                        handled = true;
                        imm.hideSoftInputFromWindow(measurement_requied_flow.getWindowToken(), 0);
                    }
                }
                return handled;
            }
        });
        
    	design_flow.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	// Text that does not parse is ignored, and designFlowValue keeps its previous
	            	// value.
	            	try {
		                Double parsed = Double.valueOf(design_flow.getText().toString());
		                // Stored before posting so that the next sensor update computes lambda
		                // against the new value.
		                designFlowValue = parsed;
		                bus.post(new DesignFlowEnteredEvent(parsed));
		                handled = true;
		                imm.hideSoftInputFromWindow(design_flow.getWindowToken(), 0);
	            	  } catch (NumberFormatException e) {}
	            }
	            return handled;
	        }
    	});
        
        getActivity().getWindow().setSoftInputMode(
                LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (valve != null) {
            valve_desc.showData(valve);
        } else {
            Log.wtf(TAG, "Valve = null, fix it");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with register in onResume, so no bus events reach a paused fragment.
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Units may have changed while the fragment was away, so the labels are refreshed on every
        // resume.
        displayUnits();
        valve_desc.invalidate();
        if (valve != null) {
            valve_desc.showData(valve);
            listener.onFragmentReady();
        }
    }

    /**
     * Parses the text as a number in the current flow display unit and converts it with
     * reverseCalculate; non-numeric text such as "abc" yields null.
     */
    private Double parseDoubleAndReverseCalculateFlow(Editable editable) {
        try {
            Double value = Double.valueOf(editable.toString());
            return UnitManager.inst().flow().reverseCalculate(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * For an asterix valve that has a set value, the design flow is pre-filled, formatted and
     * broadcast, so lambda works without the user typing anything.
     */
    private void onMeasurement1() {
    	
        // hide requied flow row
        requied_flow_row.setVisibility(View.GONE);
        
        if (valve.isAsterix()) {
	        if (setVaue != null) {
	        	
	        	designFlowValue = setVaue.getFlow().getDisplayValue();
	        	design_flow.setText(UnitManager.inst().flow().formatValue(designFlowValue));	
	        	bus.post(new DesignFlowEnteredEvent(designFlowValue));
	        }
        }
        enableFlowEditText(design_flow);
    }

    private void onMeasurement2() {
        design_flow_row.setVisibility(View.GONE);
        lambda_row.setVisibility(View.GONE);
        
        enableFlowEditText(measurement_requied_flow);
    }

    /**
     * Makes the field editable and ends with a decimal number keyboard as its input type.
     */
    private void enableFlowEditText(EditText editText) {
    	editText.setEnabled(true);
    	editText.setFocusable(true);
    	editText.setFocusableInTouchMode(true);
    	editText.setClickable(true);
    	editText.setRawInputType(InputType.TYPE_NULL);
    	editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * Handles each sensor update. A differential pressure below the configured minimum shows the
     * dpmin string instead of a number. T1 and T2 show values only when their switch is on and a
     * probe is connected; otherwise they show a placeholder. Flow, power and lambda need a valve.
     */
    @Subscribe
    public void displayData(SensorDataChangedEvent event) {
        SensorData data = event.data;
        final UnitManager mgr = UnitManager.inst();
        
        double diff = Measurer.getDiffPressure(data);
        if (diff < cfg.getDpmin()) {
        	measurement_diff_pressure.setText(R.string.dpmin);
        } else {
        	measurement_diff_pressure.setText(UnitManager.calculatePositiveOrZeroString(mgr.diff_pressure(),
                    Measurer.getDiffPressure(data)));
        }

        measurement_stat_pressure.setText(mgr.stat_pressure()
                .calculateString(Measurer.getStaticPressure(data)));

        if (MediaFunctionManager.getSwitch1() &&
        		Measurer.isTemperatureProbeConnected( data.getTempExt1() )) {
            measurement_t1.setText(mgr.temperature().calculateString(data.getTempExt1()));
        } else {
            measurement_t1.setText(R.string.__);
        }
        
        if (MediaFunctionManager.getSwitch2() &&
        		Measurer.isTemperatureProbeConnected( data.getTempExt2() )) {
            measurement_t2.setText(mgr.temperature().calculateString(data.getTempExt2()));
        } else {
            measurement_t2.setText(R.string.__);
        }

        measurement_t0.setText(mgr.temperature().calculateString(data.getTempInt()));


        if (valve != null ) {
            double dValue = Measurer.getFlow(valve, data);
            measurement_flow.setText(UnitManager.calculatePositiveOrZeroString(mgr.flow(), dValue));            
            measurement_power.setText(mgr.power().calculateString(Measurer.getPower(
            		data, valve.getKv())));
            // Lambda uses the flow clamped at zero, so a negative flow gives 0%.
            updateLambda(UnitManager.calculatePositiveOrZero( mgr.flow(), dValue ));            
        }

        displayUnits();        
    }

    /**
     * Example: a flow of 1.5 and a design flow of 2.0 give (int)(75.0) = 75, shown as "75%".
     * Fractions are truncated toward zero, so 0.999 gives 99.
     */
    private void updateLambda(double flow) {
        if (null == designFlowValue || designFlowValue == 0) {
            return;
        }
        percentage = (int)(flow / designFlowValue * 100);                          
        lambda.setText(String.format("%d%%", percentage));
        listener.lambdaUpdated(String.format("%d%%", percentage));
    }

    /**
     * Relabels every unit view with the current unit names; it runs on resume and after each data
     * update.
     */
    public void displayUnits() {
        UnitManager mgr = UnitManager.inst();

        flow_unit.setUnitText(mgr.flow().getName());
        requied_flow_unit.setUnitText(mgr.flow().getName());
        design_flow_unit.setUnitText(mgr.flow().getName());
        power_unit.setUnitText(mgr.power().getName());
        diff_pressure_unit.setUnitText(mgr.diff_pressure().getName());
        stat_pressure_unit.setUnitText(mgr.stat_pressure().getName());
        t1_unit.setUnitText(mgr.temperature().getName());
        t2_unit.setUnitText(mgr.temperature().getName());
        temperature_unit.setUnitText(mgr.temperature().getName());
    }

    /**
     * Shows the data of the newly chosen valve.
     */
    @Subscribe
    public void displayDesc(ChooseValveDialogFragment.ValveDataChangedEvent event) {
    	if ( event == null ) {
    		return;
    	}
        // Copies the new data into the existing valve object with setAll, so valve must already be
        // non-null.
        valve.setAll(event.data);
        valve_desc.showData(valve);
    }
    
    @Subscribe
    public void onSetValueChanged( SetValueChangedEvent event ) {
    	if (event.setValue == null) {
    		enableFlowEditText(design_flow);
    	} else {
    		designFlowValue = event.setValue.getFlow().getDisplayValue();
    		design_flow.setText(designFlowValue.toString());
    		design_flow.setEnabled(false);
    	}
    }

	/**
	 * Choose valve click.
	 */
	void chooseValveClick() {
		listener.chooseValveClick();
	}   

   
    /**
     * Event posted when a design flow value is entered.
     */
    public static class DesignFlowEnteredEvent {
        /**
         * Design flow in display units; it is the same value stored in designFlowValue.
         */
        public final Double value;

        public DesignFlowEnteredEvent(Double value) {
            this.value = value;
        }
    }
    
    /**
     * Carries the current set value; a null setValue means there is none.
     */
    public static class SetValueChangedEvent {
    	public final SetValueSensor setValue;

    	public SetValueChangedEvent( SetValueSensor setValue ) {
    		this.setValue = setValue;
    	}
    }
}
