/*
 * Runs as an RxJava Action that shows an alert dialog with the app name, taken from the owner's
 * context resources, as its title and the stored message as its body.
 */
package app.device.agent;

import android.app.AlertDialog;

import com.zenvodor.egambit.enterprise.R;

import io.reactivex.functions.Action;

/**
 * Shows a standard message dialog.
 */
public class MessageDialogRunnable implements Action {

    public final AlertDialog.Builder builder;
    public final String message;
    public final MotdHandler owner;

    public MessageDialogRunnable(MotdHandler owner, AlertDialog.Builder builder, String message) {
        this.owner = owner;
        this.builder = builder;
        this.message = message;
    }

    @Override public void run() {
        // The builder is used as passed in, so any buttons or listeners already set on it also
        // appear on the shown dialog.
        builder.setTitle(owner.context.getString(R.string.flavored_app_name))
            .setMessage(message)
            .create()
            .show();
    }
}
