/*
 * Application subclass that saves the application context in a static field on creation, so code
 * holding no Context can fetch it.
 */
package net.obmetra.balance;

import android.app.Application;
import android.content.Context;

public class BalanceApp extends Application {
    private static Context context;
    public int RepotsFormat;

    @Override
    public final void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
    public static Context getAppContext() {
        return BalanceApp.context;
    }
}
