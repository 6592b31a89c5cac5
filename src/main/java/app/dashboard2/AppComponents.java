package app.dashboard2;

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

import androidx.work.RxWorker;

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
import app.model.AppDatabase2;
import app.model.NetworkRequest;
import app.model.ScanRecord;
import app.dashboard.DashboardEntry;
import app.dashboard.PackageInspector;
import app.policy.Policy;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageDetailsLoader;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.SingleResultQuery;
import app.network.api.ApiClient;
import app.network.api.SendFileErrorMapper;
import app.device.agent.DeviceAgent;

import f.c0;
import f.v;
import f.w;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppComponents {
    public static volatile PackageManager packageManager;
    public static volatile SharedPreferences preferences;
    public static volatile AppDatabase2 scanDatabase;
    public static volatile Presenter scanApi;
    public static volatile NotificationHelper scanConfig;

    /**
     * Every construction overwrites the shared static fields, so the most recently built instance
     * decides the package manager, preferences, database and config for all instances.
     */
    public AppComponents(Context context, AppDatabase2 db, NotificationHelper config) {
        packageManager = context.getPackageManager();
        try {
            b.w.a.b_2.a_2 builder = new b.w.a.b_2.a_2(context);
            builder.b(b.w.a.b_2.b_3.AES256_GCM);

            preferences = b.w.a.a_2.a(
                    context,
                    "AgentData",
                    builder.a(),
                    b.w.a.a_2.c_2.AES256_SIV,
                    b.w.a.a_2.d_2.AES256_GCM
            );
        } catch (Exception e) {
            // If building the "AgentData" store throws for any reason, default shared preferences
            // are used so preferences is never left null. Values written to the other store are
            // not visible here.
            e.printStackTrace();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        scanDatabase = db;
        scanConfig = config;
    }

    public synchronized boolean isApiConfigured() {
        if (scanApi != null) {
            // scanApi must be an ApiClient, or this cast throws ClassCastException. An empty
            // string counts as missing for every setting.
            ApiClient api = (ApiClient) scanApi;
            // The API is usable only once all of its settings are filled in
            if (api.serverUrl != null && !api.serverUrl.equals("")
                    && api.token != null && !api.token.equals("")
                    && api.clientId != null && !api.clientId.equals("")) {
                return true;
            }
        }
        return false;
    }

    public synchronized Presenter getApiService() {
        return scanApi;
    }

    public synchronized static AppDatabase2 getScanDatabase() {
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
    public d.b.b_2 assignAction(final NetworkRequest request, int plannedAction, final PackageInspector packageInspector) {
        final long id = request.requestId;

        String msg = "Do " + plannedAction + " with Rid " + id + ": " + request;

        // Action codes are 0 nothing, 1 analysis, 2 upload, 3 rescan and 4 query later. Any other
        // value yields an error completable.
        switch (plannedAction) {
            // Rescan
            case 3: {
                msg = "assignActionToCompletable: DO RESCAN " + request;
                return rescanPackage(request, packageInspector);
            }
            case 1: {
                return requestAnalysis(request, packageInspector);
            }
            // Nothing to do
            case 0: {
                ResultDao resultDao = (ResultDao) scanDatabase.getStatsDao();
                long packageId = request.packageId;
                b.u.j query = b.u.j.c("SELECT * FROM results WHERE results.packageId = ?", 1);
                query.d(1, packageId);
                final d.b.s<ScanRecord> obs = b.u.l.b(new SingleResultQuery(resultDao, query));

                d.b.r io = d.b.e0.a_2.c_4;
                d.b.r computation = d.b.e0.a_2.a;

                d.b.b_2 completable = obs
                        .p(io)
                        .j(computation)
                        .h(new d.b.b0.c_2<ScanRecord, d.b.b_2>() {
                            @Override
                            public d.b.b_2 a(ScanRecord result) {
                                String msg = "assignActionToCompletable > NOTHING > apply: Got result " + result;
                                // Requests whose endpoint is 2 are kept in the database. All
                                // others are deleted once a stored result exists.
                                if (request.endpoint != 2) {
                                    msg = "assignActionToCompletable > NOTHING > apply: Deleting request " + request + " from database";
                                    ((RequestDaoImpl) scanDatabase.getRequestDao()).delete(request);
                                }
                                return d.b.c0.e.a.c_2.a;
                            }
                        })
                        .l(io)
                        .g(computation)
                        .i(new d.b.b0.c_2<Throwable, d.b.b_2>() {
                            @Override
                            public d.b.b_2 a(Throwable error) {
                                // Keep the request to query the server again later
                                request.status = 1;
                                request.endpoint = 3;
                                ((RequestDaoImpl) scanDatabase.getRequestDao()).update(request);

                                return d.b.c0.e.a.c_2.a;
                            }
                        });

                // This re-queues the worker class under getWorkName() with the KEEP policy. It is
                // built here as an action and chained onto the lookup rather than run immediately.
                d.b.b0.a_2 reschedule = new d.b.b0.a_2() {
                    @Override
                    public void run() {
                        b.b0.x.l.e(BaseApplication.appContext)
                                .b(
                                        getWorkName(),
                                        b.b0.g_2.KEEP,
                                        (b.b0.n) new b.b0.n.a_2(getWorkerClass()).a()
                                );
                    }
                };

                return completable.b(new d.b.c0.e.a.e_2(reschedule));
            }
            // Query me later
            case 4: {
                // Unlike action 0, the request is persisted and the worker re-queued
                // synchronously, before the returned completable is subscribed.
                request.endpoint = 3;
                request.status = 5;

                ((RequestDaoImpl) scanDatabase.getRequestDao()).update(request);

                msg = "assignActionToCompletable action=QUERY_ME_LATER: NetworkRequest modified: " + request;

                // Reschedule this job for later
                b.b0.x.l.e(BaseApplication.appContext)
                        .b(
                                getWorkName(),
                                b.b0.g_2.KEEP,
                                (b.b0.n) new b.b0.n.a_2(getWorkerClass()).a()
                        );

                return d.b.c0.e.a.c_2.a;
            }
            // Upload the package file
            case 2: {
                final ApiClient api = (ApiClient) getApiService();

                d.b.s<NetworkRequest> storedRequest = ((RequestDaoImpl) getScanDatabase().getRequestDao())
                        .getRequest(id);
                d.b.r computation = d.b.e0.a_2.a;
                d.b.b_2 prepared = d.b.b_2.f(
                        storedRequest
                                .p(computation)
                                .j(computation)
                                .g(new RequestStateCheck(4, 2))
                                .j(d.b.e0.a_2.c_4)
                                .m(0)
                ).l(computation).b(
                        DeviceAgent.getInstance().checkPackage(packageInspector)
                );

                final String packageName = packageInspector.packageName;
                // If the APK path cannot be resolved, or the extension is unknown, mimeType stays
                // null.
                String mimeType = null;
                try {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(packageInspector.getApkPath(packageName));
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                v mediaType = v.a(mimeType);
                File apkFile = packageInspector.apkFile;
                // This throws out of assignAction itself rather than being returned as an error
                // completable, so callers see a NullPointerException synchronously.
                Objects.requireNonNull(apkFile, "content == null");
                w.b_2 part = w.b_2.b("data", packageName, new c0(mediaType, apkFile));
                part.toString();

                return prepared.c(
                        api.service.sendFile(
                                packageInspector.sha256,
                                packageInspector.packageName,
                                part
                        )
                ).k(
                        new SendFileErrorMapper(
                                api,
                                packageInspector,
                                id
                        )
                ).p(
                        d.b.e0.a_2.c_4
                ).h(
                        new d.b.b0.c_2<String, d.b.b_2>() {
                            @Override
                            public d.b.b_2 a(String response) throws JSONException {
                                JSONObject obj = new JSONObject(response);
                                // The reply must be a JSON object with an integer "action". That
                                // value re-enters assignAction, so the server picks the next step,
                                // including another upload with 2. A missing or non-integer field
                                // raises JSONException inside the chain.
                                return assignAction(request, obj.getInt("action"), packageInspector);
                            }
                        }
                );
            }
            default: {
                return new d.b.c0.e.a.d_2(new Throwable());
            }
        }
    }

    /**
     * Maps the stored endpoint of a request to the routine to run
     *
     * @param request          the Request retrieved from the database
     * @param packageInspector the inspected package of the request
     */
    public d.b.b_2 dispatchByState(NetworkRequest request,
                                   PackageInspector packageInspector) {
        // Endpoints map to routines as 1 to analysis (1), 2 to rescan (3) and 4 to upload (2).
        // Endpoint 3 only re-queues the worker. Every other endpoint completes without doing
        // anything.
        final int state = request.endpoint;
        switch (state) {
            default: {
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
                // There is no break or return here: after re-queuing, control leaves the switch
                // and returns a completed completable.
                b.b0.x.l.e(BaseApplication.appContext)
                        .b(
                                getWorkName(),
                                b.b0.g_2.KEEP,
                                (b.b0.n) new b.b0.n.a_2(getWorkerClass()).a()
                        );
            }
        }

        return d.b.c0.e.a.c_2.a;
    }

    public d.b.b_2 checkDelay() {
        // Check whether the last delay is over
        long lastDelay = preferences.getLong(
                BaseApplication.appContext.getApplicationContext()
                        .getString(R.string.last_delayed_key),
                0L
        ) + 60000L;

        if (lastDelay < System.currentTimeMillis()) {
            return d.b.c0.e.a.c_2.a;
        } else {
            return new d.b.c0.e.a.d_2(new SignatureException());
        }
    }

    public d.b.b_2 checkNetworkPolicy(final PackageInspector packageInspector) {

        d.b.b_2 completable = d.b.c0.e.a.c_2.a;

        ConnectivityManager connManager = (ConnectivityManager)
                BaseApplication.appContext.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {
            SharedPreferences syncSettings = SyncSettings.preferences;
            final long actualSizeMetered = syncSettings.getLong("metered_small", SyncSettings.DEFAULT_SMALL_METERED);
            final long actualSizeUnmetered = syncSettings.getLong("unmetered_small", SyncSettings.DEFAULT_SMALL_UNMETERED);

            if (connManager.isActiveNetworkMetered()) {

                Policy policy = Policy.loadEnumPolicy(
                        "metered_policy",
                        SyncSettings.DATA_POLICY_DEFAULT
                );

                // Behaviour depends on the declaration order of the policy enum. Reordering its
                // constants changes which branch runs. On metered networks ordinal 0 refuses every
                // upload.
                switch (policy.value.ordinal()) {
                    case 0: {
                        completable = new d.b.c0.e.a.d_2(new ValidationException());
                        break;
                    }
                    case 1: {
                        // The small-file limit is inclusive (<=), while the getSizeLimit() checks
                        // below are strict (<). A file of exactly getSizeLimit() bytes is refused
                        // with ScanException. File.length() returns 0 for a missing file, so a
                        // missing APK passes every size check.
                        if (packageInspector.apkFile.length() <= actualSizeMetered) {
                            completable = d.b.c0.e.a.c_2.a;
                        } else {
                            completable = new d.b.c0.e.a.d_2(new ValidationException());
                        }

                        break;
                    }
                    default: {
                        if (packageInspector.apkFile.length() < getSizeLimit()) {
                            completable = d.b.c0.e.a.c_2.a;
                        } else {
                            completable = new d.b.c0.e.a.d_2(new ScanException());
                        }

                        break;
                    }
                }
            } else {
                Policy policy = Policy.loadEnumPolicy(
                        "unmetered_policy",
                        SyncSettings.WIFI_POLICY_DEFAULT
                );

                // Unlike the metered case, ordinal 0 is not refused here and falls through to the
                // size-limit check.
                switch (policy.value.ordinal()) {
                    case 1: {
                        if (packageInspector.apkFile.length() <= actualSizeUnmetered) {
                            completable = d.b.c0.e.a.c_2.a;
                        } else {
                            completable = new d.b.c0.e.a.d_2(new ArchiveException());
                        }

                        break;
                    }
                    default: {
                        if (packageInspector.apkFile.length() < getSizeLimit()) {
                            completable = d.b.c0.e.a.c_2.a;
                        } else {
                            completable = new d.b.c0.e.a.d_2(new ScanException());
                        }

                        break;
                    }
                }
            }
        } else {
            // Without a ConnectivityManager the network cannot be classified, so the upload is
            // refused.
            completable = new d.b.c0.e.a.d_2(new Exception("ConnectivityManager is null!"));
        }

        return completable;
    }

    public abstract long getSizeLimit();

    /**
     * Upload a list of packages to the server
     */
    public abstract d.b.b_2 uploadPackageList(List<AndroidPackage> scanList, d.b.b0.a_2 callback);

    /**
     * Rescan the package of a request
     */
    public abstract d.b.b_2 rescanPackage(NetworkRequest request, PackageInspector packageInspector);

    public abstract d.b.b_2 requestAnalysis(NetworkRequest request, PackageInspector packageInspector);

    /**
     * Returns a Completable that performs the given routine over the request.
     *
     * @param routineType      the action to apply
     * @param packageInspector the inspected package of the request
     * @param request          the Request retrieved from the database
     */
    public d.b.b_2 executeScanRoutine(final int routineType,
                                      final PackageInspector packageInspector,
                                      final NetworkRequest request) {
        String msg = "executeScanRoutine: executeScanRoutine " + routineType + " " + packageInspector + " " + request;

        // 0 is a no-op. 1 to 3 pass straight to assignAction with the same code. 4 is refused here
        // although assignAction accepts it, because dispatchByState never asks for it.
        switch (routineType) {
            case 0: {
                return d.b.c0.e.a.c_2.a;
            }
            case 1:
            case 2:
            case 3: {
                return assignAction(request, routineType, packageInspector);
            }
            case 4: {
                Log.e("Agent", "executeScanRoutine: Should not happen !");
                return new d.b.c0.e.a.d_2(new Throwable());
            }
            default: {
                return new d.b.c0.e.a.d_2(new Throwable());
            }
        }
    }

    public abstract boolean isRescanEnabled();

    public abstract d.b.b_2 buildWorker(Context context);

    public void notifyThreat(final AndroidPackage cachedResult) {
        // Nothing is built or shown unless "notify_threats" is enabled.
        if (SyncSettings.preferences.getBoolean("notify_threats", SyncSettings.NOTIFY_THREATS_DEFAULT)) {
            final NotificationHelper.Placeholder placeholder = scanConfig.placeholder;

            Context context = BaseApplication.appContext;

            PackageDao packageDao = (PackageDao) getScanDatabase().getPackageDao();
            long packageId = cachedResult.id;
            b.u.j query = b.u.j.c("SELECT packages.*, results.resultId AS results_resultId, results.packageId AS results_packageId, results.timestamp AS results_timestamp, results.score AS results_score, results.rating AS results_rating, results.vtreport AS results_vtreport, requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority FROM packages LEFT JOIN results ON results.packageId = packages.packageId  LEFT JOIN requests ON requests.packageId = packages.packageId WHERE packages.packageId = ? ",
                    1);
            query.d(1, packageId);
            DashboardEntry entry = (DashboardEntry) b.u.l.b(new PackageDetailsLoader(packageDao, query))
                    .p(d.b.e0.a_2.c_4)
                    .l(new MalwareErrorHandler(placeholder))
                    .b();

            final ArrayList<Intent> intents = new ArrayList<>();
            // getActivities makes the last intent the visible screen and the earlier ones its back
            // stack. Main is the root, the dashboard comes next, and package details are added
            // only when the entry was found.
            intents.add(new Intent(context, placeholder.helper.mainActivityClass));

            final Intent dashIntent = new Intent(context, placeholder.helper.dashboardActivityClass);
            dashIntent.putExtra("extra", 3);
            dashIntent.putExtra("filter", 1);
            intents.add(dashIntent);

            if (entry != null) {
                final Intent resultIntent = new Intent(context, placeholder.helper.packageActivityClass);
                resultIntent.putExtra("resume", entry);
                intents.add(resultIntent);
            }

            // A fixed request code 3 with FLAG_UPDATE_CURRENT means each call updates the extras
            // of the same PendingIntent instead of creating a separate one.
            final PendingIntent pendingIntent = PendingIntent.getActivities(
                    context,
                    3,
                    intents.toArray(new Intent[0]),
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            final b.h.b.k builder = new b.h.b.k(context, "resultsNotifier");
            builder.d(context.getString(R.string.notification_results_description));
            builder.c(cachedResult.label);
            builder.z.icon = R.drawable.ic_zenvodor_notification;
            builder.f = pendingIntent;
            builder.v = 0;
            builder.e(8, true);
            builder.e(16, true);

            final b.h.b.k publicBuilder = new b.h.b.k(context, "resultsNotifier");
            publicBuilder.z.icon = R.drawable.ic_zenvodor_notification;
            publicBuilder.d(context.getString(R.string.notification_results_description));
            builder.w = publicBuilder.a();

            PackageManager pm = context.getPackageManager();
            Bitmap appIcon = null;
            // If the app was uninstalled or its icon cannot be converted, the notification is
            // still shown without a large icon.
            try {
                Drawable icon = pm.getApplicationIcon(cachedResult.name);
                appIcon = placeholder.helper.drawableToBitmap(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }

            if (appIcon != null) {
                builder.f(appIcon);
            }

            final int currentApiVersion = Build.VERSION.SDK_INT;

            builder.u = context.getColor(R.color.colorRed);

            if (currentApiVersion >= 24) {
                builder.p = placeholder.helper.channelId;
            }

            // The notification id 1339 is fixed for every threat.
            new b.h.b.o(context).a(
                    null,
                    1339,
                    builder.a()
            );
        }
    }

    public d.b.b_2 scanPackageList(final List<AndroidPackage> packageList, final d.b.b0.a_2 callback) {
        // Packages with the same sha256 overwrite each other in the query, so only one entry per
        // hash is sent.
        final HashMap<AndroidPackage, PackageInspector> packageMap = new HashMap<>();
        final JSONObject json = new JSONObject();
        try {
            for (AndroidPackage cachedResult : packageList) {
                PackageInspector inspector = new PackageInspector(cachedResult);
                packageMap.put(cachedResult, inspector);

                JSONObject appFields = new JSONObject();
                appFields.put("package", inspector.packageName);

                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(inspector.packageName, PackageManager.GET_META_DATA);
                    appFields.put("version", packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package removed since listing is still queried, just without a "version"
                    // field.
                    Log.e("Agent", "scanPackageList: Package " + inspector.packageName + "removed ?");
                }

                appFields.put("fingerprints", inspector.getSignatureHashes());

                inspector.getSignatureHashes();
                json.put(inspector.sha256, appFields);
            }

            final ApiClient api = (ApiClient) scanApi;

            return api.queryHashes(json)
                    .p(d.b.e0.a_2.c_4)
                    .j(d.b.e0.a_2.c_4)
                    .h(new d.b.b0.c_2<String, d.b.b_2>() {
                        @Override
                        public d.b.b_2 a(String response) throws Exception {
                            final JSONObject object = new JSONObject(response);
                            final int responseCode = object.getInt("code");

                            // Any non-zero code fails the whole batch before any package is
                            // processed.
                            if (responseCode != 0) {
                                throw new Exception("Response code error - " + responseCode);
                            }

                            final JSONObject hashResult = object.getJSONObject("hashs");
                            hashResult.toString();

                            final ArrayList<ScanRecord> usageRecordList = new ArrayList<>();
                            final ArrayList<NetworkRequest> requestList = new ArrayList<>();

                            for (final AndroidPackage packageWorker : packageList) {
                                // Responses are looked up by packageWorker.hash, while the query
                                // was keyed by inspector.sha256. The two must hold the same value,
                                // or getJSONObject throws and the whole batch fails.
                                JSONObject result = hashResult.getJSONObject(packageWorker.hash);
                                // This application is always considered safe
                                if (packageWorker.name.equalsIgnoreCase(
                                        BaseApplication.appContext.getPackageName())) {
                                    result = new JSONObject();
                                    result.put("score", 1);
                                    result.put("reputation", 3);
                                    result.put("action", 0);
                                }

                                final int malwareState = result.getInt("score");
                                // Reputation is optional in the response. When absent, -1 is
                                // stored.
                                int reputationState = -1;
                                try {
                                    reputationState = result.getInt("reputation");
                                } catch (JSONException e) {
                                }

                                int mState;
                                // Only scores of 1 or more store a result. Lower scores store none
                                // and pass mState 3 to any new request.
                                if (malwareState >= 1) {
                                    // Notify when the stored result differs
                                    if (malwareState > 2) {
                                        ResultDao resultDao = (ResultDao) getScanDatabase().getStatsDao();
                                        long packageId = packageWorker.id;
                                        b.u.j query = b.u.j.c("SELECT * FROM results WHERE results.packageId = ?", 1);
                                        query.d(1, packageId);
                                        b.u.l.b(new SingleResultQuery(resultDao, query))
                                                .p(d.b.e0.a_2.c_4)
                                                .j(d.b.y.a.a_2.a())
                                                .a(new ScanObserver(AppComponents.this, malwareState, packageWorker));
                                    }

                                    usageRecordList.add(AppHelper.createResult(packageWorker.id, malwareState, reputationState));

                                    mState = 1;

                                } else {
                                    mState = 3;
                                }

                                final int action = result.getInt("action");
                                switch (action) {
                                    case 0: {
                                        break;
                                    }
                                    case 1: {
                                        final NetworkRequest networkRequest = AppHelper.createRequest(
                                                packageWorker.id, 1, 4, mState
                                        );
                                        requestList.add(networkRequest);
                                        break;
                                    }
                                    case 2: {
                                        final NetworkRequest networkRequest = AppHelper.createRequest(
                                                packageWorker.id, 4, 1, mState
                                        );
                                        requestList.add(networkRequest);
                                        break;
                                    }
                                    // A new request is created only when none exists for this
                                    // package or the existing one has status 9. Only the first
                                    // matching row is read.
                                    case 3: {
                                        RequestDaoImpl requestDao = (RequestDaoImpl) scanDatabase.getRequestDao();
                                        long packageId = packageWorker.id;
                                        b.u.j query = b.u.j.c("SELECT * FROM requests WHERE requests.packageId = ?", 1);
                                        query.d(1, packageId);
                                        requestDao.database.f();
                                        Cursor cursor = b.u.q.b_2.b(requestDao.database, query, false, null);
                                        NetworkRequest existing;
                                        try {
                                            int requestIdIndex = b.s.m.h(cursor, "requestId");
                                            int packageIdIndex = b.s.m.h(cursor, "packageId");
                                            int endpointIndex = b.s.m.h(cursor, "endpoint");
                                            int statusIndex = b.s.m.h(cursor, "status");
                                            int timestampIndex = b.s.m.h(cursor, "timestamp");
                                            int priorityIndex = b.s.m.h(cursor, "priority");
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
                                            // Runs even if a column lookup throws, so the cursor
                                            // is always closed.
                                            cursor.close();
                                            query.i();
                                        }

                                        if (existing != null && existing.status != 9) {
                                            Log.w("Agent", "apply: Package " + packageWorker.name
                                                    + "is already being processed: " + existing);
                                        } else {
                                            String msg = "apply: Package " + packageWorker.name
                                                    + " on error or missing: " + existing;
                                            final NetworkRequest networkRequest = AppHelper.createRequest(
                                                    packageWorker.id, 2, 4, 1
                                            );
                                            requestList.add(networkRequest);
                                        }
                                        break;
                                    }
                                    case 4: {
                                        Log.w("Agent", "scanPackageList > apply: A query should never say the next action is to query the server again... doing it anyway");
                                        final NetworkRequest networkRequest = AppHelper.createRequest(
                                                packageWorker.id, 3, 5, mState
                                        );
                                        requestList.add(networkRequest);
                                        break;
                                    }
                                    default: {
                                        // An unknown action aborts the whole batch, not only this
                                        // package. Nothing has been persisted yet, because
                                        // PlanUpdateTask runs only after the loop.
                                        throw new RuntimeException("Unknown action : " +
                                                result.getInt("action"));
                                    }
                                }

                                // The callback runs once per package, not once per batch.
                                if (callback != null) {
                                    d.b.b_2.e(callback)
                                            .l(d.b.y.a.a_2.a())
                                            .j();
                                }

                            }

                            // Results and requests are saved in one task after all packages were
                            // handled. An empty list still reaches this point, with empty lists.
                            final PlanUpdateTask planTask = new PlanUpdateTask(AppComponents.this, usageRecordList, requestList);
                            return new d.b.c0.e.a.h_2(planTask).l(d.b.e0.a_2.a);

                        }

                    });
        } catch (Throwable err) {
            // Failures while building the query, such as a JSONException, are returned as an error
            // completable instead of being thrown.
            return new d.b.c0.e.a.d_2(err);
        }
    }
}
