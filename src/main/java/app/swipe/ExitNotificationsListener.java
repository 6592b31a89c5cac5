/*
 * Clears the stored notification list when a dialog button is pressed, then leaves the
 * notifications screen for the main screen.
 */
package app.swipe;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.Gson;

import com.zenvodor.egambit.enterprise.activities.MainActivity;
import com.zenvodor.egambit.enterprise.activities.NotificationsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.dashboard2.AppComponents;
import app.upload.model.NotificationRecord;
import app.device.agent.DeviceAgent;

public class ExitNotificationsListener implements DialogInterface.OnClickListener {

    public final NotificationsActivity activity;

    public ExitNotificationsListener(NotificationsActivity activity) {
        this.activity = activity;
    }

    /**
     * Overwrites XDR_NOTIFICATIONS with the JSON of an empty list, then opens MainActivity and
     * finishes this activity. apply() writes asynchronously. DeviceAgent.getInstance() must not
     * return null.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Objects.requireNonNull(DeviceAgent.getInstance());

        Gson converter = new Gson();

        List<NotificationRecord> records = new ArrayList<>();
        // Gson writes an empty ArrayList as "[]", so readers of XDR_NOTIFICATIONS see a valid but
        // empty list rather than a missing key.
        AppComponents.preferences.edit().putString("XDR_NOTIFICATIONS", converter.toJson(records)).apply();

        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        // The order matters: MainActivity is started before this activity is finished, so the user
        // is never left without a screen.
        activity.finish();
    }
}
