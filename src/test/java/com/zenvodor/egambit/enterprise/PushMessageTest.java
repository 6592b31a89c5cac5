package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.dashboard2.AppComponents;
import app.device.agent.DeviceAgent;
import app.device.agent.RsaKeyHelper;
import app.upload.model.NotificationRecord;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvodor.egambit.enterprise.activities.NotificationsActivity;
import com.zenvodor.egambit.enterprise.services.MessagingService;

import java.util.List;
import java.util.UUID;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Pushes (MessagingService): decryption, get_commands, alert, token refresh. */
public class PushMessageTest extends AppTest {

    private MessagingService deliver(Map<String, String> data) {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        return service;
    }

    private Notification alertNotification() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(40);
    }

    @Test
    public void alertIsDecryptedNotifiedAndStoredNewestFirst() throws Exception {
        String uid = enrol();
        deliver(backend.pushMessage(uid, new JSONObject().put("action", "alert").put("title", "First")
                .put("body", "b1").put("content", "c1")));
        deliver(backend.pushMessage(uid, new JSONObject().put("action", "alert").put("title", "Phishing")
                .put("body", "Blocked a site").put("content", "**Details**").put("format", "markdown")
                .put("link", "https://example.com/a")));

        Notification shown = alertNotification();
        assertEquals("Phishing", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        List<NotificationRecord> inbox = DeviceAgent.getInstance().getXdrNotifications();
        assertEquals(2, inbox.size());
        NotificationRecord alert = inbox.get(0);
        assertEquals("Phishing Blocked a site **Details** 2 https://example.com/a",
                alert.name + " " + alert.hash + " " + alert.label + " " + alert.attempts + " " + alert.status);
        assertEquals("First null 3", inbox.get(1).name + " " + inbox.get(1).status + " " + inbox.get(1).attempts);
    }

    @Test
    public void messageForAnotherKeyIsDropped() throws Exception {
        String uid = enrol();
        Map<String, String> message = backend.pushMessage(uid, new JSONObject().put("action", "alert")
                .put("title", "t").put("body", "b").put("content", "c"));
        RsaKeyHelper.generateAndStoreKeys();
        deliver(message);

        assertNull(alertNotification());
        assertTrue(DeviceAgent.getInstance().getXdrNotifications().isEmpty());
    }

    @Test
    public void getCommandsRetrievesTheQueuedCommands() throws Exception {
        String uid = enrol();
        deliver(backend.pushMessage(uid, new JSONObject().put("action", "get_commands")));

        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("retrieve_commands_wkr").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        await("command/get", () -> !backend.calls("command/get").isEmpty());
    }

    @Test
    public void newTokenIsStoredAndUploadedOnlyOnceEnrolled() throws Exception {
        // Signing in: server and uid saved, no token yet.
        DeviceAgent.getInstance().saveSettings(UUID.randomUUID().toString(), "user@example.com", "", backend.baseUrl());
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", AppComponents.preferences.getString("firebaseToken", ""));

        enrol();
        service.onNewToken("token-2");
        await("deviceinfo with token-2", () -> backend.calls("deviceinfo").stream().anyMatch(c -> c.body.contains("\"token-2\"")));
        assertTrue(backend.calls("deviceinfo").stream().noneMatch(c -> c.body.contains("\"token-1\"")));
    }
}
