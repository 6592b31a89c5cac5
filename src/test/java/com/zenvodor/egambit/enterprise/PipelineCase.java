package com.zenvodor.egambit.enterprise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.device.agent.DeviceAgent;
import app.model.AndroidPackage;
import app.model.NetworkRequest;
import app.packages.dao.PackageDao;
import app.packages.dao.RequestDaoImpl;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.UUID;

/** Packages, requests and workers for the request-pipeline tests. */
public abstract class PipelineCase extends AppTest {

    /** The first column of every row the query gives, space-separated. */
    protected String sql(String query, Object... args) {
        return inBackground(() -> {
            StringBuilder out = new StringBuilder();
            try (Cursor cursor = DeviceAgent.getDatabase().query(query, args)) {
                while (cursor.moveToNext()) {
                    out.append(out.length() > 0 ? " " : "").append(cursor.getString(0));
                }
            }
            return out.toString();
        });
    }

    /** Installs a launchable user app whose APK is a file of the given size; returns the APK. */
    protected File install(String name, long size) throws Exception {
        File apk = File.createTempFile(name, ".apk");
        apk.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.write(name.getBytes());
            file.setLength(size);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("0102030405")});
        shadowOf(context.getPackageManager()).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName component = new ComponentName(name, name + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
        return apk;
    }

    protected long storePackage(String name, String hash, int status) {
        AndroidPackage pkg = new AndroidPackage();
        pkg.name = pkg.label = name;
        pkg.hash = hash;
        pkg.status = status;
        return inBackground(() -> ((PackageDao) DeviceAgent.getDatabase().getPackageDao()).insert(pkg));
    }

    /** A request for a package of its own (one request per package, as the schema has it). */
    protected long storeRequest(int endpoint, int status, long timestamp) {
        String name = "com.example.p" + System.nanoTime();
        return storeRequest(storePackage(name, name, 0), endpoint, status, timestamp);
    }

    protected long storeRequest(Long packageId, int endpoint, int status, long timestamp) {
        NetworkRequest request = new NetworkRequest();
        request.packageId = packageId;
        request.endpoint = endpoint;
        request.status = status;
        request.timestamp = timestamp;
        return inBackground(() -> ((RequestDaoImpl) DeviceAgent.getDatabase().getRequestDao()).insertAdapter.insertAndReturnId(request));
    }

    /** The stored request as "endpoint/status", or "" once gone. */
    protected String request(long id) {
        return sql("SELECT endpoint || '/' || status FROM requests WHERE requestId = ?", id);
    }

    protected void awaitRequest(long id, String state) throws InterruptedException {
        try {
            await("request " + id + " " + state, () -> request(id).equals(state));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", is " + request(id));
        }
    }

    /** Enqueues the worker with no constraints, so the test driver runs it now; returns its id. */
    protected UUID run(Class<? extends ListenableWorker> worker) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        inBackground(() -> WorkManager.getInstance(context).enqueue(request).getResult().get());
        return request.getId();
    }

    protected WorkInfo.State state(UUID id) {
        return inBackground(() -> WorkManager.getInstance(context).getWorkInfoById(id).get().getState());
    }

    protected List<WorkInfo> works(String name) {
        return inBackground(() -> WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get());
    }

    /** The unique work as Android sees it: "delay ms/network type" of its first request. */
    protected void assertWork(String name, long delay, String network) throws InterruptedException {
        await(name, () -> !works(name).isEmpty());
        WorkInfo info = works(name).get(0);
        assertEquals(name, delay + "/" + network, info.getInitialDelayMillis() + "/" + info.getConstraints().getRequiredNetworkType());
    }

    /** Runs every queued request of the unique work as if its delay had passed and its network were there. */
    protected void release(String name) throws InterruptedException {
        await(name + " queued", () -> works(name).stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED));
        for (WorkInfo info : works(name)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                inBackground(() -> {
                    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId());
                    WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(info.getId());
                    return true;
                });
            }
        }
    }
}
