/*
 * Static native accessors for one media-function configuration: manufacturer, medium,
 * concentration, temperature and DT sources with their constants, and three switches. The class
 * declares no fields, so the values each setter stores are held on the native side and are read
 * back through the matching getters. The list queries fill a list the caller supplies instead of
 * returning one. It extends NativeObject but declares no constructor and no instance method of its
 * own.
 */
package net.obmetra.balance.natives;

import java.util.List;

public class MediaFunctionManager extends NativeObject {
  private static final long serialVersionUID = 8529478280385373923L;
  
  public static native void resetMediaFunction();
  
  public static native void setValveManufacturer(String manufacturer);
  
  /**
   * The caller's list receives the names; nothing is returned.
   */
  public static native void getManufacturersList(List<String> manufacturerList);
  
  public static native void getConcentrationsList(String mediumStr, String manufacturerStr, List<Double> list);

  public static native void setDTSource(String dtSource);
  
  public static native void setDTConst(double d);
  public static native double getDTConst();
  
  public static native void setConcentration(double d);
  public static native double getConcentration();
  
  public static native String getDTSource();
  
  public static native void setTemperatureSource(String tSource);

  public static native void setTemperatureConst(double tConst);
  public static native double getTemperatureConst();
  
  public static native String getTemperatureSource();

  public static native void loadIndata(); 
  
  public static native double calculateCorrectionFactor(double kvfactor, double t);
  
  public static native void setManufacturer(String manufacturer);
  
  public static native String getManufacturer();
  
  public static native void setMedia(String media);
  public static native String getMedia();

  public static native void setSwitch1(boolean s1);
  public static native boolean getSwitch1();
  
  public static native void setSwitch2(boolean s2);
  public static native boolean getSwitch2();

  public static native void setSwitchDT(boolean sDt);
  public static native boolean getSwitchDT();

  /**
   * Like getManufacturersList, this fills the caller's list for the given manufacturer.
   */
  public static native void getMediaList(String manufacturer, List<String> mediumList);

}
