/*
 * Java handle for a native sensor object that works over a BluetoothStream. The constructor passes
 * the stream's native pointer into the sensor's own native create, so the stream's peer must
 * already exist. Requests go through the onRequest and related methods, and getData returns the
 * current readings as a SensorData.
 */
package net.obmetra.balance.natives;

import net.obmetra.balance.bluetooth.BluetoothStream;

public class Sensor extends NativeObject {
  private static final long serialVersionUID = 5111087788213375392L;
  /**
   * Holding the stream keeps it reachable, so its finalizer does not close the socket while this
   * sensor still uses it.
   */
  private BluetoothStream m_stream;
   
  public Sensor(BluetoothStream stream) {
    m_stream = stream;
    // This calls the private one-argument create declared below, not NativeObject.create(Object,
    // String).
    m_ptr = create(m_stream.m_ptr);
  }
  
  private static native int create(int streamPtr);
  
  public native void onRequestInitialize();
  
  public native void clearSensorConnection();
  
  public native void stabilizePressure(boolean status);
  
  public native void onRequestSetUserName();
  
  public native void onRequestTemperature();
  
  public native void onRequestKeepAlive();
  
  public native void onRequestAverageCloseValue();
  
  public native void onRequestAverageOpenValue();
  
  public native void onRequestAverageATMValue(int time);

  public native void clearDiffFilter();

  public native void onRequestBatteryStatus();
  
  public native SensorData getData();
  
  public native boolean isConnectionEstablished();

  public BluetoothStream getStream() {
    return m_stream;
  }
}
