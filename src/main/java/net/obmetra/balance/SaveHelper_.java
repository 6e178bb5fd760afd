/*
 * Builds a new SaveHelper on every getInstance_ call. init_ loads both toast messages, gets the
 * FileManager and DataSerializer instances for the context and keeps the context for toasts.
 * rebind reruns init_, so all of these follow a new context.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.res.Resources;

import net.obmetra.balance.xml.DataSerializer_;

public final class SaveHelper_ extends SaveHelper
{
    private Context context_;

    private SaveHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static SaveHelper_ getInstance_(Context context) {
        return new SaveHelper_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        file_not_saved = resources_.getString(R.string.file_not_saved);
        file_saved = resources_.getString(R.string.file_saved);
        fileManager = FileManager_.getInstance_(context_);
        ds = DataSerializer_.getInstance_(context_);
        ctx = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
