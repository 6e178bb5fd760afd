/*
 * Lazily creates one shared instance on first request, bound to the application context, and
 * returns it on later calls.
 */
package net.obmetra.balance;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Bus_
    extends Bus {
  
  private static Bus_ instance_;
  private Context context_;
  
  private Bus_(Context context) {
    context_ = context;
  }
  
  public static Bus_ getInstance_(Context context) {
    if (instance_ == null) {
      // The view-change notifier is cleared while the instance is built, then restored for the
      // caller.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new Bus_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
  
  private void init_() {
  }
  
}
