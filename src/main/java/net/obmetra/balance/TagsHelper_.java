/*
 * Builds a new TagsHelper on each getInstance_ call and gives it preferences for the context.
 * rebind recreates them for another context. The adapter must still be passed through init.
 */
package net.obmetra.balance;

import android.content.Context;

public final class TagsHelper_ extends TagsHelper
{
    private Context context_;

    private TagsHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static TagsHelper_ getInstance_(Context context) {
        return new TagsHelper_(context);
    }

    private void init_() {
        prefs = new BalancePrefs_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
