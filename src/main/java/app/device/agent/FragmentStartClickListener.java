package app.device.agent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * The intent is started from the fragment, so its result returns to the fragment's
 * onActivityResult. The finishing check still uses the activity.
 */
public final class FragmentStartClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Fragment fragment;
    public final Intent intent;
    public final int requestCode;

    public FragmentStartClickListener(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        this.activity = activity;
        this.fragment = fragment;
        this.intent = intent;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!activity.isFinishing()) {
            try {
                fragment.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e("DialogHelper", "onClick: " + e.getMessage());
                Toast.makeText(fragment.getContext(), "This feature may not be available on your device.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
