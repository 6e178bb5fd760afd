/*
 * Serializable valve description: manufacturer, model, size, a position-to-kv table, and a current
 * position and kv, with table loading and lookups done in native code.
 * createDefaultByFirstPositionInXml takes the first manufacturer, model and size from XmlHelper
 * and calls initialize, which fills posData and kvData. Display-facing methods convert through
 * UnitManager, while getKv and setKv work on the raw stored value. copy and setAll share the array
 * references instead of cloning them.
 */
package net.obmetra.balance.natives;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obmetra.balance.UnitManager;

public class ValveData implements Serializable {
  /** serialVersionUID */
  private static final long serialVersionUID = -326493816581923846L;
  private static final String TAG = ValveData.class.getName();
  /**
   * Manufacturer value that marks a valve built by createCustom; isCustomManufacturer tests for
   * it.
   */
  private static final String CUSTOM_VALVE = "$CustomValve";

  public static final String EXTRA = "ValveData.EXTRA";

  /**
   * The tables start empty rather than null, so toString and the getters work before initialize
   * runs.
   */
  double[] posData = new double[0];
  double[] kvData = new double[0];

  String manufacturer = "";
  String model = "";
  String size = "";

  double position;
  double kv;

  /**
   * Private, so code outside this class obtains instances through create, createCustom or copy.
   */
  private ValveData() {}
  String astericsManufacturer = "";

  public static native double[] initKvData(ValveData vd);
  public static native double[] initPosData(ValveData vd);
  public static native double findKvNative(ValveData vd, double pos);
  public static native double findPositionNative(ValveData vd, double kv);
  
  private static native ValveData initializeNative(ValveData valve);

  public static ValveData createDefaultByFirstPositionInXml() {

    ValveData valve = ValveData.create();

    // The same list is passed to all three lookups, and only element 0 is read after each one.
    List<String> names = new ArrayList<String>();
    XmlHelper.getValveManufacturersSorted(names);
    // If any level comes back empty, the valve is returned without names and without initialize,
    // so its tables stay empty.
    if (names.isEmpty()) {
      return valve;
    }
    String manufacturer = names.get(0);

    XmlHelper.getValveModels(manufacturer, names);
    if (names.isEmpty()) {
      return valve;
    }
    String model = names.get(0);

    XmlHelper.getValveSizes(manufacturer, model, names);
    if (names.isEmpty()) {
      return valve;
    }
    String size = names.get(0);
    
    valve.setManufacturer(manufacturer);
    valve.setModel(model);
    valve.setSize(size);
    valve.initialize();
    return valve;
  }

  public static ValveData create() {
    return new ValveData();
  }

  /**
   * The arrays are shared, not copied, so a later change to an element shows in both objects.
   */
  public void setAll(ValveData vd) {
    kv = vd.kv;
    kvData = vd.kvData;
    manufacturer = vd.manufacturer;
    model = vd.model;
    size = vd.size;
    posData = vd.posData;
    position = vd.position;
    astericsManufacturer = vd.astericsManufacturer;
  }
  
  /**
   * Same field set and array sharing as setAll, applied to a new object.
   */
  public static ValveData copy(ValveData vd) {
    ValveData newVd = new ValveData();
    newVd.kv = vd.kv;
    newVd.kvData = vd.kvData;
    newVd.manufacturer  = vd.manufacturer;
    newVd.model = vd.model;
    newVd.size = vd.size;
    newVd.posData = vd.posData;
    newVd.position = vd.position;
    newVd.astericsManufacturer = vd.astericsManufacturer;
    return newVd;
  }
  
  /**
   * Only the manufacturer is set; the tables stay empty until initialize fills them.
   */
  public static ValveData createCustom() {
    ValveData customValve = new ValveData();
    customValve.setManufacturer(CUSTOM_VALVE);
    return customValve;
  }

  /**
   * The native result is checked only for null; on success the tables are fetched by separate
   * native calls on this object. On null, the method returns false and leaves posData and kvData
   * unchanged.
   */
  public boolean initialize() {
    ValveData vd = initializeNative(this);
    boolean ret = false;
    if (vd != null) {
      posData = initPosData(this);
      kvData = initKvData(this);
      ret = true;
    } else {
      Log.d("DEBUG",
          "ValveData.initialize(): "
              + "data == null " + (vd == null) + "\n" +
              " posData = " + posData +
              "\t kvData = " + kvData + "\n" +
              "t.posData = " + ((posData != null) ? Arrays.toString(posData) : "null") +
              "\t t.kvData = " + ((kvData != null) ? Arrays.toString(kvData) : "null"));
    }
    return ret;
  }

  public double[] getPosData() {
    return posData;
  }

  public double[] getKvData() {
    // The stored kvData goes through UnitManager's conversion, whereas getPosData returns the
    // stored array itself.
    return UnitManager.inst().convertDataFactorsToCv(kvData);
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getModel() {
    return model;
  }

  public String getSize() {
    return size;
  }

  public double getPosition() {
    return position;
  }

  public double getKv() {
    return kv;
  }

  public double getFactorForDisplay() {
    // Converted for display; getKv returns the unconverted value.
    return UnitManager.inst().convertFactorToCv(kv);
  }
  
  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public void setSize(String size) {
    this.size = size;
  }

  public void setPosition(double position) {
    this.position = position;
  }

  public void setKv(double kv) {
    this.kv = kv;
  }
  
  public void setFactorFromDisplay(double factor) {
    // The display value is converted with convertFactorToKv before storing, so kv keeps the raw
    // unit.
    this.kv = UnitManager.inst().convertFactorToKv(factor);
  }

  /**
   * The native lookup result is converted for display.
   */
  public Double findKv(double setposition) {
    return UnitManager.inst().convertFactorToCv(findKvNative(this, setposition));
  }

  /**
   * The argument goes to native code without any unit conversion, unlike findKv's result.
   */
  public Double findPosition(double kv) {
    return findPositionNative(this, kv);
  }

  public boolean isCustomManufacturer() {
    return CUSTOM_VALVE.equals(manufacturer);
  }

  @Override
  public String toString() {
    return "ValveData [posData=" + Arrays.toString(posData) + ", kvData="
        + Arrays.toString(kvData) + ", manufacturer=" + manufacturer
        + ", model=" + model + ", size=" + size + ", position=" + position
        + ", kv=" + kv +", astericsManufacturer=" + astericsManufacturer + "]";
  }

  public void setAstericsManufacturer(String manufacturer) {
    astericsManufacturer = manufacturer;
    
  }

  public String getAstericsManufacturer() {
    return astericsManufacturer;
  }

  public boolean isAsterix() {
    // Compares with the literal "*"; a null manufacturer throws here, whereas isCustomManufacturer
    // returns false.
    return manufacturer.equals("*");
  }

}
