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
    public final int titleId;
    public final int messageId;
    public final int permissionReqCode;
    public final Intent intent;
    public final Runnable callback;
    public final boolean isFinal;

    public FragmentCancelListener(Activity activity, int titleId, int messageId, int permissionReqCode, Intent intent, Runnable callback, boolean isFinal) {
        this.activity = activity;
        this.titleId = titleId;
        this.messageId = messageId;
        this.permissionReqCode = permissionReqCode;
        this.intent = intent;
        this.callback = callback;
        this.isFinal = isFinal;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppHelper.showActivityDialog(activity, titleId, messageId, permissionReqCode, intent, callback, isFinal);
    }
}
