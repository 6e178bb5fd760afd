/*
 * Wraps a Bluetooth serial-port (RFCOMM) link to one device, chosen by MAC address, and registers
 * a native peer for it through create(this, "JavaBluetoothStream"). openConnection must succeed
 * before readAll, read or write can move data, because the socket and both streams are shared
 * fields that stay null until then and that resetSocket clears again. The blocking connect and the
 * single-byte reads run on one worker thread, so each can be bounded by a timeout. A byte read
 * that times out is kept in pending and is consumed by the next readAll. Results go back through
 * out-parameter arrays such as bytesRead[0].
 */
package net.obmetra.balance.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.obmetra.balance.natives.NativeObject;

public class BluetoothStream extends NativeObject {
  private static final long serialVersionUID = -8052345273268179849L;
  static final String TAG = BluetoothStream.class.getName();

  /**
   * The standard Serial Port Profile service UUID, used to create the RFCOMM socket.
   */
  static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * In milliseconds, this limits both the wait for any single byte and the total loop time of one
   * readAll call.
   */
  static final long TIMEOUT = 5000;
  /**
   * In milliseconds, this limits how long openConnection waits for socket.connect() on the worker
   * thread.
   */
  static final long CONNECT_TIMEOUT = 20000;
  /**
   * readAll stops at this byte value; the byte is stored in buf but is not counted.
   */
  static final char EOT = 3;

  private String macAddress;
  /**
   * getDefaultAdapter returns null on hardware without Bluetooth support.
   */
  private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
  private BluetoothSocket socket;
  private BluetoothDevice btDevice;
  private InputStream inputStream;
  private OutputStream outputStream;
  /**
   * With a single thread, tasks run one at a time in submission order, so a read that is still
   * blocked delays any task queued behind it.
   */
  private ExecutorService threadPool = Executors.newSingleThreadExecutor();
  /** A byte read that timed out: its byte is the next one read. */
  private Future<Integer> pending;

