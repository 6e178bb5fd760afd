/*
 * Serializable value object holding sensor readings and identity: calibration coefficients C0 to
 * C3, pressure references, three temperatures, battery counters and protocol, name, version and
 * model strings. The fields are package-private and have no setters, so they are filled from
 * within this package or by native code, for example the object that Sensor.getData returns. The
 * getters return the raw fields, except getBatteryDischarge, which derives a value. toString lists
 * each declared field through reflection.
 */
package net.obmetra.balance.natives;

import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Field;

public class SensorData implements Serializable {
  /** serialVersionUID */
  private static final long serialVersionUID = -2320725035184207459L;
  static final String TAG = SensorData.class.getName();

  public static final String EXTRA = "SensorData.EXTRA";

  double C0, C1, C2, C3;
  
  double kStap;
  double enkel;
  
  double stabilizedPressureValue;
  double refATM;
  double refOpen;
  double tempExt1;
  double tempExt2;
  double tempInt;

  int batteryCapacity;
  int batteryUsed;
  
  public double getRefATM() {
    return refATM;
  }

  public double getRefOpen() {
    return refOpen;
  }

  public double getTempExt1() {
    return tempExt1;
  }

  public double getTempExt2() {
    return tempExt2;
  }

  public double getTempInt() {
    return tempInt;
  }

  public int getBatteryUsed() {
    return batteryUsed;
  }

  public int getBatteryCapacity() {
    return batteryCapacity;
  }

  public int getBatteryDischarge() {
    // Integer division truncates: capacity 1000 and used 256 give 744 / 186 = 4; the result is
    // negative when used exceeds capacity.
    return (batteryCapacity - batteryUsed) / 186;
  }

  String sensorProtocol = "";
  String sensorName = "";
  String sensorVersion = "";
  String sensorModel = "";
  
  public String getSensorProtocol() {
    return sensorProtocol;
  }

  public String getSensorName() {
    return sensorName;
  }

  public String getSensorVersion() {
    return sensorVersion;
  }

  public String getSensorModel() {
    return sensorModel;
  }
  
  public double getC0() {
    return C0;
  }

  public double getC1() {
    return C1;
  }

  public double getC2() {
    return C2;
  }

  public double getC3() {
    return C3;
  }

  public double getEnkel() {
    return enkel;
  }

  public double getkStap() {
    return kStap;
  }
  
  @Override
  public String toString() {
    // getDeclaredFields also returns the static fields, so serialVersionUID, TAG and EXTRA appear
    // in the output too.
    Field[] fs = getClass().getDeclaredFields();
    String info = "";
    for(Field f : fs) {
      String itemInfo = "";
      itemInfo += f.getName();
      itemInfo += ": ";
      try {
        itemInfo += f.get(this).toString();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        Log.e(TAG, "Can't get field value", e);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        Log.e(TAG, "Can't get field value", e);
      }
      
      // A field whose value could not be read still adds a line of the form "name: ".
      info += itemInfo + "\n";
    }
    return info;
  }
}
