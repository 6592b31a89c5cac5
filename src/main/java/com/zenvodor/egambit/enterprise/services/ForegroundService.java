package com.zenvodor.egambit.enterprise.services;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import b.u.j;
import b.u.l;

import app.packages.dao.PackageDao;
import app.security.agent.client.database.PackageDaoImpl;
import app.packages.dao.PackageSnapshotLoader;
import app.receiver.BluetoothBondReceiver;
import app.receiver.PackageAddedReceiver;
import app.security.agent.client.tasks.PackageSyncTask;
import app.device.agent.DeviceAgent;
import app.security.agent.client.utils.ProgressHelper;
import app.network.tasks.AppHelper;
import app.dashboard2.AppComponents;
import app.model.AndroidPackage;
import app.scan.ScanService;

import com.zenvodor.egambit.enterprise.R;

import d.b.c0.e.e.c_2;
import d.b.m;
import d.b.o;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ForegroundService extends ScanService {
    public final AtomicBoolean idle = new AtomicBoolean(true);
    public BroadcastReceiver bondStateReceiver;
    public BroadcastReceiver packageReceiver;
    public static ForegroundService instance;
    public volatile m<Pair<Double, String>> updatesObservable;
    public boolean vpnConnected = false;

    public static void launchService(Context context) {
        Intent starter = new Intent(context, ForegroundService.class);

        // No new start is requested while a ScanService is already running.
        if (!ScanService.running) {
            // From API 26 a background app must use startForegroundService, and the started
            // service has to call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(starter);
            } else {
                context.startService(starter);
            }
        }
    }

    /**
     * Synchronized so only one caller can find idle true and build the pipeline. While idle is
     * false, every caller gets the existing updatesObservable. idle goes back to true on
     * completion or error, and the next call then builds a fresh pipeline.
     */
    public synchronized m<Pair<Double, String>> observePackageUpdates(boolean resetIdle) {
        if(idle.get()) {
            idle.set(false);

            o schedulerObservable = emitter -> {
                final List<PackageInfo> packages;

                packages = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

                // The installed list is sorted by package name, the same ascending order the
                // snapshot query uses, so both lists reach PackageSyncTask ordered alike.
                Collections.sort(packages, new Comparator() {
                    public int compare(Object first, Object second) {
                        PackageInfo left = (PackageInfo) first;
                        PackageInfo right = (PackageInfo) second;
                        return left.packageName.compareTo(right.packageName);
                    }
                });

                PackageDao packageDao = DeviceAgent.getDatabase().packageDao();

                // Count the packages already stored in the database
                PackageDaoImpl countDao = (PackageDaoImpl) DeviceAgent.getDatabase().packageDao();
                j countQuery = j.c("SELECT COUNT(*) FROM packages", 0);
                countDao.database.f();
                Cursor cursor = b.u.q.b_2.b(countDao.database, countQuery, false, null);
                int numPackageEntries;
                try {
                    // An empty cursor counts as zero rows.
                    numPackageEntries = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                    countQuery.i();
                }

                // A zero count takes the full-insert path. Any stored rows send the installed list
                // through the snapshot sync instead.
                if (numPackageEntries == 0) {
                    // Empty database: insert every installed package and report the progress
                    Pair<Double, String> currPair;
                    final int numPackages = packages.size();
                    double percent;
                    currPair = new Pair<Double, String>(0d, "");
                    emitter.e(currPair);

                    for (int i = 0; i < numPackages; i++) {
                        try {
                            PackageDao currInsertPkgDao = DeviceAgent.getDatabase().packageDao();
                            ((PackageDaoImpl) currInsertPkgDao).insert(buildPackageRecord(ForegroundService.this, packages.get(i)));
                        } catch (PackageManager.NameNotFoundException e) {
                            // A package that fails lookup is only logged. Its progress is still
                            // reported and the loop continues.
                            e.printStackTrace();
                        }

                        // Worked example: with 200 packages, i = 50 gives 25.0 and the last
                        // package gives 99.5. An empty list skips the loop, so there is never a
                        // division by zero.
                        percent = i * 1.0 / numPackages * 100.0;

                        currPair = new Pair<Double, String>(percent, packages.get(i).packageName);
                        emitter.e(currPair);
                    }
                    emitter.a();
                } else {
                    PackageDaoImpl packageDao2 = (PackageDaoImpl) DeviceAgent.getDatabase().packageDao();
                    j snapshotQuery = j.c("SELECT * FROM packages ORDER BY packages.name ASC", 0);
                    PackageSnapshotLoader packageSnapshotLoader = new PackageSnapshotLoader(packageDao2, snapshotQuery);
                    l.b(packageSnapshotLoader)
                            .p(d.b.e0.a_2.c_4)
                            .h(result -> new PackageSyncTask(this, (List) result))
                            .a(new d.b.c_2() {
                                @Override
                                public void c(d.b.z.c_2 disposable) {
                                }

                                @Override
                                public void a() {
                                    idle.set(true);
                                    emitter.a();
                                }

                                @Override
                                public void b(Throwable e) {
                                    e.getMessage();
                                    idle.set(true);
                                    emitter.b(e);
                                }
                            });
                }
            };

            m observable = new c_2<Pair<Double, String>>(schedulerObservable).j(d.b.e0.a_2.c_4)
                    .f(event -> ProgressHelper.getInstance().notifier.update(getApplicationContext(), ((Double) ((Pair) event).first).intValue(), 100),
                            d.b.c0.b.a_2.c_4,
                            d.b.c0.b.a_2.b,
                            d.b.c0.b.a_2.b)
                    .f(d.b.c0.b.a_2.c_4,
                            d.b.c0.b.a_2.c_4,
                            new d.b.b0.a_2() {
                                @Override
                                public void run() {
                                    // Completion clears idle and resets the progress notification
                                    // to 0 of 0.
                                    idle.set(true);
                                    ProgressHelper.getInstance().notifier.update(getApplicationContext(), 0, 0);
                                }
                            }, d.b.c0.b.a_2.b)
                    .f(d.b.c0.b.a_2.c_4,
                            error -> {
                                Log.e("UpdatePackages", "doOnError: " + ((Throwable) error).getMessage());
                                // Errors clear idle too, otherwise every later call would keep
                                // returning the failed stream.
                                idle.set(true);

                                ProgressHelper.getInstance().notifier.update(getApplicationContext(), 0, 0);
                            },
                            d.b.c0.b.a_2.b,
                            d.b.c0.b.a_2.b);

            // Share one upstream subscription, connected on the first subscriber
            AtomicReference reference = new AtomicReference<>();
            d.b.c0.e.e.k.c_2 publishSource = new d.b.c0.e.e.k.c_2<>(reference);
            d.b.c0.e.e.k published = new d.b.c0.e.e.k(publishSource, observable, reference);
            updatesObservable = new d.b.c0.e.e.b_2<>(published, 1, d.b.c0.b.a_2.c_4);
        }
        return updatesObservable;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        packageReceiver = new PackageAddedReceiver();
        IntentFilter pkgFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED carries a package: URI, so the filter only matches with this data
        // scheme.
        pkgFilter.addDataScheme("package");
        registerReceiver(packageReceiver, pkgFilter);

        bondStateReceiver = new BluetoothBondReceiver();
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondStateReceiver, bluetoothFilter);

        // Query whether DNS filter VPN is connected
        b.p.a.a_2 lBM = b.p.a.a_2.b(this);
        Intent query = new Intent("vpnservice_ping");
        if (lBM.d(query)) {
            // Someone is listening to answer the VPNService query.
            lBM.a();
        }

        // Make sure DNS filter is on, if enabled.
        if (AppComponents.preferences.getBoolean(getString(R.string.settings_dns_firewall_enable_key), false) && !vpnConnected) {
            DNSService.start2(this);
        }

        // START_STICKY lets the system recreate the service after it is killed, and that start may
        // carry a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        b.p.a.a_2 lBM = b.p.a.a_2.b(this);

        // Listen for the VPN service being revoked
        lBM.c(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vpnConnected = false;

                SharedPreferences prefs = AppComponents.preferences;

                // Explicitly deactivate option in settings
                if (prefs.getBoolean(getString(R.string.settings_dns_firewall_enable_key), false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.settings_dns_firewall_enable_key), false);
                    editor.apply();
                }
            }
        }, new IntentFilter("vpnservice_revoked"));

        // Detect if VPNService is running
        lBM.c(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vpnConnected = true;
            }
        }, new IntentFilter("vpnservice_pong"));

        // instance is set only here and cleared in onDestroy, so it is null whenever no service is
        // alive.
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(packageReceiver);
            unregisterReceiver(bondStateReceiver);
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }


        instance = null;
    }

    /**
     * applicationInfo is the same in every branch; only sourceType differs.
     */
    public static AndroidPackage buildPackageRecord(ForegroundService inst, PackageInfo packageInfo) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo;
        int sourceType;
        // Launchable packages installed under /data/app get type 0, all others type 1.
        if (packageInfo.applicationInfo.sourceDir.startsWith("/data/app")) {
            if (inst.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) {
                sourceType = 0;
                applicationInfo = packageInfo.applicationInfo;
            } else {
                sourceType = 1;
                applicationInfo = packageInfo.applicationInfo;
            }
        } else {
            sourceType = 1;
            applicationInfo = packageInfo.applicationInfo;
        }
        return AppHelper.buildAppInfo(applicationInfo, sourceType);
    }

}
