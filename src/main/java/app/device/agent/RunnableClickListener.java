package app.device.agent;

import android.content.DialogInterface;

/**
 * A null callback is allowed; the click then does nothing.
 */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final Runnable callback;

    public RunnableClickListener(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Runnable r = callback;
        if (r != null)
            r.run();
    }
}
