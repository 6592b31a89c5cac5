/*
 * Dialog button listener with an empty body, so clicking the button only runs the dialog's own
 * default handling.
 */
package app.device.agent;

import android.content.DialogInterface;

/**
 * Click listener that does nothing.
 */
public class NoOpClickListener implements DialogInterface.OnClickListener {

    /**
     * The handler argument is accepted but not stored.
     */
    public NoOpClickListener(MotdHandler handler) { }

    @Override
    public void onClick(DialogInterface dialog, int which) { }
}
