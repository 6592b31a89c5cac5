/*
 * An Action that shows an important-update alert on the handler's context, with title and
 * description from string resources and an OK button that starts the stored intent. It must run on
 * a thread that can show dialogs, with a context that can host one, such as an Activity.
 */
package app.device.agent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvodor.egambit.enterprise.R;

import io.reactivex.functions.Action;

public class UpdateDialogRunnable implements Action {

    public final MotdHandler hub;
    public final Intent intent;

    public UpdateDialogRunnable(MotdHandler hub, Intent intent) {
        this.hub = hub;
        this.intent = intent;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(hub.context)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only OK is wired to the intent, so cancelling the dialog with back or an
                    // outside tap never starts it.
                    hub.context.startActivity(intent);
                }
            })
            .setTitle(hub.context.getString(R.string.notification_important_update_title))
            .setMessage(hub.context.getString(R.string.notification_important_update_description))
            .show();
    }
}
