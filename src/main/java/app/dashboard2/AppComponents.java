/*
 * Turns backend verdicts on installed packages into stored results, queued requests and
 * notifications. The constructor fills static fields that every instance shares, so it must run
 * before any static getter, and apiClient must hold an ApiClient before uploads or hash queries.
 * scanPackageList sends package hashes to the server, builds scan records and requests from each
 * reply, and hands them to PlanUpdateTask. Scores above 2 go through ScanObserver to notifyThreat.
 * Stored requests enter through dispatchByState, whose endpoint codes executeScanRoutine turns
 * into action codes for assignAction, which can recurse on the server's next action.
 */
package app.dashboard2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkManager;

import com.zenvodor.egambit.enterprise.R;

import app.packages.dao.ResultDao;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.network.tasks.Presenter;
import app.exception.ScanException;
import app.exception.SignatureException;
import app.exception.ArchiveException;
import app.exception.ValidationException;
import app.model.AndroidPackage;
import app.model.DaoProvider;
import app.model.NetworkRequest;
import app.model.ScanRecord;
import app.dashboard.DashboardEntry;
import app.dashboard.PackageInspector;
import app.policy.EnumPolicy;
import app.policy.Policy;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageDetailsLoader;
import app.packages.dao.PackageListLoader;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.SingleResultQuery;
import app.network.api.ApiClient;
import app.network.api.SendFileErrorMapper;
import app.device.agent.DeviceAgent;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state of its own: every field is static and volatile, so values written by one
 * instance's constructor are seen by all instances and threads.
 */
public abstract class AppComponents {
    /**
     * Set from the constructor's context; scanPackageList reads it to fetch each package's
     * versionName.
     */
    public static volatile PackageManager packageManager;
    /**
     * Holds either the encrypted "AgentData" store or, if that cannot be created, the default
     * shared preferences. The two are separate files, so after a fallback, values written earlier
     * to the encrypted store are not visible. checkDelay reads the last delay time from it.
     */
    public static volatile SharedPreferences preferences;
    /**
     * Supplies the request, result and package DAOs. The code casts them to RequestDaoImpl,
     * ResultDao and PackageDao, so the provider must return those types.
     */
    public static volatile DaoProvider scanDatabase;
    /**
     * isApiConfigured and getApiClient read it under the instance lock, but scanPackageList reads
     * it directly. Uploads and hash queries cast it to ApiClient.
     */
    public static volatile Presenter apiClient;
    /**
     * Source of the placeholder whose helper supplies the activity classes, the group key and the
     * icon conversion used by notifyThreat.
     */
    public static volatile NotificationHelper notificationHelper;

