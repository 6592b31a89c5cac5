/*
 * Dialog click listener that runs an optional Runnable for any button; with a null Runnable a
 * click does nothing.
 */
package app.device.agent;

import android.content.DialogInterface;

public final class FragmentSkipClickListener implements DialogInterface.OnClickListener {

    public final Runnable runnable;

    public FragmentSkipClickListener(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
