/*
 * Dialog click listener that, for any button, finishes the activity together with the activities
 * below it that share its task affinity.
 */
package app.device.agent;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishAffinityListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public FinishAffinityListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishAffinity();
    }
}
