/*
 * Keeps one shared Config, created on first request with the application context; creating it
 * fills the inherited fields from resources and runs all of Config's data loading.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.res.Resources;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Config_
    extends Config {
  
  private static Config_ instance_;
  private Context context_;
  
  private Config_(Context context) {
    context_ = context;
  }
  
  public static Config_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // The application context is kept, so the shared instance never holds on to a short-lived
      // caller context such as an activity.
      instance_ = new Config_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
  
  /**
   * Every field and ctx are assigned before afterInject, which reads configDpmin, configDpminUnit
   * and ctx.
   */
  private void init_() {
    Resources resources_ = context_.getResources();
    flowfactorDefault = resources_.getString(R.string.flowfactor_default);
    configDpminUnit = resources_.getString(R.string.config_dpmin_unit);
    configVersionClass = resources_.getString(R.string.config_version_class);
    configShowPicturePreference = resources_.getBoolean(R.bool.config_show_picture_preference);
    config_enable_media_spinners = resources_.getBoolean(R.bool.config_enable_media_spinners);
    ExcelReportXLS = resources_.getBoolean(R.bool.ExcelReportXLS);
    ExcelReportXLSX = resources_.getBoolean(R.bool.ExcelReportXLSX);
    configDpmin = resources_.getInteger(R.integer.config_dpmin);
    ctx = context_;
    afterInject();
  }
  
}
