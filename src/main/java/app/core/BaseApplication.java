/*
 * Sets up process-wide static state when the application process starts. onCreate installs
 * UndeliverableErrorHandler's shared instance as AppHelper's error handler, records the context
 * and the debuggable flag, and on API 26 and later registers four notification channels. It then
 * fills components and notificationChannels from DeviceAgent and NotificationHelperProvider. The
 * public static fields keep their defaults (null or false) until onCreate has run.
 */
package app.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import app.dashboard2.AppComponents;
import app.dashboard2.NotificationHelper;
import app.network.tasks.AppHelper;
import app.device.agent.DeviceAgent;
import app.device.agent.NotificationHelperProvider;

import com.zenvodor.egambit.enterprise.R;

public abstract class BaseApplication extends MultiDexApplication {

    public static Context appContext;
    public static AppComponents components;

    /**
     * Object to facilitate the management of notification channels.
     */
    public static NotificationHelper notificationChannels;

    public static boolean initialized = false;

    /**
     * True when the app is built debuggable.
     */
    public static boolean debugMode = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Done before any other step of onCreate, so the handler is already in place for the setup
        // that follows.
        AppHelper.onErrorHandler = UndeliverableErrorHandler.INSTANCE;

        // Set early, so it is available to everything that follows.
        appContext = this;
        // Masking flags with FLAG_DEBUGGABLE leaves a non-zero value only when the debuggable bit
        // is set, so debugMode is true just for debuggable builds.
        debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // The id strings passed here identify each channel, and importance ranges from LOW for the
        // service channel to HIGH for the last two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Prepare notification channels, required from Android O.
            NotificationHelper.createChannel(
                    this,
                    "foregroundService",
                    getString(R.string.notification_channel_service_name),
                    getString(R.string.notification_channel_service_description),
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationHelper.createChannel(
                    this,
                    "scanFinished",
                    getString(R.string.notification_channel_scan_finished_name),
                    getString(R.string.notification_channel_scan_finished_description),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationHelper.createChannel(
                    this,
                    "resultsNotifier",
                    getString(R.string.notification_channel_results_name),
                    getString(R.string.notification_channel_results_description),
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationHelper.createChannel(
                    this,
                    "importantMessages",
                    getString(R.string.notification_channel_important_name),
                    getString(R.string.notification_channel_important_description),
                    NotificationManager.IMPORTANCE_HIGH
            );
        }

        // These two assignments come last, so both fields stay null until channel setup has
        // finished.
        components = DeviceAgent.getInstance();
        notificationChannels = NotificationHelperProvider.get();
    }

}
