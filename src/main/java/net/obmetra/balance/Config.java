/*
 * Holds settings read from resources and, once they are set, loads the configuration, input, valve
 * and unit XML into XmlHelper, loads media data and formulas, and registers unit helpers in
 * UnitManager. afterInject then converts the configured minimum differential pressure into dpmin.
 * The has* checks read the visibility attribute of a style resource.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.XmlHelper;

public class Config {
	String flowfactorDefault;
	String configDpminUnit;
	String configVersionClass;
	boolean configShowPicturePreference = true;

	boolean config_enable_media_spinners = true;

	boolean ExcelReportXLS = true;

	boolean ExcelReportXLSX = false;

	int configDpmin;

	Context ctx;

	/**
	 * Needs ctx, configDpminUnit and configDpmin already set, as Config_ does before calling it.
	 */
	protected void afterInject() {
		initializeAllData(ctx);
		// take care of dp_min
		UnitHelper diffUnit = UnitManager.inst().diff_pressure();
		String cunit = diffUnit.getName();
		// The helper is switched to configDpminUnit so reverseCalculate reads configDpmin in that
		// unit, then switched straight back so the previous unit is kept.
		diffUnit.switchUnit(configDpminUnit);
		dpmin = diffUnit.reverseCalculate(configDpmin);
		diffUnit.switchUnit(cunit);
	}

	double dpmin;

	public double getDpmin() {
		return dpmin;
	}

	/**
	 * A style with no visibility value counts as visible; INVISIBLE or GONE gives false. The
	 * TypedArray is recycled before returning; the three checks below work the same way.
	 */
	public boolean hasPowerEnergy() {
		TypedArray a = ctx.obtainStyledAttributes(R.style.Version_ShowPower, new int[] {
				android.R.attr.visibility
		});
		boolean isVisible = a.getInt(0, View.VISIBLE) == View.VISIBLE;
		a.recycle();
		return isVisible;
	}

	public boolean hasStatPressure() {
		TypedArray a = ctx.obtainStyledAttributes(R.style.Version_ShowStatPressure, new int[] {
				android.R.attr.visibility
		});
		boolean isVisible = a.getInt(0, View.VISIBLE) == View.VISIBLE;
		a.recycle();
		return isVisible;
	}

	public boolean hasReports() {
		TypedArray a = ctx.obtainStyledAttributes(R.style.Version_ShowReports, new int[] {
				android.R.attr.visibility
		});
		boolean isVisible = a.getInt(0, View.VISIBLE) == View.VISIBLE;
		a.recycle();
		return isVisible;
	}

	public boolean hasSetFlowCoefficient() {
		TypedArray a = ctx.obtainStyledAttributes(R.style.Version_SetFlowCoefficient, new int[] {
				android.R.attr.visibility
		});
		boolean isVisible = a.getInt(0, View.VISIBLE) == View.VISIBLE;
		a.recycle();
		return isVisible;
	}

	public boolean isShowPicturePreferenceVisible() {
		return configShowPicturePreference;
	}


	// ExcelReportXLS
	public boolean isExcelReportXLS() {
		return ExcelReportXLS;
	}
	// ExcelReportXLSX
	public boolean isExcelReportXLSX() {
		return ExcelReportXLSX;
	}
	// ExcelReportXLS
	public void SetExcelReportXLS( boolean reps) {
		 ExcelReportXLS = reps;
	}
	// ExcelReportXLSX
	public void SetExcelReportXLSX(boolean reps) {
		 ExcelReportXLSX = reps;
	}


	public boolean isMediaSpinnersEnabled() {
		return config_enable_media_spinners;
	}

	private void initializeAllData(Context ctx) {
		XmlHelper.setXml(XmlHelper.XmlType.CONFIG, Utils.readRawResourceFile(ctx, R.raw.config));
		XmlHelper.setXml(XmlHelper.XmlType.INDATA, Utils.readRawResourceFile(ctx, R.raw.indata));
		XmlHelper.setXml(XmlHelper.XmlType.VALVES, Utils.readRawResourceFile(ctx, R.raw.valves));
		XmlHelper.setXml(XmlHelper.XmlType.UNITS, Utils.readRawResourceFile(ctx, R.raw.units));
		// Load media data and formulas
		MediaFunctionManager.loadIndata();
		XmlHelper.initializeFormulas();
		// Both pressure kinds use the same "pressure" helper type but separate keys, so each keeps
		// its own unit; flowfactor starts at the resource default.
		UnitManager.inst().add(UnitManager.DIFF_PRESSURE, new UnitHelper("pressure"))
				.add(UnitManager.STAT_PRESSURE, new UnitHelper("pressure"))
				.add(new UnitHelper("flow"))
				.add(new UnitHelper("power"))
				.add(new UnitHelper("temperature"))
				.add(new UnitHelper("energy"))
				.add(new UnitHelper("flowfactor", flowfactorDefault));
	}

}
