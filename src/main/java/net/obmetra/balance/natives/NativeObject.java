package net.obmetra.balance.natives;

import java.io.Serializable;

public class NativeObject implements Serializable {
  private static final long serialVersionUID = -2979627929442920936L;
  
  /** Not serialized: a copy has no peer of its own, and only the original frees this one. */
  protected transient int m_ptr = 0;
  
  public NativeObject() {}
  
  public NativeObject(int ptr) {
    m_ptr = ptr;
  }
  
  public void free() {
    free(m_ptr);
    m_ptr = 0;
  }

  public static native int create(Object javaObj, String className);

  private static native void free(int ptr);
  
  @Override
  protected void finalize() throws Throwable {
    free();
    super.finalize();
  }
  
}
