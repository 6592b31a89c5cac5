package app.device.agent;

import android.content.DialogInterface;

public final class RunnableClickListener2 implements DialogInterface.OnClickListener {

    public final Runnable runnable;

    public RunnableClickListener2(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null runnable is allowed; the click then does nothing here.
        if (runnable != null) {
            runnable.run();
        }
    }
}
