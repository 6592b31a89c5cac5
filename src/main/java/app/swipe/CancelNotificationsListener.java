/*
 * A dialog click listener with no effect: the constructor drops its activity argument and onClick
 * has an empty body.
 */
package app.swipe;

import android.content.DialogInterface;

import com.zenvodor.egambit.enterprise.activities.NotificationsActivity;

public class CancelNotificationsListener implements DialogInterface.OnClickListener {

    public CancelNotificationsListener(NotificationsActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
