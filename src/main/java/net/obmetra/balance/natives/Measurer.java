/*
 * Static entry points to native flow, power and pressure calculations on valve and sensor data,
 * plus a Java check for temperature probe readings.
 */
package net.obmetra.balance.natives;

public class Measurer {
  
  public static native double getFlow(ValveData connectedValve, double power);

  public static native double getPower(SensorData sensorData, double flow);

  public static native double getFlow(ValveData connectedValve, SensorData sensorData);

  public static native double getDiffPressure(SensorData sensorData);

  public static native double getStaticPressure(SensorData sensorData);
  
  /**
   * NaN or any value below -75 means no probe; e.g. -80 gives false and -75 gives true.
   */
  public static boolean isTemperatureProbeConnected(double tempProbeValue) {
    return (!Double.isNaN(tempProbeValue) && tempProbeValue >= -75d);
  }  
}
