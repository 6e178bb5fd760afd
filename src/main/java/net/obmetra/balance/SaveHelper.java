package net.obmetra.balance;

import android.content.Context;
import android.widget.Toast;

import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.DynamicRepo;
import net.obmetra.balance.xml.SetValueSensor;

/**
 * Serializes a measurement, writes it to a file and shows a toast with the outcome.
 */
public class SaveHelper {

	String file_not_saved;
	
	String file_saved;

	Context ctx;
	
	FileManager fileManager;
	
	DataSerializer ds;
	
	public boolean save(String filename, String comments, String note, DynamicRepo.Dynamic dynamic, Double calcKv, double inputPressure, double outputPressure, Double coldwaterTemperature) {
		return save(filename, ds.saveMeasurement(dynamic, calcKv, inputPressure, outputPressure, comments, note, coldwaterTemperature));
	}
	
	public boolean save(String filename, String comments, String note, ValveData valveData, SensorData sensorData, String valveTag, String expectedData, double temperature) {
		return save(filename, ds.saveMeasurement(valveData, sensorData, comments, note, valveTag, expectedData, temperature));
	}

	public boolean save(String filename, String comments, String note, ValveData valveData, SensorData sensorData, SetValueSensor sens, String valveTag, String expectedData, double temperature) {
		return save(filename, ds.saveMeasurement(valveData, sensorData, sens, comments, note, valveTag, expectedData));
	}
	
	/**
	 * An empty filename only shows a toast and returns false without writing; the public overloads
	 * have already serialized the data. A null filename throws.
	 */
	private boolean save(String filename, String data) {
		if (filename.isEmpty()) {
			Toast.makeText(ctx.getApplicationContext(), R.string.empty_filename, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// The toast text depends only on this result: file_saved or file_not_saved.
		boolean ok = fileManager.saveFile(filename, data);
		String msg = ok ? file_saved : file_not_saved;
		Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		return ok;
	}
	
}