  public BluetoothStream(String macAddress) {
    this.macAddress = macAddress;
    // The native peer is created before the device lookup, so m_ptr is set even when the MAC
    // address is rejected.
    m_ptr = create(this, "JavaBluetoothStream");
    if (btAdapter != null && btAdapter.isDiscovering()) {
      btAdapter.cancelDiscovery();
    }
    try {
      // getRemoteDevice throws IllegalArgumentException for a malformed address; btDevice then
      // stays null.
      btDevice = btAdapter.getRemoteDevice(this.macAddress);
      Log.i(TAG, "Discovered device " + btDevice.getName() + " -> " + btDevice.getAddress());
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "MAC address is not valid. Probably you are registring default offline sensor");
    }
  }

  /**
   * Any earlier link is closed first, then a new socket is connected on the worker thread; the
   * method returns nothing, so callers learn the outcome from isConnected.
   */
  public void openConnection() {
    resetSocket();
    // Discovery is cancelled before connecting because an ongoing inquiry slows RFCOMM connection
    // setup.
    btAdapter.cancelDiscovery();

    try {
      socket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

      // Make a connection to the BluetoothSocket
      threadPool.submit(new Runnable() {
        @Override
        public void run() {
          if (socket == null) {
            return;
          }

          try {
            socket.connect();
          } catch (Exception e) {
            Log.e(TAG, "Failed to open connection", e);
            // A null socket tells the waiting thread, once get returns, not to take streams from a
            // failed connection.
            socket = null;
          }
        }
      }).get(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);

      // If get timed out, TimeoutException skips this block, and resetSocket then closes the
      // socket, which aborts a connect() that is still blocked.
      if (socket != null) {
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to open connection", e);
      resetSocket();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    resetSocket();
    if (btAdapter != null) {
      btAdapter.cancelDiscovery();
    }
  }

  /**
   * Reads one byte at a time until EOT, e.g. bytes 0x41, 0x42, 3 leave buf[0..2] = 0x41, 0x42, 3
   * and bytesRead[0] = 2, and it returns true. End of stream, a failed read, a 5 s wait for one
   * byte, or a reply longer than buf (ArrayIndexOutOfBounds, caught below) all return false.
   */
  public boolean readAll(final byte[] buf, int[] bytesRead) {
    long startTime = System.currentTimeMillis();
    int i = 0;

    while (true) {
      try {
        // Reusing pending keeps a byte from an earlier timed-out read and avoids queueing a second
        // read behind one that is still blocked.
        if (pending == null) pending = this.threadPool.submit(new Callable<Integer>() {

          @Override
          public Integer call() {
            try {
              if (inputStream == null) {
                Log.e(TAG, "Stream closed!");
                return null;
              }

              return inputStream.read();

            } catch (IOException e) {
              e.printStackTrace();
              Log.e(TAG, "Failed to read byte", e);
              return null;
            }
          }
        });
        // On timeout, get throws TimeoutException and pending stays set, so the next call waits on
        // the same read.
        final Integer next = pending.get(TIMEOUT, TimeUnit.MILLISECONDS);
        // Cleared only once a value has arrived, so the next loop submits a fresh read.
        pending = null;

        // Stream closed or read failed
        if (next == null) {
          Log.e(TAG, "Read one byte probably timed out");
          break;
        }

        int value = next;

        // End of stream: the far end closed the link
        if (value == -1) {
          break;
        }

        buf[i] = (byte) value;

        // End of transmission marker, not counted in bytesRead
        if (value == EOT) {
          long elapsed = (System.currentTimeMillis() - startTime);
          Log.i(TAG, String.format("Request time = %d millis", elapsed));
          bytesRead[0] = i;
          return true;
        }
        i++;
      } catch (Exception e) {
        // A read that timed out stays pending; one that failed is dropped.
        if (pending != null && pending.isDone()) pending = null;
        e.printStackTrace();
        Log.e(TAG, "Can't readAll", e);
        break;
      }
      
      // Checked only after each byte, so a call can run close to 2 × TIMEOUT: a byte requested at
      // 4,999 ms may still wait 5,000 ms more.
      if (System.currentTimeMillis() - startTime> TIMEOUT) {
        Log.e(TAG, "readAll timed out!");
        break;
      }
    }

    // Every failure path reports zero bytes, even when some bytes were already stored in buf.
    bytesRead[0] = 0;
    return false;
  }

  /**
   * A single blocking read on the caller's thread with no timeout; it may return fewer bytes than
   * asked, and a -1 end-of-stream result is passed through as bytesRead[0].
   */
  public boolean read(byte[] buf, int numberOfBytesToRead, int[] bytesRead) {
    String msg = String.format("Read(byte[] buf=%d, int numberOfBytesToRead=%d, int[] bytesRead=%d)",
        buf.length, numberOfBytesToRead, bytesRead.length);
    Log.e(TAG, msg);
    int len;

    try {
      len = inputStream.read(buf, 0, numberOfBytesToRead);
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG, "Failed to Read()", e);
      bytesRead[0] = 0;
      return false;
    }

    Log.i(TAG, Arrays.toString(buf));
    bytesRead[0] = len;
    return true;
  }

  /**
   * Writes the first numberOfBytesToWrite bytes of buf; returns false when no stream is open or
   * the write throws.
   */
  public boolean write(byte[] buf, int numberOfBytesToWrite) {
    try {
      if(outputStream == null) {
        Log.e(TAG, "Trying to write while socket is closed!");
        return false;
      }

      outputStream.write(buf, 0, numberOfBytesToWrite);
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      Log.e(TAG, "Failed to Write", e);
      return false;
    }
  }

  /**
   * Reports only that openConnection produced a socket and nothing has reset it since, not whether
   * the link is still alive.
   */
  public boolean isConnected() {
    return socket != null;
  }

  /**
   * Closes the input stream, the output stream and then the socket; each field is nulled in
   * finally, so the closed state holds even when close throws.
   */
  private void resetSocket() {
    // Dropping pending stops a later readAll from taking a byte that belonged to the closed link.
    pending = null;
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        inputStream = null;
      }
    }
    
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        outputStream = null;
      }
    }
    
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        socket = null;
      }
    }
  }

  public void closeConnection() {
    Log.i(TAG, "Java closing connection...");

    resetSocket();

    // Restarts the discovery that openConnection cancelled.
    btAdapter.startDiscovery();

  }
}
