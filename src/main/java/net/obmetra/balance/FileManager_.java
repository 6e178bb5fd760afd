/*
 * Returns a new FileManager on each call, copying the given context into the inherited context
 * field; rebind replaces it later.
 */
package net.obmetra.balance;

import android.content.Context;

public final class FileManager_
    extends FileManager {
  
  private Context context_;
  
  private FileManager_(Context context) {
    context_ = context;
    init_();
  }
  
  public static FileManager_ getInstance_(Context context) {
    return new FileManager_(context);
  }
  
  private void init_() {
    context = context_;
  }
  
  public void rebind(Context context) {
    context_ = context;
    init_();
  }
  
}
