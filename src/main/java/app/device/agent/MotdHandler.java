/*
 * Turns the server's message-of-the-day reply, a JSON string, into UI and stored state as an
 * RxJava Function. It shows at most one of three things: an app update prompt, a text alert as a
 * dialog or notification, or a link dialog. It then stores the "motd" text in shared preferences.
 * A nonce stored under motd_nonce_key suppresses an alert with that nonce, and the cancel button's
 * listener is given the current nonce. Dialogs are posted to the main thread as separate
 * subscriptions, so the already-complete Completable that apply returns does not wait for them.
 */
package app.device.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.SplashActivity;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.dashboard2.AppComponents;
import app.core.BaseApplication;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class MotdHandler implements Function {
    /**
     * Chooses the path: an Activity context gets dialogs, while any other context posts a
     * notification for text alerts.
     */
    public final Context context;

    public MotdHandler(DeviceAgent deviceAgent, Context context) {
        this.context = context;
    }

    @Override
    public Object apply(Object o) throws JSONException {
        // JSON errors while handling the alert are only logged. processMotd parses the response
        // again outside the try, so malformed JSON or a missing "motd" key still throws to the
        // caller.
        String response = (String)o;
            try {
                JSONObject respobj = new JSONObject(response);
                JSONObject mAlert = respobj.optJSONObject("alert");
                // Without an "alert" object the URL and text are empty and the nonce is 0.
                String mUrl = (mAlert == null) ? "" : mAlert.optString("url");
                String mMessage = (mAlert == null) ? "" : mAlert.optString("text");
                Long mNonce = (mAlert == null) ? 0L : mAlert.optLong("nonce");

                boolean urlSet = !mUrl.equalsIgnoreCase("");
                boolean msgSet = !mMessage.equalsIgnoreCase("");

                /* Require an update to agent app */
                if (respobj.optBoolean("update")) {
                    // Opens the app's store listing through the store app, falling back to the
                    // store web page when no app can handle the first intent.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                    if (intent.resolveActivity(context.getPackageManager()) == null) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    }

                    Completable updateDialog = Completable.fromAction(
                            new UpdateDialogRunnable(this, intent)
                    );
                    Completable updateDialogOnMain = updateDialog.subscribeOn(AndroidSchedulers.mainThread());
                    updateDialogOnMain.onErrorComplete().subscribe();
                }/* Prevent user seeing an alert that is disabled */
                else if (!urlSet && !msgSet) {
                }/* Prevent user seeing an alert that they have already dismissed */
                else if (mNonce.equals(AppComponents.preferences.getLong(context.getString(R.string.motd_nonce_key), -1L))) {
                } else {
                    // Text takes priority over a URL. With text, the intent opens SplashActivity;
                    // with only a URL, it views that URL.
                    Intent alertIntent = (msgSet) ? new Intent(context, SplashActivity.class)
                            : new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mUrl));

                    AlertDialog.Builder dBuilder = new AlertDialog.Builder(context)
                            .setPositiveButton(android.R.string.ok, new NoOpClickListener(this))
                            .setNegativeButton(android.R.string.cancel, new MotdDismissListener(this, mNonce));

                    // A URL-only alert with no Activity context shows nothing.
                    if (msgSet) {
                        if (!(context instanceof Activity)) {
                            showAlert(alertIntent, mMessage);
                        } else {
                            Completable.fromAction(
                                    new MessageDialogRunnable(this, dBuilder, mMessage)
                            ).subscribeOn(AndroidSchedulers.mainThread()).onErrorComplete().subscribe();
                        }
                    } else if (context instanceof Activity) {
                        Completable.fromAction(
                                new WebViewDialogRunnable(this, dBuilder, mUrl)
                        ).subscribeOn(AndroidSchedulers.mainThread()).onErrorComplete().subscribe();
                    }
                }
            } catch (JSONException e) {
                Log.e("Agent","JSON motd error: " + e.toString());
            }


        processMotd(new JSONObject(response));
        return Completable.complete();
    }

    /**
     * Without an Activity to show a dialog in, the alert text is posted as a notification whose
     * tap opens the given intent (the app), under the fixed id 1343.
     */
    private void showAlert(Intent intent, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "importantMessages")
                .setSmallIcon(R.drawable.ic_zenvodor_notification)
                .setContentTitle(context.getString(R.string.flavored_app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(null, 1343, builder.build());
    }


    /**
     * getString throws JSONException when "motd" is absent. Empty text is replaced by the bundled
     * default message, and the preference is written only when the value changes.
     */
    private void processMotd(JSONObject json) throws JSONException {
        String motdmessage = json.getString("motd");
        if(motdmessage.equalsIgnoreCase("")) {
            motdmessage =  BaseApplication.appContext.getApplicationContext().getString(R.string.main_activity_motd);
        }

        if(!AppComponents.preferences.getString("motd", "").equals(motdmessage)) {
            SharedPreferences.Editor editor = AppComponents.preferences.edit();
            editor.putString("motd", motdmessage);
            editor.apply();
            editor.commit();
        }
    }
}
