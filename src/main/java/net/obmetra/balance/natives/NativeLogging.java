/*
 * Maps a Java log-level enum onto the integer level passed to the native logger.
 */
package net.obmetra.balance.natives;

public class NativeLogging {

  private static native void setLogLvl(int lvl);
  
  public static void setLogLvl(LogLvl lvl) {
    setLogLvl(lvl.get());
  }

  public static enum LogLvl {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    ERROR(3)
    ;
    
    /**
     * Native code receives this explicit value, not the ordinal, so reordering the constants does
     * not change the levels.
     */
    private int value;
    
    LogLvl(int lvl) {
      value = lvl;
    }
    
    public int get() {
      return value;
    }
  }
}
