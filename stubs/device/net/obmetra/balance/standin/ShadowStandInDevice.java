// Robolectric shadow of BluetoothDevice for the stand-in sensor: the app's insecure RFCOMM socket is
// the framework shadow's socket, whose connect() attaches the stand-in (ShadowStandInSocket).
package net.obmetra.balance.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {

  @Implementation
  protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
    return createRfcommSocketToServiceRecord(uuid);
  }
}
