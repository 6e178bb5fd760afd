/*
 * Background service that repairs saved measurement files whose sensor id is missing by taking the
 * id from the file name. For a file whose name contains the category followed by an underscore, it
 * strips the data extension, splits on underscores and uses the second part. For example, flow_123
 * gives "123". It then saves the measurement back to the same file.
 */
package net.obmetra.balance.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import net.obmetra.balance.FileManager;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.Measurements;

public class FixIdService extends IntentService {

	FileManager fileManager;
	DataSerializer ds;
	
	public FixIdService() {
		super(FixIdService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		for (File file: fileManager.getFiles(FileManager.DATA_EXT, false)) {
			Measurements measurement = ds.readMeasurementObject(file);
			if (measurement != null && measurement.sensor.id==null && file.getName().contains(measurement.category + "_")) {
				String preName = file.getName().split(FileManager.DATA_EXT)[0];
				String[] names = preName.split("_");
				if (names.length>1) {
					measurement.sensor.id = names[1];
					if (ds.saveMeasurement(measurement, file))
						Log.i(FixIdService.class.getSimpleName(), file.getName() + " fixed. id = " + measurement.sensor.id);
				}
			}
		}		
	}

}
