/*
 * Handles Firebase push messages with an encrypted payload. The data field holds an
 * RSA-OAEP-wrapped AES key followed by AES-GCM ciphertext, and the nonce field holds the GCM IV,
 * both Base64. The decrypted JSON's details.action picks one of two paths: get_commands enqueues
 * RetrieveCommandsWorker, while alert shows a notification and prepends the record to the list
 * stored under XDR_NOTIFICATIONS. Any failure in decryption or parsing is printed and the message
 * is dropped. onNewToken saves the new token and uploads the policy when the device is enrolled.
 */
package com.zenvodor.egambit.enterprise.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import app.upload.model.NotificationRecord;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.device.agent.RsaKeyHelper;
import app.core.BaseApplication;
import app.dashboard2.AppComponents;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.NotificationsActivity;
import com.zenvodor.egambit.enterprise.workers.RetrieveCommandsWorker;

import io.reactivex.schedulers.Schedulers;

import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with no data entries are ignored; a missing data or nonce key throws
        // NullPointerException, which the catch below prints.
        if (remoteMessage.getData().size() > 0) {
            try {

                byte[] encryptedMessage = remoteMessage.getData().get("data").getBytes();
                byte[] nonce = remoteMessage.getData().get("nonce").getBytes();

                byte[] encryptedData = Base64.decode(encryptedMessage, Base64.DEFAULT);
                byte[] iv = Base64.decode(nonce, Base64.DEFAULT);

                // Split at byte 256: the head is the RSA-wrapped AES key and the remainder is the
                // GCM ciphertext with its tag appended.
                byte[] encryptedKey = Arrays.copyOfRange(encryptedData, 0, 256);
                byte[] cipheredMessageContent = Arrays.copyOfRange(encryptedData, 256, encryptedData.length);

                // OAEP parameters are given explicitly so that MGF1 also uses SHA-256 rather than
                // whatever digest the provider defaults to.
                OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
                Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPwithSHA-256andMGF1Padding");

                PrivateKey privateKey = RsaKeyHelper.loadPrivateKey();
                cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);

                // Step: First we decrypt the AES encryption key used by the server to encrypt the
                // message, and use AES + the provided IV in order to decipher the message.
                byte[] aesKey = cipher.doFinal(encryptedKey);

                // With a 128-bit tag the last 16 bytes of the ciphertext are the tag; doFinal
                // throws AEADBadTagException if data or key fail to verify, and the catch drops
                // the message.
                GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
                Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");

                SecretKeySpec spec = new SecretKeySpec(aesKey, "AES");
                aesCipher.init(Cipher.DECRYPT_MODE, spec, gcmSpec);

                byte[] decryptedMessage = aesCipher.doFinal(cipheredMessageContent);
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String decMsg = new String(decryptedMessage);
                JSONObject json = new JSONObject(decMsg);
                JSONObject cmd = json.getJSONObject("details");

                if (cmd.getString("action").compareTo("get_commands") == 0) {
                    // Enqueue the command retrieval once a network connection is available
                    WorkManager workManager = WorkManager.getInstance(BaseApplication.appContext);
                    // APPEND under the unique name queues this request after any pending one with
                    // the same name, so repeated pushes run the worker in sequence rather than
                    // replacing it.
                    ExistingWorkPolicy policy = ExistingWorkPolicy.APPEND;
                    WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(RetrieveCommandsWorker.class);
                    Constraints.Builder constraintsBuilder = new Constraints.Builder();
                    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                    Constraints constraints = constraintsBuilder.build();
                    requestBuilder.setConstraints(constraints);
                    workManager.enqueueUniqueWork("retrieve_commands_wkr", policy, (OneTimeWorkRequest) requestBuilder.build());
                } else if (cmd.getString("action").compareTo("alert") == 0) {
                    // getString throws JSONException if title, body or content is absent, so such
                    // an alert is dropped before anything is shown or stored.
                    String title = cmd.getString("title");
                    String body = cmd.getString("body");
                    String content = cmd.getString("content");

                    NotificationRecord notification = new NotificationRecord(title, body, content);

                    // markdown sets attempts to 2 and any other format sets 3. Without a format
                    // field, attempts keeps whatever NotificationRecord sets.
                    if (cmd.has("format")) {
                        if (cmd.getString("format").compareTo("markdown") == 0) {
                            notification.attempts = 2;
                        } else {
                            notification.attempts = 3;
                        }
                    }

                    if (cmd.has("link")) {
                        // The link is stored in the record's status field.
                        notification.status = cmd.getString("link");
                    }

                    showNotification(notification);

                    // Prepend the alert to the stored notification list
                    Objects.requireNonNull(DeviceAgent.getInstance());
                    ArrayList<NotificationRecord> notifications = DeviceAgent.getInstance().getXdrNotifications();
                    Gson jsonConverter = new Gson();
                    String newJson;

                    // A null list means nothing is stored yet; inserting at index 0 keeps the
                    // newest alert first.
                    if (notifications == null) {
                        notifications = new ArrayList<>();
                    }

                    notifications.add(0, notification);
                    newJson = jsonConverter.toJson(notifications);

                    AppComponents.preferences.edit()
                            .putString("XDR_NOTIFICATIONS", newJson)
                            .apply();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onNewToken(String s) {
        // The token is saved before the enrollment check, so it is stored even on a device that is
        // not enrolled; the policy upload is fired without handling its result.
        AppComponents.preferences.edit().putString("firebaseToken", s).apply();

        if (DeviceAgent.getInstance().isEnrolled()) {
            PolicySettings.uploadPolicy()
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }

    }

    /**
     * Tapping opens NotificationsActivity in a fresh task; the record's name becomes the title and
     * its hash becomes both the short and the expanded text.
     */
    public final void showNotification(NotificationRecord notificationObject) {
        Intent intent = new Intent(this, NotificationsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // DEFAULT_FLAGS (0) serves as both request code and flags here; FLAG_IMMUTABLE is required
        // from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, DEFAULT_FLAGS, intent, DEFAULT_FLAGS | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "channel_notifications";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_zenvodor_black);
        builder.setContentTitle(notificationObject.name);
        builder.setContentText(notificationObject.hash);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationObject.hash);
        builder.setStyle(bigTextStyle);
        // Auto-cancel flag
        builder.setAutoCancel(true);

        // Channels exist only from Android O; creating one with an existing ID does not change the
        // importance the user has set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "channel_name", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("channel description");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed ID of 40 with no tag means each new alert replaces the previous one if it is
        // still shown.
        NotificationManagerCompat.from(this).notify(null, 40, builder.build());
    }
}
