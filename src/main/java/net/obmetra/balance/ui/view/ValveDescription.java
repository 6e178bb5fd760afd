/*
 * A vertical panel that shows a valve's manufacturer, model, size, position and flow factor. Its
 * child views are never set here: the subclass ValveDescription_ inflates the layout and assigns
 * these fields, so showData works only on an instance that has finished inflating. After the
 * values are filled in, the flow factor caption is also rewritten with the current unit unless the
 * panel is marked dynamic.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.ValveData;

public class ValveDescription extends LinearLayout {
	TextView valveDescModel;
	TextView valveDescManufacturer;
	TextView valveDescSize;
	TextView valveDescPos;
	TextView valveDescKv;
	ColonTextView valveFlowfactorUnit;
	/**
	 * When true, the flow factor caption keeps its existing text and its unit is not rewritten.
	 */
	public boolean isForDynamic;

	public ValveDescription(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void showData(ValveData valve) {
		// A null valve and a valve with a custom manufacturer are treated the same way: every
		// field shows the placeholder string.
		if (valve != null && !valve.isCustomManufacturer()) {
			valveDescManufacturer.setText(valve.getManufacturer());
			valveDescModel.setText(valve.getModel());
			valveDescSize.setText(valve.getSize());
			valveDescPos.setText(Utils.formatDouble1(valve.getPosition()));
			valveDescKv.setText(Utils.formatDouble1(valve.getFactorForDisplay()));
		} else {
			valveDescManufacturer.setText(R.string.__);
			valveDescModel.setText(R.string.__);
			valveDescSize.setText(R.string.__);
			valveDescPos.setText(R.string.__);
			valveDescKv.setText(R.string.__);
		}
		updateFlowRateUnit();
	}

	private void updateFlowRateUnit() {
		if (isForDynamic)
			return;
		// The current caption text is passed to UnitManager.replaceUnitInText together with the
		// active flow factor unit, and the result becomes the new caption, so a change of unit
		// setting shows up the next time data is displayed.
		valveFlowfactorUnit.setText(UnitManager.replaceUnitInText(valveFlowfactorUnit.getText().toString(), UnitManager.inst().flowFactor()));
	}

}
