package app.command;

import android.widget.Toast;

import app.core.BaseApplication;

import io.reactivex.functions.Consumer;

/**
 * Shows a long toast when called; the tick value is ignored.
 */
public final class WipeTrigger implements Consumer<Long> {
    public static final WipeTrigger INSTANCE = new WipeTrigger();

    @Override // io.reactivex.functions.Consumer
    public final void accept(Long tick) {
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(BaseApplication.appContext, "DO WIPE", 1).show();
    }
}
