package app.device.agent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.network.tasks.AppHelper;

/**
 * No fragment is kept. Cancelling passes the same activity-based arguments to
 * AppHelper.showActivityDialog that ActivityCancelListener passes.
 */
public final class FragmentCancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;
    public final int requestCode;
    public final int resultCode;
    public final int flags;
    public final Intent intent;
    public final Runnable callback;
    public final boolean dismissOnCancel;

    public FragmentCancelListener(Activity activity, int requestCode, int resultCode, int flags, Intent intent, Runnable callback, boolean dismissOnCancel) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.flags = flags;
        this.intent = intent;
        this.callback = callback;
        this.dismissOnCancel = dismissOnCancel;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppHelper.showActivityDialog(activity, requestCode, resultCode, flags, intent, callback, dismissOnCancel);
    }
}
