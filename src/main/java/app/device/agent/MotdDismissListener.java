/*
 * When a dialog button is clicked, writes the nonce given at construction into the app-wide
 * preferences, under a key read from the owner's string resources.
 */
package app.device.agent;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.zenvodor.egambit.enterprise.R;

import app.dashboard2.AppComponents;

public class MotdDismissListener implements DialogInterface.OnClickListener {

    public final Long nonce;

    public final MotdHandler owner;

    public MotdDismissListener(MotdHandler owner, Long nonce) {
        this.owner = owner;
        this.nonce = nonce;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = AppComponents.preferences.edit();
        // The nonce must be non-null, because putLong unboxes the Long.
        editor.putLong(owner.context.getString(R.string.motd_nonce_key), nonce);
        editor.apply();
    }
}
