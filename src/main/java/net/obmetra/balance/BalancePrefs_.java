/*
 * Reads and writes the settings declared in BalancePrefs in the default SharedPreferences of the
 * given context. Each getter returns a field object bound to one key and to the default given
 * while that key is unset, so reads never need a null check. Writing goes through edit(), whose
 * editor returns fields for the same keys; calls chain on the editor and are written when it is
 * applied. Every instance reads the same default store, so a value written through one instance is
 * seen by any other.
 */
package net.obmetra.balance;

import android.content.Context;
import android.preference.PreferenceManager;

public final class BalancePrefs_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper {
  
  private Context context_;
  
  /**
   * The default preferences store is one per application package, so the context only selects the
   * app, not a separate file.
   */
  public BalancePrefs_(Context context) {
    super(PreferenceManager.getDefaultSharedPreferences(context));
    context_ = context;
  }
  
  /**
   * A new editor is made on each call; nothing is written until the chained changes on it are
   * applied.
   */
  public BalancePrefsEditor_ edit() {
    return new BalancePrefsEditor_(getSharedPreferences());
  }
  /**
   * Both this flag and show_measurement_in_navigation read false while unset.
   */
  public org.androidannotations.api.sharedpreferences.BooleanPrefField autoconnect() {
    return booleanField("autoconnect", false);
  }
  public org.androidannotations.api.sharedpreferences.BooleanPrefField show_measurement_in_navigation() {
    return booleanField("show_measurement_in_navigation", false);
  }
  /**
   * The only flag whose unset value is true.
   */
  public org.androidannotations.api.sharedpreferences.BooleanPrefField show_picture() {
    return booleanField("show_picture", true);
  }
  /**
   * Unit settings fall back to a fixed default when unset, e.g. this one gives "bar" and
   * stat_pressure gives "kPa".
   */
  public org.androidannotations.api.sharedpreferences.StringPrefField diff_pressure() {
    return stringField("diff_pressure", "bar");
  }
  public org.androidannotations.api.sharedpreferences.StringPrefField stat_pressure() {
    return stringField("stat_pressure", "kPa");
  }
  public org.androidannotations.api.sharedpreferences.StringPrefField flow() {
    return stringField("flow", "l/h");
  }
  public org.androidannotations.api.sharedpreferences.StringPrefField temperature() {
    return stringField("temperature", "°C");
  }
  public org.androidannotations.api.sharedpreferences.StringPrefField flowFactor() {
    return stringField("flowFactor", "Kv");
  }
  public org.androidannotations.api.sharedpreferences.StringPrefField power() {
    return stringField("power", "Watt");
  }
  public org.androidannotations.api.sharedpreferences.StringPrefField energy() {
    return stringField("energy", "Wh");
  }
  public org.androidannotations.api.sharedpreferences.StringPrefField time() {
    return stringField("time", "sec");
  }
  /**
   * Both tags and lastTag read as an empty string, not null, while unset.
   */
  public org.androidannotations.api.sharedpreferences.StringPrefField tags() {
    return stringField("tags", "");
  }
  public org.androidannotations.api.sharedpreferences.StringPrefField lastTag() {
    return stringField("lastTag", "");
  }
  /**
   * Unset logging reads as "DEBUG".
   */
  public org.androidannotations.api.sharedpreferences.StringPrefField logging() {
    return stringField("logging", "DEBUG");
  }
  
  /**
   * Editor whose field methods return editor fields typed to this class, so each put returns the
   * editor and further puts can chain.
   */
  public static final class BalancePrefsEditor_
      extends org.androidannotations.api.sharedpreferences.EditorHelper<BalancePrefsEditor_> {
    
    /**
     * Package-private, so code outside this package gets an editor only through edit().
     */
    BalancePrefsEditor_(android.content.SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    /**
     * Each key string here must match the reader's key exactly; a mismatch would write a value the
     * getters never read.
     */
    public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<BalancePrefsEditor_> autoconnect() {
      return booleanField("autoconnect");
    }
    
    public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<BalancePrefsEditor_> show_measurement_in_navigation() {
      return booleanField("show_measurement_in_navigation");
    }
    
    public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<BalancePrefsEditor_> show_picture() {
      return booleanField("show_picture");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> diff_pressure() {
      return stringField("diff_pressure");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> stat_pressure() {
      return stringField("stat_pressure");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> flow() {
      return stringField("flow");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> temperature() {
      return stringField("temperature");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> flowFactor() {
      return stringField("flowFactor");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> power() {
      return stringField("power");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> energy() {
      return stringField("energy");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> time() {
      return stringField("time");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> tags() {
      return stringField("tags");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> lastTag() {
      return stringField("lastTag");
    }
    
    public org.androidannotations.api.sharedpreferences.StringPrefEditorField<BalancePrefsEditor_> logging() {
      return stringField("logging");
    }
    
  }
  
}
