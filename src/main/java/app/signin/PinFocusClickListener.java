/*
 * Ok-button listener for the PIN-sent dialog. It moves focus to the PIN field, reached through the
 * EnrollRequestObserver and then its ServerAddressObserver owner.
 */
package app.signin;

import android.content.DialogInterface;

public class PinFocusClickListener implements DialogInterface.OnClickListener {
    public final EnrollRequestObserver owner;

    public PinFocusClickListener(EnrollRequestObserver owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.owner.owner.fragment.pinField.requestFocus();
    }
}
