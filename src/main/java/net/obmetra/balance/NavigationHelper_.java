/*
 * Creates a NavigationHelper bound to a context, and each getInstance_ call makes a new one. init_
 * sets prefs and context before afterInject, which needs both, and rebind repeats the whole setup
 * for another context.
 */
package net.obmetra.balance;

import android.content.Context;

public final class NavigationHelper_ extends NavigationHelper
{
    private Context context_;

    private NavigationHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static NavigationHelper_ getInstance_(Context context) {
        return new NavigationHelper_(context);
    }

    private void init_() {
        prefs = new BalancePrefs_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
