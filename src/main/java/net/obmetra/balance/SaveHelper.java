/*
 * Serializes a measurement to text through DataSerializer, writes it to a named file through
 * FileManager and shows a toast with the outcome. Each public overload picks a saveMeasurement
 * variant and hands the resulting string to the private save, which checks the name, writes the
 * file and shows the toast.
 */
package net.obmetra.balance;

import android.content.Context;
import android.widget.Toast;

import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.DynamicRepo;
import net.obmetra.balance.xml.SetValueSensor;

public class SaveHelper {

	String file_not_saved;
	
	String file_saved;

	Context ctx;
	
	FileManager fileManager;
	
	DataSerializer ds;
	
	public boolean save(String filename, String category, String remark, DynamicRepo.Dynamic dynamic, Double flow, double position, double diffPressure, Double dpMin) {
		return save(filename, ds.saveMeasurement(dynamic, flow, position, diffPressure, category, remark, dpMin));
	}
	
	public boolean save(String filename, String category, String remark, ValveData valveData, SensorData sensorData, String setValueId, String lambda, double designFlow) {
		return save(filename, ds.saveMeasurement(valveData, sensorData, category, remark, setValueId, lambda, designFlow));
	}

	public boolean save(String filename, String category, String remark, ValveData valveData, SensorData sensorData, SetValueSensor setValue, String setValueId, String lambda, double designFlow) {
		return save(filename, ds.saveMeasurement(valveData, sensorData, setValue, category, remark, setValueId, lambda));
	}
	
	/**
	 * An empty filename shows the empty-filename toast and returns false without writing anything.
	 * Otherwise the result of saveFile chooses between the saved and not-saved messages and is
	 * returned.
	 */
	private boolean save(String filename, String data) {
		if (filename.isEmpty()) {
			Toast.makeText(ctx.getApplicationContext(), R.string.empty_filename, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		boolean ok = fileManager.saveFile(filename, data);
		String msg = ok ? file_saved : file_not_saved;
		Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		return ok;
	}
	
}
