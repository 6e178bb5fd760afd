// Stands in for the physical Bluetooth differential-pressure sensor: the far end of the link.
package net.obmetra.balance.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A differential-pressure sensor with a settable physical state. It answers the native core's
 * requests in the wire protocol of src/main/jni/sensor.c (ASCII frames STX fields;... ETX) by
 * computing its raw readings from that state.
 *
 * <p>Raw readings x are counts; p(x) = C0 + C1 x + C2 x^2 + C3 x^3 is mbar and inv is its inverse.
 * At atmosphere the element reads its zero error: x_atm = inv(offset). Line pressure shifts the
 * zero by staticPressure / kStap counts: x_open = x_atm + staticPressure / kStap (bypass open).
 * With the bypass closed: x_close = inv(p(x_open) + dp). So dp = p(close) - p(open) and
 * staticPressure = kStap * (open - atm), as the native core computes them. The n of CLOSE;n,
 * OPEN;n and ATM;n is the number of samples to average; this element has no noise.
 */
public class StandInSensor {
  /** Differential pressure across the valve, mbar. */
  public volatile double dp = 100;
  /** Line pressure above atmosphere, mbar. */
  public volatile double staticPressure = 2000;
  /** Probe temperatures, degC; NaN = probe missing. */
  public volatile double t1 = 55, t2 = 45;
  public volatile double internalTemperature = 23.5;
  /** Zero error of the pressure element, mbar. */
  public volatile double offset = 0;
  /** Battery, mAh. */
  public volatile int batteryCapacity = 2600, batteryUsed = 400;
  /** Identity; ASCII without ';'. */
  public volatile String name = "DPS-0417", model = "DP-200", version = "2.1", protocol = "1";
  /** Calibration: p(x) coefficients, static-pressure factor (mbar per count), enkel. */
  public volatile double c0 = 0, c1 = 0.0125, c2 = 1e-9, c3 = 2e-15, kStap = 20, enkel = 1;

  private final Map<String, Integer> counts = new HashMap<>();
  private final List<String> received = new ArrayList<>();

  /** Serves one connection on a daemon thread until fromApp ends. */
  public void attach(InputStream fromApp, OutputStream toApp) {
    Thread t = new Thread(() -> serve(fromApp, toApp), "StandInSensor");
    t.setDaemon(true);
    t.start();
  }

  /** Number of requests received with this word, e.g. "ATM". */
  public synchronized int requests(String kind) {
    return counts.getOrDefault(kind, 0);
  }

  /** Every request received, in order, without STX/ETX, e.g. "CLOSE;4". */
  public synchronized List<String> received() {
    return new ArrayList<>(received);
  }

  private void serve(InputStream in, OutputStream out) {
    StringBuilder frame = null;
    try {
      for (int b; (b = in.read()) != -1; ) {
        if (b == 2) {
          frame = new StringBuilder();
        } else if (b == 3 && frame != null) {
          out.write(("\u0002" + answer(frame.toString()) + "\u0003").getBytes(StandardCharsets.US_ASCII));
          out.flush();
          frame = null;
        } else if (frame != null) {
          frame.append((char) b);
        }
      }
    } catch (IOException e) {
      // the app closed the link
    }
  }

  private String answer(String request) {
    String[] f = request.split(";", -1);
    synchronized (this) {
      counts.merge(f[0], 1, Integer::sum);
      received.add(request);
    }
    switch (f[0]) {
      case "INIT": return join("INIT", name, model, version, protocol, c0, c1, c2, c3, kStap, enkel);
      case "KA": return "KA";
      case "BAT": return join("BAT", batteryCapacity, batteryUsed);
      case "TEMP": return join("TEMP", t1, t2, internalTemperature);
      case "CLOSE": return join("CLOSE", count(reading(open()) + dp));
      case "OPEN": return join("OPEN", open());
      case "ATM": return join("ATM", atm());
      case "NAME":
        if (f.length > 1) name = f[1];
        return join("NAME", name);
      default: return join("ERR", f[0]);
    }
  }

  private double atm() {
    return count(offset);
  }

  private double open() {
    return atm() + staticPressure / kStap;
  }

  /** p(x), mbar. */
  private double reading(double x) {
    return c0 + x * (c1 + x * (c2 + x * c3));
  }

  /** The count x with p(x) = mbar, by bisection (p rises with x). */
  private double count(double mbar) {
    double lo = -1, hi = 1;
    while (reading(lo) > mbar) lo *= 2;
    while (reading(hi) < mbar) hi *= 2;
    for (double mid = (lo + hi) / 2; mid > lo && mid < hi; mid = (lo + hi) / 2) {
      if (reading(mid) < mbar) lo = mid; else hi = mid;
    }
    return mbar - reading(lo) < reading(hi) - mbar ? lo : hi;
  }

  private static String join(String word, Object... values) {
    StringBuilder s = new StringBuilder(word);
    for (Object v : values) s.append(';').append(v);
    return s.toString();
  }
}
