package app.command;

import android.widget.Toast;

import app.core.BaseApplication;

/**
 * Shows a long toast when called; the tick value is ignored.
 */
public final class WipeTrigger implements d.b.b0.b_2<Long> {
    public static final WipeTrigger INSTANCE = new WipeTrigger();

    @Override // d.b.b0.b_2
    public final void l(Long tick) {
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(BaseApplication.appContext, "DO WIPE", 1).show();
    }
}