    /**
     * Every construction overwrites the shared static fields, so the most recently built instance
     * decides the package manager, preferences, database and notification helper for all instances.
     */
    public AppComponents(Context context, DaoProvider db, NotificationHelper helper) {
        // Assigned before the encrypted preferences are set up, so it is set even if that setup
        // fails below.
        packageManager = context.getPackageManager();
        try {
            // The master key uses AES-256-GCM. Building it or creating the encrypted file can
            // throw, and the catch below handles that.
            MasterKey.Builder builder = new MasterKey.Builder(context);
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);

            // Key names are encrypted with AES-256-SIV, which is deterministic, so the same key
            // name always maps to the same stored name; values use AES-256-GCM.
            preferences = EncryptedSharedPreferences.create(
                    context,
                    "AgentData",
                    builder.build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // Any Exception, not only a key error, falls back to the plain default preferences so
            // the agent can still run. The printed stack trace is the only record of the fallback.
            e.printStackTrace();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        scanDatabase = db;
        notificationHelper = helper;
    }

    /**
     * Returns true only when apiClient is set and its baseUrl, password and username are all
     * non-null and non-empty. For example, a set baseUrl and username with an empty password gives
     * false.
     */
    public synchronized boolean isApiConfigured() {
        if (apiClient != null) {
            // apiClient must be an ApiClient, or this cast throws ClassCastException. An empty
            // string counts as missing for every setting.
            ApiClient api = (ApiClient) apiClient;
            // The API is usable only once all of its settings are filled in
            if (api.baseUrl != null && !api.baseUrl.equals("")
                    && api.password != null && !api.password.equals("")
                    && api.username != null && !api.username.equals("")) {
                return true;
            }
        }
        // Reached when apiClient is null or any of the three settings is missing.
        return false;
    }

    /**
     * The enrolment checks below are one check under the names the callers use: the agent counts
     * as registered, logged in, enrolled, configured and enabled once its API settings are all set.
     */
    public boolean isRegistered() {
        return isApiConfigured();
    }

    public boolean isLoggedIn() {
        return isApiConfigured();
    }

    public boolean isEnrolled() {
        return isApiConfigured();
    }

    public boolean isConfigured() {
        return isApiConfigured();
    }

    public boolean isEnabled() {
        return isApiConfigured();
    }

    /**
     * The message of the day comes from the server, so it is fetched only once the API is
     * configured.
     */
    public boolean isMotdEnabled() {
        return isApiConfigured();
    }

    /**
     * Fetches the message of the day and shows or stores it
     */
    public abstract Completable updateMotd(Context context);

    /**
     * Synchronized like isApiConfigured; it returns the shared static client, which may be null.
     */
    public synchronized Presenter getApiClient() {
        return apiClient;
    }

    /**
     * Static synchronized, so it locks on the class object rather than on an instance. It returns
     * whatever the most recent constructor stored.
     */
    public synchronized static DaoProvider getScanDatabase() {
        return scanDatabase;
    }

    /**
     * @return the work name to be passed to WorkManager
     */
    public abstract String getWorkName();

    /**
     * @return the worker class scheduled through WorkManager
     */
    public abstract Class<? extends RxWorker> getWorkerClass();

    /**
     * Assigns the action received from the backend to a request
     *
     * @param request          the NetworkRequest sent to the backend
     * @param plannedAction    the action to apply
     * @param packageInspector the inspected package of the request
     */
    public Completable assignAction(final NetworkRequest request, int plannedAction, final PackageInspector packageInspector) {
        // Captured before the switch because the upload branch reloads the request from the
        // database by this id and passes the id to the error mapper.
        final long id = request.requestId;

        // Action codes are 0 nothing to do, 1 request analysis, 2 upload the package, 3 rescan and
        // 4 query later. Any other code gives an error Completable. Case 2 can call back into this
        // method with the server's next action.
        switch (plannedAction) {
            // Rescan
            case 3: {
                // Delegates to the subclass; no request state is changed here.
                return rescanPackage(request, packageInspector);
            }
            case 1: {
                // Delegates to the subclass's requestAnalysis without touching the request.
                return requestAnalysis(request, packageInspector);
            }
            // Nothing to do
            case 0: {
                // Looks up the stored result for the request's package. If no row exists, the Room
                // single fails and the error branch below keeps the request.
                ResultDao resultDao = (ResultDao) scanDatabase.getStatsDao();
                long packageId = request.packageId;
                // The second argument of acquire is the number of bound arguments, here one for
                // packageId.
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM results WHERE results.packageId = ?", 1);
                query.bindLong(1, packageId);
                final Single<ScanRecord> obs = RxRoom.createSingle(new SingleResultQuery(resultDao, query));

                Scheduler io = Schedulers.io();
                Scheduler single = Schedulers.single();

                // The lookup runs on the io scheduler and its continuation on the single-thread
                // scheduler, so the database writes in both callbacks run one at a time on that
                // thread.
                Completable completable = obs
                        .subscribeOn(io)
                        .observeOn(single)
                        .flatMapCompletable(new Function<ScanRecord, Completable>() {
                            @Override
                            public Completable apply(ScanRecord result) {
                                // Requests whose endpoint is 2 are kept; a request with any other
                                // endpoint is deleted once a result is found.
                                if (request.endpoint != 2) {
                                    ((RequestDaoImpl) scanDatabase.getRequestDao()).delete(request);
                                }
                                return Completable.complete();
                            }
                        })
                        .subscribeOn(io)
                        .observeOn(single)
                        .onErrorResumeNext(new Function<Throwable, Completable>() {
                            @Override
                            public Completable apply(Throwable error) {
                                // Keep the request to query the server again later
                                request.status = 1;
                                // Endpoint 3 is the state that dispatchByState answers by
                                // rescheduling the worker; status 1 is stored with it.
                                request.endpoint = 3;
                                ((RequestDaoImpl) scanDatabase.getRequestDao()).update(request);

                                return Completable.complete();
                            }
                        });

                // Wrapped in an Action so WorkManager is touched only when the Completable is
                // subscribed and the lookup has finished.
                Action reschedule = new Action() {
                    @Override
                    public void run() {
                        // KEEP leaves any uncompleted work with the same unique name in place, so
                        // repeated calls queue at most one job under getWorkName().
                        WorkManager.getInstance(BaseApplication.appContext)
                                .enqueueUniqueWork(
                                        getWorkName(),
                                        ExistingWorkPolicy.KEEP,
                                        new OneTimeWorkRequest.Builder(getWorkerClass()).build()
                                );
                    }
                };

                // The reschedule is subscribed only after completable completes; lookup errors are
                // already turned into completion above.
                return completable.andThen(Completable.fromAction(reschedule));
            }
            // Query me later
            case 4: {
                // Unlike case 0, these writes and the scheduling run immediately on the calling
                // thread when assignAction is called, not when the result is subscribed.
                request.endpoint = 3;
                request.status = 5;

                ((RequestDaoImpl) scanDatabase.getRequestDao()).update(request);

                // Reschedule this job for later
                WorkManager.getInstance(BaseApplication.appContext)
                        .enqueueUniqueWork(
                                getWorkName(),
                                ExistingWorkPolicy.KEEP,
                                new OneTimeWorkRequest.Builder(getWorkerClass()).build()
                        );

                return Completable.complete();
            }
            // Upload the package file
            case 2: {
                // Read through the synchronized getter. The cast gives access to the api field
                // that carries the upload call.
                final ApiClient api = (ApiClient) getApiClient();

                // Reloads the stored request by id so RequestStateCheck sees its current state
                // rather than the caller's copy.
                Single<NetworkRequest> storedRequest = ((RequestDaoImpl) getScanDatabase().getRequestDao())
                        .getRequestById(id);
                Scheduler single = Schedulers.single();
                // The state check's result, and any error mapped to 0, is discarded by fromSingle.
                // Only the network policy check that follows can stop the upload.
                Completable prepared = Completable.fromSingle(
                        storedRequest
                                .subscribeOn(single)
                                .observeOn(single)
                                .flatMap(new RequestStateCheck(4, 2))
                                .observeOn(Schedulers.io())
                                .onErrorReturnItem(0)
                ).subscribeOn(single).andThen(
                        DeviceAgent.getInstance().checkNetworkPolicy(packageInspector)
                );

                final String packageName = packageInspector.packageName;
                // Stays null when the path has no known extension or the package cannot be found;
                // a null media type gives the part no Content-Type.
                String mimeType = null;
                try {
                    // getFileExtensionFromUrl works on the path text; for example, a path ending
                    // in "base.apk" gives "apk".
                    String extension = MimeTypeMap.getFileExtensionFromUrl(packageInspector.getApkPath(packageName));
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // MediaType.parse also returns null for a malformed type string.
                MediaType mediaType = mimeType == null ? null : MediaType.parse(mimeType);
                File apkFile = packageInspector.apkFile;
                // The form field is named "data" and uses the package name as the file name. The
                // file body is read only when the request is written, so the file must still exist
                // at upload time.
                MultipartBody.Part part = MultipartBody.Part.createFormData("data", packageName, RequestBody.create(mediaType, apkFile));

                // The upload is subscribed only after prepared completes. SendFileErrorMapper
                // turns upload errors into a replacement Single, and the reply's "action" field
                // goes back into assignAction, so an action of 2 starts another upload.
                return prepared.andThen(
                        api.api.sendApk(
                                packageInspector.sha256,
                                packageInspector.packageName,
                                part
                        )
                ).onErrorResumeNext(
                        new SendFileErrorMapper(
                                api,
                                packageInspector,
                                id
                        )
                ).subscribeOn(
                        Schedulers.io()
                ).flatMapCompletable(
                        new Function<String, Completable>() {
                            @Override
                            public Completable apply(String response) throws JSONException {
                                // A reply that is not JSON, or that lacks an integer "action",
                                // throws JSONException, which ends the Completable with that
                                // error.
                                JSONObject reply = new JSONObject(response);
                                return assignAction(request, reply.getInt("action"), packageInspector);
                            }
                        }
                );
            }
            default: {
                // Unknown codes fail with a bare Throwable that carries no message.
                return Completable.error(new Throwable());
            }
        }
    }

    /**
     * Maps the stored endpoint of a request to the routine to run
     *
     * @param request          the Request retrieved from the database
     * @param packageInspector the inspected package of the request
     */
    public Completable dispatchByState(NetworkRequest request,
                                   PackageInspector packageInspector) {
        // Endpoint codes map to action codes: 1 to 1 (analysis), 2 to 3 (rescan) and 4 to 2
        // (upload). Endpoint 3 only reschedules the worker, and any other value does nothing.
        final int state = request.endpoint;
        switch (state) {
            default: {
                // Breaking out leads to the shared Completable.complete below.
                break;
            }
            case 1: {
                return executeScanRoutine(
                        1, packageInspector, request
                );
            }
            case 2: {
                return executeScanRoutine(
                        3, packageInspector, request
                );
            }
            case 4: {
                return executeScanRoutine(
                        2, packageInspector, request
                );
            }
            // Query me later
            case 3: {
                // Scheduled at call time, before the returned Completable is subscribed; the case
                // then falls out of the switch to complete.
                WorkManager.getInstance(BaseApplication.appContext)
                        .enqueueUniqueWork(
                                getWorkName(),
                                ExistingWorkPolicy.KEEP,
                                new OneTimeWorkRequest.Builder(getWorkerClass()).build()
                        );
            }
        }

        return Completable.complete();
    }

    /**
     * Completes once 60000 ms have passed since the stored time. For example, a stored 1000000
     * gives 1060000, and the check succeeds only after that instant. A missing key reads as 0, so
     * the check succeeds; otherwise it fails with SignatureException.
     */
    public Completable checkDelay() {
        // Check whether the last delay is over
        long lastDelay = preferences.getLong(
                BaseApplication.appContext.getApplicationContext()
                        .getString(R.string.last_delayed_key),
                0L
        ) + 60000L;

        // The comparison is strict, so at exactly the stored time plus 60000 ms the check still
        // fails.
        if (lastDelay < System.currentTimeMillis()) {
            return Completable.complete();
        } else {
            return Completable.error(new SignatureException());
        }
    }

    /**
     * Decides whether the package file may be uploaded on the current network. Metered and
     * unmetered networks each read their own policy and small-size threshold. The result
     * completes, or carries the exception for the rejection reason.
     */
    public Completable checkNetworkPolicy(final PackageInspector packageInspector) {

        Completable completable = Completable.complete();

        ConnectivityManager connManager = (ConnectivityManager)
                BaseApplication.appContext.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager no policy is read and the check fails with a plain
        // Exception.
        if (connManager != null) {
            SharedPreferences syncSettings = SyncSettings.preferences;
            // The thresholds are compared with File.length(), so they are in bytes; they fall back
            // to the SyncSettings defaults when unset.
            final long actualSizeMetered = syncSettings.getLong("metered_small", SyncSettings.DEFAULT_SMALL_METERED);
            final long actualSizeUnmetered = syncSettings.getLong("unmetered_small", SyncSettings.DEFAULT_SMALL_UNMETERED);

            // Only the active network is considered.
            if (connManager.isActiveNetworkMetered()) {

                EnumPolicy policy = Policy.loadEnumPolicy(
                        "metered_policy",
                        SyncSettings.DATA_POLICY_DEFAULT
                );

                // Branches on the mode's ordinal, so reordering the constants of that enum changes
                // behaviour. On metered networks, ordinal 0 always refuses, 1 allows files up to
                // the metered threshold inclusive, and any other ordinal allows files strictly
                // below getSizeLimit().
                switch (policy.mode.ordinal()) {
                    case 0: {
                        completable = Completable.error(new ValidationException());
                        break;
                    }
                    case 1: {
                        // For example, with a threshold of 5000000, a 5000000-byte file passes and
                        // a 5000001-byte file fails with ValidationException.
                        if (packageInspector.apkFile.length() <= actualSizeMetered) {
                            completable = Completable.complete();
                        } else {
                            completable = Completable.error(new ValidationException());
                        }

                        break;
                    }
                    default: {
                        // The comparison is strict: a file exactly at getSizeLimit() fails with
                        // ScanException.
                        if (packageInspector.apkFile.length() < getSizeLimit()) {
                            completable = Completable.complete();
                        } else {
                            completable = Completable.error(new ScanException());
                        }

                        break;
                    }
                }
            } else {
                EnumPolicy policy = Policy.loadEnumPolicy(
                        "unmetered_policy",
                        SyncSettings.WIFI_POLICY_DEFAULT
                );

                // Unmetered networks have no refusing mode. Ordinal 1 applies the unmetered
                // threshold and fails with ArchiveException above it; every other ordinal, 0
                // included, uses getSizeLimit().
                switch (policy.mode.ordinal()) {
                    case 1: {
                        if (packageInspector.apkFile.length() <= actualSizeUnmetered) {
                            completable = Completable.complete();
                        } else {
                            completable = Completable.error(new ArchiveException());
                        }

                        break;
                    }
                    default: {
                        if (packageInspector.apkFile.length() < getSizeLimit()) {
                            completable = Completable.complete();
                        } else {
                            completable = Completable.error(new ScanException());
                        }

                        break;
                    }
                }
            }
        } else {
            completable = Completable.error(new Exception("ConnectivityManager is null!"));
        }

        return completable;
    }

    /**
     * Limit in bytes, compared with File.length() by checkNetworkPolicy in the modes that do not
     * use a small-size threshold.
     */
    public abstract long getSizeLimit();

    /**
     * Reports a list of packages removed from the device to the server
     */
    public abstract Completable removePackages(List<AndroidPackage> scanList, Action callback);

    /**
     * Rescan the package of a request
     */
    public abstract Completable rescanPackage(NetworkRequest request, PackageInspector packageInspector);

    /**
     * Called by assignAction for action code 1.
     */
    public abstract Completable requestAnalysis(NetworkRequest request, PackageInspector packageInspector);

    /**
     * Returns a Completable that performs the given routine over the request.
     *
     * @param routineType      the action to apply
     * @param packageInspector the inspected package of the request
     * @param request          the Request retrieved from the database
     */
    public Completable executeScanRoutine(final int routineType,
                                      final PackageInspector packageInspector,
                                      final NetworkRequest request) {
        // Routine codes 1 to 3 are passed to assignAction as action codes. Code 0 completes
        // without doing anything, and 4 is logged and rejected like any unknown code.
        switch (routineType) {
            case 0: {
                return Completable.complete();
            }
            case 1:
            case 2:
            case 3: {
                return assignAction(request, routineType, packageInspector);
            }
            case 4: {
                Log.e("Agent", "executeScanRoutine: Should not happen !");
                return Completable.error(new Throwable());
            }
            default: {
                return Completable.error(new Throwable());
            }
        }
    }

    public abstract boolean isRescanEnabled();

    public abstract Completable buildWorker(Context context);

    /**
     * Builds and posts a notification only when the "notify_threats" setting is on. It blocks the
     * calling thread until the package details are loaded.
     */
    public void notifyThreat(final AndroidPackage androidPackage) {
        if (SyncSettings.preferences.getBoolean("notify_threats", SyncSettings.NOTIFY_THREATS_DEFAULT)) {
            final NotificationHelper.Placeholder placeholder = notificationHelper.placeholder;

            Context context = BaseApplication.appContext;

            PackageDao packageDao = (PackageDao) getScanDatabase().getPackageDao();
            long packageId = androidPackage.id;
            // Loads the package joined with its result and request columns, prefixed results_ and
            // requests_, for the package screen.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE packages.packageId = ? ",
                    1);
            query.bindLong(1, packageId);
            // blockingGet waits for the query on the io thread. MalwareErrorHandler supplies the
            // value on error, so entry may be null or may lack packageInfo.
            DashboardEntry entry = RxRoom.createSingle(new PackageDetailsLoader(packageDao, query))
                    .subscribeOn(Schedulers.io())
                    .onErrorReturn(new MalwareErrorHandler(placeholder))
                    .blockingGet();

            // These intents form the back stack for PendingIntent.getActivities: the main
            // activity, then the dashboard with extra 3 and filter 1, then the package screen when
            // details are available. The last intent is the one shown.
            final ArrayList<Intent> intents = new ArrayList<>();
            intents.add(new Intent(context, placeholder.helper.activityClass));

            final Intent dashIntent = new Intent(context, placeholder.helper.dashboardActivityClass);
            dashIntent.putExtra("extra", 3);
            dashIntent.putExtra("filter", 1);
            intents.add(dashIntent);

            if (entry != null && entry.packageInfo != null) {
                final Intent resultIntent = new Intent(context, placeholder.helper.packageActivityClass);
                resultIntent.putExtra("resume", entry);
                intents.add(resultIntent);
            }

            // Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every threat
            // and refreshes its extras. Android 12 and later require FLAG_IMMUTABLE or
            // FLAG_MUTABLE to be set.
            final PendingIntent pendingIntent = PendingIntent.getActivities(
                    context,
                    3,
                    intents.toArray(new Intent[0]),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // On Android 8 and later the "resultsNotifier" channel must exist, or the notification
            // is not shown.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "resultsNotifier");
            builder.setContentTitle(context.getString(R.string.notification_results_description));
            builder.setContentText(androidPackage.label);
            builder.setSmallIcon(R.drawable.ic_zenvodor_notification);
            builder.setContentIntent(pendingIntent);
            // Private visibility hides the package label on the lock screen, where the public
            // version built below shows only the title.
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(true);

            final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context, "resultsNotifier");
            publicBuilder.setSmallIcon(R.drawable.ic_zenvodor_notification);
            publicBuilder.setContentTitle(context.getString(R.string.notification_results_description));
            builder.setPublicVersion(publicBuilder.build());

            PackageManager pm = context.getPackageManager();
            Bitmap appIcon = null;
            try {
                // A failed icon lookup or conversion leaves appIcon null, and the notification is
                // posted without a large icon.
                Drawable icon = pm.getApplicationIcon(androidPackage.name);
                appIcon = placeholder.helper.drawableToBitmap(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }

            if (appIcon != null) {
                builder.setLargeIcon(appIcon);
            }

            final int currentApiVersion = Build.VERSION.SDK_INT;

            builder.setColor(context.getColor(R.color.colorRed));

            // The group is set only from API 24 (N).
            if (currentApiVersion >= Build.VERSION_CODES.N) {
                builder.setGroup(placeholder.helper.groupKey);
            }

            // The tag is null and the id is always 1339, so each threat replaces the previous
            // threat notification instead of adding one.
            NotificationManagerCompat.from(context).notify(
                    null,
                    1339,
                    builder.build()
            );
        }
    }

    /**
     * Queries the server again for every stored package that is still installed, so the verdicts
     * shown by the given screen are current. System apps are included only when they are analysed.
     */
    public Completable refresh(final Activity activity) {
        // The activity's package manager, used only to check which stored packages are still
        // installed.
        final PackageManager pm = activity.getPackageManager();
        PackageDao packageDao = (PackageDao) getScanDatabase().getPackageDao();
        // When system apps are analysed the bound value is 1, so rows with status 0 or 1 are
        // loaded; otherwise only rows with status 0 or lower are loaded.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM packages WHERE packages.status <= ?", 1);
        query.bindLong(1, AppHelper.shouldAnalyseSystemApps() ? 1 : 0);
        return RxRoom.createSingle(new PackageListLoader(packageDao, query))
                .flatMapCompletable(new Function<List<AndroidPackage>, Completable>() {
                    @Override
                    public Completable apply(List<AndroidPackage> stored) {
                        List<AndroidPackage> installed = new ArrayList<>();
                        for (AndroidPackage androidPackage : stored) {
                            try {
                                pm.getPackageInfo(androidPackage.name, 0);
                                installed.add(androidPackage);
                            } catch (PackageManager.NameNotFoundException e) {
                                // Removed packages are reported by PackageRemovedWorker
                            }
                        }
                        // An empty list skips the server query entirely.
                        if (installed.isEmpty()) {
                            return Completable.complete();
                        }
                        return scanPackageList(installed, null);
                    }
                });
    }

    /**
     * Builds one JSON query keyed by each package's sha256 and holding its name, version and
     * fingerprints, then sends it with ApiClient.queryHashes. Each entry of the reply becomes
     * stored records and new requests. Errors while building the query are returned as an error
     * Completable rather than thrown.
     */
    public Completable scanPackageList(final List<AndroidPackage> packageList, final Action callback) {
        final HashMap<AndroidPackage, PackageInspector> packageMap = new HashMap<>();
        final JSONObject json = new JSONObject();
        try {
            for (AndroidPackage androidPackage : packageList) {
                PackageInspector inspector = new PackageInspector(androidPackage);
                packageMap.put(androidPackage, inspector);

                JSONObject appFields = new JSONObject();
                appFields.put("package", inspector.packageName);

                try {
                    // A package that is no longer found only logs and leaves out "version"; its
                    // entry is still sent.
                    PackageInfo packageInfo = packageManager.getPackageInfo(inspector.packageName, PackageManager.GET_META_DATA);
                    appFields.put("version", packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("Agent", "scanPackageList: Package " + inspector.packageName + "removed ?");
                }

                appFields.put("fingerprints", inspector.getSignatureHashes());

                inspector.getSignatureHashes();
                // Two packages with the same sha256 overwrite each other's entry in the query.
                json.put(inspector.sha256, appFields);
            }

            final ApiClient api = (ApiClient) apiClient;

            return api.queryHashes(json)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMapCompletable(new Function<String, Completable>() {
                        @Override
                        public Completable apply(String response) throws Exception {
                            final JSONObject object = new JSONObject(response);
                            final int responseCode = object.getInt("code");

                            // Any nonzero "code" fails the whole batch before anything is stored.
                            if (responseCode != 0) {
                                throw new Exception("Response code error - " + responseCode);
                            }

                            // Each package's verdict is read from the "hashs" object, keyed by
                            // hash.
                            final JSONObject hashResult = object.getJSONObject("hashs");

                            final ArrayList<ScanRecord> usageRecordList = new ArrayList<>();
                            final ArrayList<NetworkRequest> requestList = new ArrayList<>();

                            for (final AndroidPackage androidPackage : packageList) {
                                // Responses are looked up by androidPackage.hash, while the query
                                // was keyed by inspector.sha256. The two must hold the same value,
                                // or getJSONObject throws and the whole batch fails.
                                JSONObject result = hashResult.getJSONObject(androidPackage.hash);
                                // This application is always considered safe
                                if (androidPackage.name.equalsIgnoreCase(
                                        BaseApplication.appContext.getPackageName())) {
                                    // The replacement gives score 1, reputation 3 and action 0, so
                                    // this app gets a stored result and no request.
                                    result = new JSONObject();
                                    result.put("score", 1);
                                    result.put("reputation", 3);
                                    result.put("action", 0);
                                }

                                final int malwareState = result.getInt("score");
                                // Stays -1 when the reputation is missing or is not an integer,
                                // and is passed on to the scan record as is.
                                int reputationState = -1;
                                try {
                                    reputationState = result.getInt("reputation");
                                } catch (JSONException e) {
                                }

                                int priority;
                                // Only scores of 1 or more store a result. Lower scores store none
                                // and pass priority 3 to any new request.
                                if (malwareState >= 1) {
                                    // Notify when the stored result differs. The old result is
                                    // read here, before this batch's results are written.
                                    if (malwareState > 2) {
                                        // For scores of 3 or more, the stored result is compared
                                        // asynchronously; ScanObserver notifies when the scores
                                        // differ or no result can be read.
                                        ResultDao resultDao = (ResultDao) getScanDatabase().getStatsDao();
                                        long packageId = androidPackage.id;
                                        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM results WHERE results.packageId = ?", 1);
                                        query.bindLong(1, packageId);
                                        RxRoom.createSingle(new SingleResultQuery(resultDao, query))
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new ScanObserver(AppComponents.this, malwareState, androidPackage));
                                    }

                                    // For example, score 2 stores a record and gives priority 1,
                                    // while score 0 stores nothing and gives priority 3.
                                    usageRecordList.add(AppHelper.createScanRecord(androidPackage.id, malwareState, reputationState));

                                    priority = 1;

                                } else {
                                    priority = 3;
                                }

                                // Action codes become requests through
                                // createNetworkRequest(packageId, a, b, priority): 1 gives (1, 4),
                                // 2 gives (4, 1), 3 gives (2, 4) with priority 1, and 4 gives (3,
                                // 5). Action 0 adds nothing.
                                final int action = result.getInt("action");
                                switch (action) {
                                    case 0: {
                                        break;
                                    }
                                    case 1: {
                                        final NetworkRequest networkRequest = AppHelper.createNetworkRequest(
                                                androidPackage.id, 1, 4, priority
                                        );
                                        requestList.add(networkRequest);
                                        break;
                                    }
                                    case 2: {
                                        final NetworkRequest networkRequest = AppHelper.createNetworkRequest(
                                                androidPackage.id, 4, 1, priority
                                        );
                                        requestList.add(networkRequest);
                                        break;
                                    }
                                    case 3: {
                                        // Runs the Room query by hand on the current io thread to
                                        // find any request already stored for this package.
                                        RequestDaoImpl requestDao = (RequestDaoImpl) scanDatabase.getRequestDao();
                                        long packageId = androidPackage.id;
                                        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM requests WHERE requests.packageId = ?", 1);
                                        query.bindLong(1, packageId);
                                        // Throws if called inside a suspending transaction, where
                                        // a blocking query is not allowed.
                                        requestDao.database.assertNotSuspendingTransaction();
                                        Cursor cursor = DBUtil.query(requestDao.database, query, false, null);
                                        NetworkRequest existing;
                                        try {
                                            int requestIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "requestId");
                                            int packageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "packageId");
                                            int endpointIndex = CursorUtil.getColumnIndexOrThrow(cursor, "endpoint");
                                            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                                            int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                                            int priorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
                                            // Only the first row is read. packageId is checked for
                                            // null because the column can hold null.
                                            if (cursor.moveToFirst()) {
                                                existing = new NetworkRequest();
                                                existing.requestId = cursor.getLong(requestIdIndex);
                                                existing.packageId = cursor.isNull(packageIdIndex)
                                                        ? null : Long.valueOf(cursor.getLong(packageIdIndex));
                                                existing.endpoint = cursor.getInt(endpointIndex);
                                                existing.status = cursor.getInt(statusIndex);
                                                existing.timestamp = cursor.getLong(timestampIndex);
                                                existing.priority = cursor.getInt(priorityIndex);
                                            } else {
                                                existing = null;
                                            }
                                        } finally {
                                            // The cursor is closed and the query released back to
                                            // Room's pool even if reading fails.
                                            cursor.close();
                                            query.release();
                                        }

                                        // A new upload request is added only when none exists or
                                        // the existing one has status 9; for example, an existing
                                        // request with status 5 is logged and skipped.
                                        if (existing != null && existing.status != 9) {
                                            Log.w("Agent", "apply: Package " + androidPackage.name
                                                    + "is already being processed: " + existing);
                                        } else {
                                            final NetworkRequest networkRequest = AppHelper.createNetworkRequest(
                                                    androidPackage.id, 2, 4, 1
                                            );
                                            requestList.add(networkRequest);
                                        }
                                        break;
                                    }
                                    case 4: {
                                        Log.w("Agent", "scanPackageList > apply: A query should never say the next action is to query the server again... doing it anyway");
                                        final NetworkRequest networkRequest = AppHelper.createNetworkRequest(
                                                androidPackage.id, 3, 5, priority
                                        );
                                        requestList.add(networkRequest);
                                        break;
                                    }
                                    default: {
                                        // An unknown action aborts the whole batch, so the records
                                        // and requests gathered for earlier packages are not
                                        // saved.
                                        throw new RuntimeException("Unknown action : " +
                                                result.getInt("action"));
                                    }
                                }

                                // The callback is posted once per package, not once per batch, and
                                // runs on the main thread without being awaited.
                                if (callback != null) {
                                    Completable.fromAction(callback)
                                            .subscribeOn(AndroidSchedulers.mainThread())
                                            .subscribe();
                                }

                            }

                            // PlanUpdateTask writes the records and requests together on the
                            // single-thread scheduler, after every reply entry has been handled.
                            final PlanUpdateTask planTask = new PlanUpdateTask(AppComponents.this, usageRecordList, requestList);
                            return Completable.fromRunnable(planTask).subscribeOn(Schedulers.single());

                        }

                    });
        } catch (Throwable err) {
            // Catches JSON building errors as well as a null apiClient or one that is not an
            // ApiClient.
            return Completable.error(err);
        }
    }
}
