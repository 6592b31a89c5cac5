package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.work.ListenableWorker.Result;

import com.zenvodor.egambit.common.workers.MotdUpdateWorker;

import app.dashboard2.AppComponents;
import app.device.agent.DeviceAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** MotdUpdateWorker and MotdHandler: the stored motd, the alert, update and dismissed-alert rules. */
public class MotdTest extends AppTest {

    @Test
    public void motdWorkerStoresMessageAndPostsTextAlert() throws Exception {
        assertEquals(Result.retry(), PolicyTest.run(this, MotdUpdateWorker.class));
        enrol();
        backend.setMotd(new JSONObject("{motd:'Hello',alert:{text:'Patch now',nonce:7}}"));
        assertEquals(Result.success(), PolicyTest.run(this, MotdUpdateWorker.class));
        assertEquals("Hello", AppComponents.preferences.getString("motd", null));
        Notification alert = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(null, 1343);
        assertEquals("Patch now", alert.extras.getString(Notification.EXTRA_TEXT));
        backend.setMotd(new JSONObject("{motd:''}"));
        PolicyTest.run(this, MotdUpdateWorker.class);
        assertEquals(context.getString(R.string.main_activity_motd), AppComponents.preferences.getString("motd", null));
    }

    @Test
    public void alertInActivityShowsDialogAndDismissedNonceIsNotShownAgain() throws Exception {
        enrol();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        backend.setMotd(new JSONObject("{motd:'Hi',alert:{text:'Patch now',nonce:7}}"));
        DeviceAgent.getInstance().updateMotd(activity).blockingAwait();
        await("alert dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Patch now", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7, AppComponents.preferences.getLong(context.getString(R.string.motd_nonce_key), -1));
        ShadowAlertDialog.reset();
        DeviceAgent.getInstance().updateMotd(activity).blockingAwait();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = store.activityInfo.name = "org.example.store";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())), store);
        backend.setMotd(new JSONObject("{motd:'Hi',update:true}"));
        DeviceAgent.getInstance().updateMotd(activity).blockingAwait();
        await("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.notification_important_update_title), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf((Application) context).getNextStartedActivity().getDataString());
    }
}
