/*
 * Static native access to XML data sets selected by the XmlType constants, plus valve catalogue
 * queries that fill caller-supplied lists. getValveManufacturersSorted fetches the manufacturer
 * list and moves the producer name from the app's resources to the front, keeping the rest in the
 * order returned. No ordering beyond that move is applied.
 */
package net.obmetra.balance.natives;

import java.util.List;

import net.obmetra.balance.BalanceApp;
import net.obmetra.balance.R;

public class XmlHelper {
  /**
   * Integer identifiers passed as the type argument to setXml.
   */
  public static class XmlType {
    public static final int VALVES = 0;
    public static final int INDATA = 1;
    public static final int CONFIG = 2;
    public static final int UNITS  = 3;
    
  }
  
  public static native void setXml(int type, String filename);
  
  public static native void initializeFormulas();
  
  public static native void getValveManufacturers(List<String>manufacturers);

  public static native void getValveModels(String manufacturer, List<String>models);
  
  public static native void getValveSizes(String manufacturer, String model, List<String>sizes);
  
  public static void getValveManufacturersSorted(List<String> manufacturers) {
    getValveManufacturers(manufacturers);
    String preferredManufacturer = BalanceApp.getAppContext().getString(R.string.producer_name);

    // Move the app's own producer to the front of the list
    if (manufacturers.contains(preferredManufacturer)) {
      // Example: [A, B, P] gives idx 2; the add makes [P, A, B, P] and removing index 3 leaves [P,
      // A, B]. Only the first occurrence moves, and a list that already starts with P is left
      // unchanged.
      int idx = manufacturers.indexOf(preferredManufacturer);
      manufacturers.add(0, preferredManufacturer);
      manufacturers.remove(idx + 1);
    }
  }
}
