/*
 * Static helpers for an Android app: they build dialogs and notifications, create package, scan
 * and network-request records, read policy flags from preferences, and drive WorkManager.
 * scheduleWorkers is the main scheduling entry: it cancels the one-time workers, enqueues a fresh
 * set, then cancels and re-creates the periodic ones so their current intervals take effect.
 * handleNetworkError picks a plan-state update by exception type and, for two types, queues a
 * retry worker. reportError, onErrorHandler and initialize form one error path that RxJava can
 * share, and subtractCappedRequest reports underflow through it. The rest are small stateless
 * utilities for screen orientation, colour alpha, DNS addresses and integer rounding.
 */
package app.network.tasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.dashboard.PackageInspector;
import app.dashboard2.AppComponents;
import app.dashboard2.PlanExpiryUpdater;
import app.dashboard2.PlanRemovalObserver;
import app.dashboard2.PlanRepository;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.model.ScanRecord;
import app.packages.dao.PackageDao;
import app.packages.dao.RequestDaoImpl;
import app.exception.ArchiveException;
import app.exception.ErrorCodeException;
import app.exception.ManifestException;
import app.exception.ScanException;
import app.exception.SignatureException;
import app.exception.ValidationException;
import app.policy.Policy;
import app.device.agent.ActivityCancelListener;
import app.device.agent.ActivityStartClickListener;
import app.device.agent.FinishAffinityClickListener;
import app.device.agent.FinishAffinityListener;
import app.device.agent.FragmentCancelListener;
import app.device.agent.FragmentStartClickListener;
import app.device.agent.PolicySettings;
import app.device.agent.RunnableClickListener;
import app.device.agent.FragmentSkipClickListener;

import com.zenvodor.egambit.common.workers.MotdUpdateWorker;
import com.zenvodor.egambit.common.workers.ScheduledNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.UnmeteredNetworkRequestWorker;
import com.zenvodor.egambit.enterprise.R;
import com.zenvodor.egambit.enterprise.activities.GlobalSecurityActivity;
import com.zenvodor.egambit.enterprise.activities.MDMConfigActivity;
import com.zenvodor.egambit.enterprise.activities.MainActivity;
import com.zenvodor.egambit.enterprise.workers.BackgroundWorker;
import com.zenvodor.egambit.enterprise.workers.CertPinningWorker;
import com.zenvodor.egambit.enterprise.workers.CheckRequirementsWorker;
import com.zenvodor.egambit.enterprise.workers.FullAnalysisWorker;
import com.zenvodor.egambit.enterprise.workers.RelaunchAppWorker;
import com.zenvodor.egambit.enterprise.workers.RetrieveCommandsWorker;
import com.zenvodor.egambit.enterprise.workers.RetrieveParamsWorker;
import com.zenvodor.egambit.enterprise.workers.SendParamsWorker;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.MissingBackpressureException;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Miscellaneous functions and helpers
 * that dont belong to the rest of the
 * implementation
 */

public class AppHelper {
    /**
     * Handler that reportError and initialize hand errors to. It is volatile so a value set on one
     * thread is seen on every other; both readers copy it into a local once, so a concurrent reset
     * to null cannot slip in between the null check and the call.
     */
    public static volatile Consumer<? super Throwable> onErrorHandler;

    /**
     * Loads the ask_system_settings policy
     *
     * @return
     */
    public static boolean shouldAskSystemSettings() {

        /**
         * Parse the structure and extract the state
         */
        return Policy.loadBooleanPolicy("ask_system_settings", false).value;
    }

