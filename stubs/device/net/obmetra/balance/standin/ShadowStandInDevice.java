// Robolectric shadow of BluetoothDevice for the stand-in sensor: the app's insecure RFCOMM socket is
// a new socket to this device, whose connect() attaches the stand-in (ShadowStandInSocket).
package net.obmetra.balance.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {

  @RealObject private BluetoothDevice device;

  /**
   * A new socket to this device on each call: the framework shadow hands out one shared socket
   * with no remote device, so a socket could not tell which stand-in to attach, nor reconnect.
   */
  @Implementation
  protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    ReflectionHelpers.setField(socket, "mDevice", device);
    return socket;
  }
}
