/*
 * Java handle for a native unit converter bound to one category. The constructor creates the
 * native peer and then initializes it with the category and unit name, after which calculate,
 * formatValue and reverseCalculate convert values using the selected unit. m_name mirrors the unit
 * last passed to switchUnit, so getName needs no native call.
 */
package net.obmetra.balance.natives;

import java.util.List;

public class UnitHelper extends NativeObject {
  private static final long serialVersionUID = 2931087340091414525L;

  String m_name;
  String m_category;
  
  public UnitHelper(String category) {
    // With no name given, the native side is initialized with an empty unit name.
    this(category, "");
  }

  public UnitHelper(String category, String name) {
    m_name = name;
    m_category = category;
    m_ptr = create(this, "JavaUnitHelper");
    initialize(category, name);
  }

  private native void initialize(String category, String name);
  
  public native double calculate(double value);
  
  public native String calculateString(double value);
  
  public native String formatValue(double value);

  public native double reverseCalculate(double value);
  
  public String getName() {
    return m_name;
  }
  
  public String getCategory() {
    return m_category;
  }
  
  public static native void getUnits(String category, List<String>units);

  public void getUnits(List<String>units) {
    getUnits(m_category, units);
  }
  
  private native void switchUnitImpl(String unit);
  
  /**
   * m_name is updated before the native switch, and returning this allows chained calls.
   */
  public UnitHelper switchUnit(String unit) {
    m_name = unit;
    switchUnitImpl(m_name);
    return this;
  }
}
