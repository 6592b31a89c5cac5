package app.device.agent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Dialog button handler that launches the intent for a result from the activity, but does nothing
 * once the activity is finishing.
 */
public final class ActivityStartClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Intent intent;
    public final int requestCode;

    public ActivityStartClickListener(Activity activity, Intent intent, int requestCode) {
        this.activity = activity;
        this.intent = intent;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!activity.isFinishing()) {
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e("DialogHelper", "onClick: " + e.getMessage());
                Toast.makeText(activity, "This feature may not be available on your device.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
