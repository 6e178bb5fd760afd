// Robolectric shadow of BluetoothSocket: connecting to a paired stand-in sensor's address attaches
// that StandInSensor to the socket's piped streams, so it plays the far end of the Bluetooth link.
package net.obmetra.balance.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

@Implements(BluetoothSocket.class)
public class ShadowStandInSocket extends ShadowBluetoothSocket {

  private static final Map<String, StandInSensor> PAIRED = new ConcurrentHashMap<>();

  @RealObject private BluetoothSocket socket;

  /** Pairs a new stand-in sensor under this address and switches Bluetooth on. */
  public static StandInSensor pair(String address) {
    StandInSensor sensor = new StandInSensor();
    PAIRED.put(address, sensor);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
    shadowAdapter.setEnabled(true);
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    BluetoothDevice device = adapter.getRemoteDevice(address);
    ((ShadowBluetoothDevice) Shadow.extract(device)).setName(sensor.name);
    bonded.add(device);
    shadowAdapter.setBondedDevices(bonded);
    return sensor;
  }

  @Resetter
  public static void reset() {
    PAIRED.clear();
  }

  /** The app never flushes, and a piped stream wakes its reader only on flush: flush each write. */
  @Implementation
  @Override
  protected OutputStream getOutputStream() {
    return new FilterOutputStream(super.getOutputStream()) {
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        out.flush();
      }
    };
  }

  @Implementation
  @Override
  protected void connect() throws IOException {
    StandInSensor sensor = PAIRED.get(socket.getRemoteDevice().getAddress());
    if (sensor == null) {
      throw new IOException("no sensor answers at " + socket.getRemoteDevice().getAddress());
    }
    super.connect();
    sensor.attach(getOutputStreamSink(), getInputStreamFeeder());
  }
}
