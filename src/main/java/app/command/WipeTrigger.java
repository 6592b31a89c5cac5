/*
 * Shows a long "DO WIPE" toast on the application context for each tick it receives; the tick
 * value itself is ignored.
 */
package app.command;

import android.widget.Toast;

import app.core.BaseApplication;

import io.reactivex.functions.Consumer;

public final class WipeTrigger implements Consumer<Long> {
    public static final WipeTrigger INSTANCE = new WipeTrigger();

    @Override // io.reactivex.functions.Consumer
    public final void accept(Long tick) {
        Toast.makeText(BaseApplication.appContext, "DO WIPE", Toast.LENGTH_LONG).show();
    }
}