    /**
     * The OK button starts the given intent with permissionReqCode. When isFinal is true the
     * dialog shows the error icon and an Exit button that finishes the activity's task affinity.
     * Otherwise it shows the info icon and a Skip button that runs callback. The cancel listener
     * receives all seven arguments, so dismissing by back or outside tap is handled separately
     * from either button.
     */
    public static void showActivityDialog(Activity activity, int titleId, int messageId, int permissionReqCode, Intent intent, Runnable callback, boolean isFinal) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setIcon(isFinal ? R.drawable.ic_error_black_24dp : R.drawable.ic_info_black_24dp)
                .setPositiveButton(
                        android.R.string.ok,
                        new ActivityStartClickListener(activity, intent, permissionReqCode))
                .setNegativeButton(
                        (isFinal ? R.string.exit : R.string.skip),
                        (isFinal ? new FinishAffinityClickListener(activity)
                                : new RunnableClickListener(callback)))
                .setOnCancelListener(
                        new ActivityCancelListener(
                                activity, titleId, messageId, permissionReqCode, intent, callback, isFinal))
                .show();
    }

    /**
     * Same dialog as showActivityDialog, but built for a fragment. The OK listener also receives
     * the fragment, so the start request can go through it rather than through the activity alone.
     */
    public static void showFragmentDialog(Fragment fragment, int titleId, int messageId, int permissionReqCode, Intent intent, Runnable callback, boolean isFinal) {
        final FragmentActivity fragmentActivity = fragment.getActivity();
        // A fragment that is not attached has no activity to build the dialog on. In that case
        // nothing is shown and the callback is never run.
        if (fragmentActivity == null) {
            return;
        }
        new AlertDialog.Builder(fragmentActivity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setIcon(isFinal ? R.drawable.ic_error_black_24dp : R.drawable.ic_info_black_24dp)
                .setPositiveButton(
                        android.R.string.ok,
                        new FragmentStartClickListener(fragmentActivity, fragment, intent, permissionReqCode))
                .setNegativeButton(
                        (isFinal ? R.string.exit : R.string.skip),
                        (isFinal ? new FinishAffinityListener(fragmentActivity)
                                : new FragmentSkipClickListener(callback)))
                .setOnCancelListener(
                        new FragmentCancelListener(
                                fragmentActivity, titleId, messageId, permissionReqCode, intent, callback, isFinal))
                .show();
    }

    /**
     * Runs the supplied factory and returns its scheduler. A null result becomes a
     * NullPointerException with the given message. Any throwable, including that one, goes through
     * ExceptionHelper.wrapOrThrow: errors and unchecked exceptions are rethrown as they are, while
     * checked exceptions come out wrapped in a RuntimeException. The caller therefore never sees a
     * checked exception.
     */
    public static Scheduler initScheduler(Callable<Scheduler> defaultScheduler) {
        try {
            return Objects.requireNonNull(defaultScheduler.call(), "Scheduler Callable result can't be null");
        } catch (Throwable ex) {
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

    public static void cancelNotification(Context context,String tag) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // A notification is cancelled only when both tag and id match. This clears just the
        // notification posted under this tag with id 1341, and leaves the ones posted with ids
        // 1342 or with no tag untouched.
        manager.cancel(tag,1341);
    }

    public static void scheduleWorkers(boolean relaunch) {
        final WorkManager instance = WorkManagerImpl.getInstance(BaseApplication.appContext);
        // Cancelling the previous one-time work first means each name below starts from a fresh
        // request rather than adding to old leftovers.
        cancelWorkers();
        instance.enqueueUniqueWork(
                "background_wkr",
                ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                        .setConstraints(Constraints.NONE)
                        .build());
        // The parameter retrieval is queued only on relaunch. Its constraints come from the worker
        // class itself, whereas background and requirement checks run with no constraints at all.
        if (relaunch) {
            instance.enqueueUniqueWork(
                    "retrieve_params_wkr",
                    ExistingWorkPolicy.APPEND,
                    new OneTimeWorkRequest.Builder(RetrieveParamsWorker.class)
                            .setConstraints(RetrieveParamsWorker.connectedConstraints())
                            .build());
        }
        instance.enqueueUniqueWork(
                "check_requirements_wkr",
                ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(CheckRequirementsWorker.class)
                        .setConstraints(Constraints.NONE)
                        .build());

        instance.enqueueUniqueWork(
                "full_analysis_wkr",
                ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(FullAnalysisWorker.class)
                        .setConstraints(FullAnalysisWorker.buildConnectedConstraints())
                        .build());
        instance.enqueueUniqueWork(
                "cert_pinning_wkr",
                ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(CertPinningWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());

        // Periodic work is enqueued with KEEP, which leaves an existing request untouched.
        // Cancelling it first is what makes the intervals chosen in scheduleDailyWorkers, such as
        // the retrieve_commands period, actually replace the old ones.
        cancelMaintenanceWorkers();
        scheduleDailyWorkers();
    }

    public static void cancelWorkers() {
        /**
         * Cancel every one-time worker by its unique name
         */
        final WorkManagerImpl manager = WorkManagerImpl.getInstance(BaseApplication.appContext);
        // Cancelling a name that has no work queued does nothing, so this list can safely include
        // workers that are enqueued elsewhere or never enqueued at all.
        manager.cancelUniqueWork("package_added_wkr");
        manager.cancelUniqueWork("background_wkr");
        manager.cancelUniqueWork("delayed_net_req_wkr");
        manager.cancelUniqueWork("package_removed_wkr");
        manager.cancelUniqueWork("pending_net_req_wkr");
        manager.cancelUniqueWork("proc_rescan_request_wkr");
        manager.cancelUniqueWork("scheduled_net_req_wkr");
        manager.cancelUniqueWork("unmetered_net_req_wkr");
        manager.cancelUniqueWork("retrieve_params_wkr");
        manager.cancelUniqueWork("check_requirements_wkr");
        manager.cancelUniqueWork("full_analysis_wkr");
        manager.cancelUniqueWork("cert_pinning_wkr");
    }

    /**
     * Cancels the periodic maintenance workers
     */
    public static void cancelMaintenanceWorkers() {
        // These names cover the periodic requests created in scheduleDailyWorkers.
        // full_analysis_wkr and cert_pinning_wkr also appear in cancelWorkers, because the same
        // unique names are used there for one-time requests.
        final WorkManagerImpl manager = WorkManagerImpl.getInstance(BaseApplication.appContext);
        manager.cancelUniqueWork("motd_update_wkr");
        manager.cancelUniqueWork("relaunch_app_wkr");
        manager.cancelUniqueWork("retrieve_commands_wkr");
        manager.cancelUniqueWork("send_params_wkr");
        manager.cancelUniqueWork("full_analysis_wkr");
        manager.cancelUniqueWork("cert_pinning_wkr");
    }

    /**
     * Cancels every one-time and periodic worker, for a session the server has revoked.
     */
    public static void clearPendingWork() {
        // Unlike scheduleWorkers, this only cancels. Nothing is re-enqueued, so no background work
        // runs until scheduleWorkers or scheduleDailyWorkers is called again.
        cancelWorkers();
        cancelMaintenanceWorkers();
    }

    /**
     * Drops the revoked enrolment's RSA private key; a new sign-in generates a new pair. The
     * caller (ApiClient on a 403) has already blanked the credentials and stopped
     * ForegroundService.
     */
    public static void clearSession() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process already see the key as gone.
        AppComponents.preferences.edit().remove("privatekey").apply();
    }

    /**
     * Hands the error handler installed at startup (onErrorHandler) to RxJava as well, so errors
     * RxJava itself cannot deliver get the same treatment as those passed to reportError. A
     * handler RxJava already has is kept.
     */
    public static void initialize() {
        final Consumer<? super Throwable> handler = onErrorHandler;
        // Both conditions must hold. With no startup handler nothing is installed, and an RxJava
        // handler that is already set is not overwritten.
        if (handler != null && RxJavaPlugins.getErrorHandler() == null) {
            RxJavaPlugins.setErrorHandler(handler);
        }
    }

    /**
     * Shows a new config available notification
     *
     * @param context caller's context
     */
    public static void showConfigUpdatedNotification(@NonNull Context context) {
        @NonNull NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "foregroundService");
        @NonNull Intent mIntent = new Intent(context, MDMConfigActivity.class);
        // Request code 1 keeps this PendingIntent apart from the one built in
        // buildImportantNotification.
        @Nullable PendingIntent pIntent = PendingIntent.getActivity(context, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification has content text but no title. Tapping it opens MDMConfigActivity and,
        // because of auto-cancel, removes it.
        mBuilder.setSmallIcon(R.drawable.ic_zenvodor_notification);
        mBuilder.setContentText(context.getString(R.string.notification_config_updated_description));
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentIntent(pIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setChannelId("com.zenvodor.egambit.enterprise.notifications");
        }
        NotificationManagerCompat mNotificationManager =
                NotificationManagerCompat.from(context);
        // A null tag with the fixed id 1342 means each new config notice replaces the previous one
        // instead of stacking. setOnlyAlertOnce keeps those replacements from sounding again while
        // the notification is still shown.
        mNotificationManager.notify(null, 1342, mBuilder.build());
    }

    public static Disposable createEmptyDisposable() {
        // The disposable runs an empty action on dispose. isDisposed turns true after the first
        // dispose, and disposing again has no effect.
        return Disposables.fromRunnable(Functions.EMPTY_RUNNABLE);
    }

    /**
     * Builds the record from the package manager and a PackageInspector. If the package has gone,
     * getPackageInfo throws NameNotFoundException and no record is returned.
     */
    public static AndroidPackage buildAppInfo(@NonNull final ApplicationInfo info, final int status)
            throws PackageManager.NameNotFoundException {

        /**
         * Init package object and evaluate signatures
         */
        @NonNull final AndroidPackage appDetails = new AndroidPackage();
        @NonNull final PackageInspector inspector = new PackageInspector(info.packageName);
        /**
         * Couple of attributes from the application context
         */
        appDetails.label = AppComponents.packageManager.getApplicationLabel(info).toString();
        appDetails.name = info.packageName;
        // The hash is whatever PackageInspector computed into sha256 for this package name when it
        // was constructed above.
        appDetails.hash = inspector.sha256;
        appDetails.status = status;

        /**
         * Request more info on app
         */
        @NonNull PackageInfo packageInfo = AppComponents.packageManager.getPackageInfo(info.packageName, PackageManager.GET_META_DATA);
        /**
         * Extract version.
         */
        long version;
        // From API 28 getLongVersionCode combines the major version in the high 32 bits with
        // versionCode in the low bits. Older releases only have the int versionCode, which widens
        // to long here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            version = packageInfo.getLongVersionCode();
        } else {
            version = packageInfo.versionCode;
        }
        appDetails.version = version;

        return appDetails;
    }

    /**
     * The request is stamped with the current time.
     */
    public static NetworkRequest createNetworkRequest(long packageId, int endpoint, int status, int priority) {
        /**
         * Initialise the new record
         */
        final NetworkRequest record = new NetworkRequest();
        /**
         * Set the traffic record and set current timestamp
         */
        record.packageId = packageId;
        // endpoint, status and priority are stored unchanged. Nothing is validated, so their
        // meaning rests entirely on the callers and readers of NetworkRequest.
        record.endpoint = endpoint;
        record.status = status;
        record.priority = priority;
        // Wall-clock milliseconds since the epoch. Records created in the same millisecond share
        // this value.
        record.timestamp = System.currentTimeMillis();
        /**
         * Return
         */
        return record;
    }

    /**
     * The rating holds the package's reputation.
     */
    public static ScanRecord createScanRecord(long packageId, int score, int rating) {

        /**
         * Initialise new plan record with default information
         */
        @NonNull final ScanRecord record = new ScanRecord();
        /**
         * Set timestamp and package ID in plan record
         */
        record.packageId = packageId;
        // Same clock as createNetworkRequest, so scan records and network requests can be compared
        // by timestamp.
        record.timestamp = System.currentTimeMillis();
        /**
         * Set potential state of plan
         */
        record.score = score;
        /**
         * Sets plan priority.
         */
        record.rating = rating;
        /**
         * Supply plan record
         */
        return record;
    }

    public static NotificationCompat.Builder buildImportantNotification(
            @NonNull Context context, int errorCode) {
        /**
         * Main screen first, then the security screen with the entry to highlight
         */
        @NonNull Intent[] allIntents = new Intent[]{
                new Intent(
                        context,
                        MainActivity.class),
                new Intent(context, GlobalSecurityActivity.class)
                        .putExtra(
                                "highlight",
                                errorCode
                        )
        };
        // getActivities builds a back stack: GlobalSecurityActivity opens with the highlight extra
        // on top of MainActivity, so pressing back lands on the main screen. Request code 6 with
        // FLAG_UPDATE_CURRENT means a later call replaces the extras of this same PendingIntent;
        // the highlight always comes from the newest errorCode.
        @Nullable final PendingIntent intent = PendingIntent.getActivities(
                context,
                6,
                allIntents,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        /**
         * Prepare notif and set channel to notifications
         * Plus resource id
         */
        @NonNull final NotificationCompat.Builder notificationBuilder;
        // The builder is returned without title or text and is not posted. The caller adds the
        // content and then calls notify.
        notificationBuilder = new NotificationCompat.Builder(context, "importantMessages");

        notificationBuilder.setSmallIcon(R.drawable.ic_zenvodor_notification)
                .setContentIntent(intent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOnlyAlertOnce(true);

        // setColor tints the small icon and accents the notification with the red colour resource.
        notificationBuilder.setColor(context.getColor(R.color.colorRed));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setChannelId("com.zenvodor.egambit.enterprise.notifications");
        }
        return notificationBuilder;
    }

    public static Set<String> getWhitelist() {
        // Both keys are read from PolicySettings.PREFS, not from AppComponents.preferences.
        @NonNull final SharedPreferences prefs = PolicySettings.PREFS;
        @NonNull final String QUARANTINE_TOGGLE = "whitelist_allowed";
        @NonNull final String WHITELIST = "whitelist_string_set";
        Set<String> currentConfig = null;

        /**
         * Get whole disabler for whitelist
         */
        if (prefs.getBoolean(QUARANTINE_TOGGLE,false)) {
            /**
             * Retrieve current config
             */
            currentConfig = prefs.getStringSet(WHITELIST,new HashSet<>());
        } else {
            // When the toggle is off, any stored list is ignored and a fresh empty set is
            // returned. Either branch yields a non-null set.
            currentConfig = new HashSet<>();
        }

        /**
         * Issue the list to client
         */
        return currentConfig;
    }

    /**
     * Every exception type ends in a plan-state update for requestId. Only ErrorCodeException and
     * ValidationException also queue a retry worker and reach the enqueue at the end; every other
     * branch returns early. So workManager and request are always set before that final call.
     */
    public static void handleNetworkError(long requestId, @NonNull Exception error) {
        /**
         * Select which category does the tracker belong to
         */
        @Nullable ErrorCodeException e = null;
        @Nullable OneTimeWorkRequest request = null;
        @NonNull String workerName = "";
        @Nullable WorkManager workManager = null;
        /**
         * Evaluate error class
         */
        Log.e("NetworkError",error.toString());
        if (error instanceof ErrorCodeException) {
            /**
             * Time based handler
             */
            e = (ErrorCodeException)error;
            final long now = System.currentTimeMillis();
            // errorCode is treated as seconds. For example, errorCode 30 at now = 1000000 gives
            // expiryTime 1030000 ms.
            final long expiryTime = TimeUnit.SECONDS.toMillis(e.errorCode) + now;
            final Scheduler scheduler = Schedulers.single();
            // Loads the request and applies PlanExpiryUpdater with state 5 and the computed
            // expiry. onErrorReturnItem(0) turns a lookup or update failure into a plain value, so
            // the fire-and-forget subscribe never sees an error.
            Completable.fromSingle(((RequestDaoImpl) AppComponents.getScanDatabase().getRequestDao()).getRequestById(requestId)
                    .subscribeOn(scheduler)
                    .observeOn(scheduler)
                    .map(new PlanExpiryUpdater(5, expiryTime))
                    .onErrorReturnItem(0))
                    .subscribeOn(scheduler)
                    .observeOn(Schedulers.io())
                    .subscribe();

            /**
             * Move the pending request to planned queue for rescheduling request
             */
            workManager = WorkManagerImpl.getInstance(BaseApplication.appContext);
            @NonNull final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // The retry worker waits at least one minute and then needs any connected network.
            // Because it is enqueued with APPEND, repeated errors chain further runs after the
            // pending one instead of replacing it.
            @NonNull final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ScheduledNetworkRequestWorker.class)
                    .setConstraints(constraints)
                    .setInitialDelay(1, TimeUnit.MINUTES);
            request = builder.build();
            workerName = "scheduled_net_req_wkr";
        } else if (error instanceof SignatureException) {
            // A SignatureException only marks the plan with state 4. No retry is queued.
            PlanRepository.updatePlanState(requestId, 4).subscribeOn(Schedulers.single()).observeOn(Schedulers.io()).subscribe();
            return;
        } else if (error instanceof ValidationException) {
            // The plan gets state 6, and the request is retried as soon as an unmetered network is
            // available, with no delay.
            PlanRepository.updatePlanState(requestId, 6).subscribeOn(Schedulers.single()).observeOn(Schedulers.io()).subscribe();
            workManager = WorkManagerImpl.getInstance(BaseApplication.appContext);
            /**
             * Move the pending request to the unmetered queue
             */
            @NonNull final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UnmeteredNetworkRequestWorker.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
                    .setInitialDelay(0, TimeUnit.MILLISECONDS);
            request = builder.build();
            workerName = "unmetered_net_req_wkr";
        } else if (error instanceof ArchiveException) {
            // ArchiveException and ScanException only set states 7 and 8 respectively. Nothing is
            // retried.
            PlanRepository.updatePlanState(requestId, 7).subscribeOn(Schedulers.single()).observeOn(Schedulers.io()).subscribe();
            return;
        } else if (error instanceof ScanException) {
            PlanRepository.updatePlanState(requestId, 8).subscribeOn(Schedulers.single()).observeOn(Schedulers.io()).subscribe();
            return;
        } else if (error instanceof ManifestException) {
            Log.e("NetworkErrorHandler", "handleNetworkError: CANNOT reach server null");
            Log.e("NerworkErrorHandler", "handleServerUnreachable: " + requestId);
            // ManifestException and any unrecognised exception both end in state 9. The
            // ManifestException branch additionally writes two log lines.
            PlanRepository.updatePlanState(requestId, 9).subscribeOn(Schedulers.single()).observeOn(Schedulers.io()).subscribe();
            return;
        } else {
            PlanRepository.updatePlanState(requestId, 9).subscribeOn(Schedulers.single()).observeOn(Schedulers.io()).subscribe();
            return;
        }
        // APPEND adds this request after any unfinished work under the same name, so retries run
        // one after another.
        workManager.enqueueUniqueWork(workerName, ExistingWorkPolicy.APPEND, request);
    }

    /**
     * Reads the ask_admin flag through Policy, falling back to PolicySettings.DEFAULT_ASK_ADMIN
     * when no value is set.
     */
    public static boolean shouldAskAdmin() {
        /**
         * Parse the ask_admin policy, falling back to the default state
         */
        return Policy.loadBooleanPolicy("ask_admin", PolicySettings.DEFAULT_ASK_ADMIN).value;
    }

    /**
     * Turns a null error into a NullPointerException with a fixed message. Types outside the
     * listed set are wrapped in UndeliverableException, while the listed types pass through
     * unwrapped. For example, an IOException arrives wrapped, and an IllegalStateException arrives
     * as it is.
     */
    public static void reportError(Throwable error) {
        @Nullable final Consumer<? super Throwable> errorHandler = onErrorHandler;
        if (error == null) {
            error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            if (!(error instanceof OnErrorNotImplementedException
                    || error instanceof MissingBackpressureException
                    || error instanceof IllegalStateException
                    || error instanceof NullPointerException
                    || error instanceof IllegalArgumentException
                    || error instanceof CompositeException)) {

                error = new UndeliverableException(error);
            }
        }

        // If the handler returns normally, reporting ends there. If it throws, that crash goes to
        // the thread's uncaught exception handler first, and then the original error follows it
        // below.
        if (errorHandler != null) {
            try {
                errorHandler.accept(error);
                return;
            } catch (Throwable errorHandlerCrash) {
                errorHandlerCrash.printStackTrace();
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, errorHandlerCrash);
            }
        }

        error.printStackTrace();
        Thread currentThread = Thread.currentThread();
        // Thread.getUncaughtExceptionHandler falls back to the thread group when no handler is set
        // on the thread, so this call has a target.
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, error);
    }

    public static void submitAppForScan(@NonNull AndroidPackage newlyInstalled) {
        /**
         * Init queued state in app object
         */
        newlyInstalled.status = 999;
        ((PackageDao) AppComponents.getScanDatabase().getPackageDao()).update(newlyInstalled);

        final int explanationCode = 11;
        final int state = 5;
        final int priority = 1;

        // The arguments are the package id, then state 5, explanation code 11 and priority 1.
        // PlanRemovalObserver consumes the insert's result.
        PlanRepository.insertPlan(newlyInstalled.id, state,explanationCode,priority)
                .subscribe(new PlanRemovalObserver());
        /**
         * Enqueue the scan worker
         */
        @NonNull final WorkManagerImpl manager = WorkManagerImpl.getInstance(BaseApplication.appContext);
        // KEEP leaves a scan worker that is already pending or running in place. Submitting many
        // apps in a row queues plans, but does not start extra workers.
        manager.enqueueUniqueWork(
                BaseApplication.components.getWorkName(),
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(BaseApplication.components.getWorkerClass())
                        .build());
    }

    /**
     * Uses KEEP, so calling this on its own never changes the interval of a worker that already
     * exists. Only after cancelMaintenanceWorkers do the periods below apply again.
     */
    public static void scheduleDailyWorkers() {
        /**
         * Schedule the periodic workers, keeping existing ones
         */
        final WorkManagerImpl manager = WorkManagerImpl.getInstance(BaseApplication.appContext);
        manager.enqueueUniquePeriodicWork(
                "motd_update_wkr",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(MotdUpdateWorker.class, 12, TimeUnit.HOURS).build());

        manager.enqueueUniquePeriodicWork(
                "send_params_wkr",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(SendParamsWorker.class, 12, TimeUnit.HOURS).build());

        manager.enqueueUniquePeriodicWork(
                "relaunch_app_wkr",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(RelaunchAppWorker.class, 1, TimeUnit.HOURS).build());

        // A non-empty firebaseToken preference counts as registered, and a missing key reads as
        // empty.
        boolean registered = AppComponents.preferences.getString("firebaseToken", "").compareTo("") != 0;


        // Registered devices poll for commands every 24 hours, the rest every 15 minutes. Fifteen
        // minutes is the shortest period WorkManager accepts for periodic work.
        manager.enqueueUniquePeriodicWork(
                "retrieve_commands_wkr",
                ExistingPeriodicWorkPolicy.KEEP,
                (registered ?
                        new PeriodicWorkRequest.Builder(RetrieveCommandsWorker.class, 24, TimeUnit.HOURS) :
                        new PeriodicWorkRequest.Builder(RetrieveCommandsWorker.class, 15, TimeUnit.MINUTES)).build());

        manager.enqueueUniquePeriodicWork(
                "full_analysis_wkr",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(FullAnalysisWorker.class, 7, TimeUnit.DAYS).build());

        manager.enqueueUniquePeriodicWork(
                "cert_pinning_wkr",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(CertPinningWorker.class, 24, TimeUnit.HOURS).build());
    }

    public static boolean shouldAnalyseSystemApps() {

        /**
         * Load preferences
         * Check if it exists
         */
        final SharedPreferences pref = PolicySettings.PREFS;
        // Unlike the ask_* flags, this reads the raw preference directly and not through Policy,
        // with false as the default.
        return pref.getBoolean("analyse_system_apps",false);
    }

    /**
     * Rethrows VirtualMachineError, such as OutOfMemoryError or StackOverflowError, as well as
     * ThreadDeath and LinkageError. Any other throwable returns normally so the caller can handle
     * it.
     */
    public static void rethrowIfFatal(Throwable e) {
        if (e instanceof VirtualMachineError) {
            throw (VirtualMachineError)e;
        }
        if (e instanceof ThreadDeath) {
            throw (ThreadDeath)e;
        }
        if (e instanceof LinkageError) {
            throw (LinkageError)e;
        }
    }

    public static void unlockOrientation(Activity activity) {
        Log.e("Orientation", "unlockOrientation: ");
        // UNSPECIFIED hands orientation back to the system and sensor, which undoes
        // lockOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Adds two non-negative long values but caps the result at Long.MAX_VALUE and returns the current value
     * @param requested the atomic to modify
     * @param n value to add (assumed positive)
     * @return the original value before addition
     */
    public static long addCappedRequest(AtomicLong requested, long n) {
        // The compare-and-set loop retries whenever another thread changed the value between get
        // and set. Once the value reaches Long.MAX_VALUE it stays there and means unbounded.
        for (;;) {
            long current = requested.get();
            if (current == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            long update = current + n;
            // A negative sum means the long overflowed. For example, current = Long.MAX_VALUE - 1
            // with n = 5 wraps negative and is capped at Long.MAX_VALUE.
            if (update < 0L) {
                update = Long.MAX_VALUE;
            }
            if (requested.compareAndSet(current, update)) {
                return current;
            }
        }
    }

    public static int withAlpha(@ColorInt int color, int alpha) {
        // keep the RGB bits, replace the alpha byte
        return color & 0xffffff | alpha << 24;
    }

    /**
     * Get list of DNS server IP addresses.
     * The POLICY store key "backup_dns_servers" (comma-separated host:port entries) replaces the
     * default list, e.g. to point runs and tests at a local DNS stand-in.
     * @return a list of SocketAddresses to send DNS requests
     */
    public static SocketAddress[] getDnsServerAddresses() {
        // A hostname entry that is not numeric goes through a real name lookup, which blocks the
        // calling thread.
        final ArrayList<SocketAddress> socketAddressList = new ArrayList<>();
        // Numeric hosts are parsed by getByName without a lookup. An entry that fails (no port,
        // bad number, unknown host) is skipped. The result may be empty but is never null.
        for (final String address : PolicySettings.PREFS.getString("backup_dns_servers",
                "1.1.1.1:53,8.8.8.8:53,208.67.222.222:53").split(",")) {
            try {
                // lastIndexOf picks the final colon, so the port is always the text after it. An
                // IPv6 address without brackets, such as ::1:53, still splits into host ::1 and
                // port 53.
                final int colon = address.lastIndexOf(':');
                // A port outside 0 to 65535 makes InetSocketAddress throw, and that entry is
                // skipped like any other failed one.
                socketAddressList.add(new InetSocketAddress(InetAddress.getByName(address.substring(0, colon).trim()),
                        Integer.parseInt(address.substring(colon + 1).trim())));
            } catch (Exception ignore) {
            }
        }
        return socketAddressList.toArray(new SocketAddress[socketAddressList.size()]);
    }

    public static int roundUpToPowerOfTwo(int v) {
        // Traced examples: v = 5 gives v - 1 = 4 with 29 leading zeros, so 1 << 3 = 8; v = 8 also
        // gives 8; v = 1 gives 1 << 0 = 1. For v = 0, the shift count is 32, which Java masks to
        // 0, so the result is 1. Results stay positive only up to v = 2^30.
        return 1 << (32 - Integer.numberOfLeadingZeros(v - 1));
    }

    public static PolicySettings createSettings() {

        /**
         * Pack it into the object
         */
        @NonNull final PolicySettings settings = new PolicySettings(null);
        /**
         * Return the object
         */
        return settings;
    }

    /**
     * Locks the activity to its current orientation
     * @param activity
     */
    public static void lockOrientation(Activity activity) {
        Log.e("Orientation", "lockOrientation: ");
        try {
            WindowManager windowManager = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);

            // The display rotation tells which way the device is held. This is combined with the
            // configuration orientation to choose between the normal and the reversed orientation.
            int rotation = windowManager.getDefaultDisplay().getRotation();

            int orientation = activity.getResources().getConfiguration().orientation;

            // Landscape is the default, so a configuration that is neither landscape nor portrait
            // ends up locked to landscape.
            int requestOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // Example: in landscape with rotation 270 the result is reverse landscape, and
                    // in portrait with rotation 180 it is reverse portrait.
                    if (rotation == Surface.ROTATION_0
                            || rotation == Surface.ROTATION_90) {
                        requestOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        requestOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    if (rotation == Surface.ROTATION_0
                            || rotation == Surface.ROTATION_270) {
                        requestOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        requestOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    break;
            }
            activity.setRequestedOrientation(requestOrientation);
        } catch (Exception e) {
            Log.w("Orientation",
                    "lockOrientation: Cannot lock orientation: " + e.toString());
        }
    }

    /**
     * Subtracts {@code n} from {@code requested} and returns the new value.
     * If more was produced than requested, the error is reported and the value is set to 0
     * @param requested the atomic to modify
     * @param n the subtrahend
     * @return the new value
     */
    public static long subtractCappedRequest(AtomicLong requested, long n) {
        for (;;) {
            long current = requested.get();
            // A value of Long.MAX_VALUE stands for unbounded and is never decreased.
            if (current == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            long u = current - n;
            // Example: current 2 and n 5 gives -3. That value is reported as an
            // IllegalStateException, which reportError passes on unwrapped, and the counter is
            // stored as 0. With current 10 and n 3, the counter becomes 7 and 7 is returned.
            if (u < 0) {
                reportError(new IllegalStateException("More produced than requested: " + u));
                u = 0;
            }
            // When the compare-and-set fails, the loop runs again with the fresh value and
            // recomputes the result.
            if (requested.compareAndSet(current, u)) {
                return u;
            }
        }
    }

    public static <T> Single<T> wrapSingle(Single<T> o) {
        // Returns the same Single instance, with no operator added.
        return o;
    }

}
