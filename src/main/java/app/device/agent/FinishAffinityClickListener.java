package app.device.agent;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes this activity and all activities below it in the current task that share its affinity.
 */
public final class FinishAffinityClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public FinishAffinityClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAffinity();
    }
}
