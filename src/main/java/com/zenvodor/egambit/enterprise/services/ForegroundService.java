/*
 * Runs the long-lived scanning service that keeps the package table in step with the installed
 * packages, and watches package installs, Bluetooth bond changes and the DNS filter VPN.
 * observePackageUpdates lists installed packages sorted by name. It then either fills an empty
 * table directly or hands the stored snapshot and the list to ScanTask, emitting (percent, package
 * name) pairs that also drive the foreground notification. The idle flag and the shared
 * updatesObservable make concurrent callers join one run. onCreate registers local receivers that
 * track vpnConnected, which onStartCommand reads after a synchronous ping to decide whether to
 * start DNSService.
 */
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.DBUtil;

import app.core.BaseApplication;
import app.enroll.PackageScanSubscriber;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageSnapshotLoader;
import app.receiver.BluetoothBondReceiver;
import app.receiver.PackageAddedReceiver;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.network.tasks.AppHelper;
import app.model.AndroidPackage;
import app.scan.ScanService;

import com.zenvodor.egambit.enterprise.R;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ForegroundService extends ScanService {
    /**
     * True when no update run is in progress. observePackageUpdates clears it when it builds a
     * pipeline, and the completion or error handlers set it back, so it decides whether a new
     * pipeline is built.
     */
    public final AtomicBoolean idle = new AtomicBoolean(true);
    public BroadcastReceiver bondStateReceiver;
    public BroadcastReceiver packageReceiver;
    public BroadcastReceiver vpnRevokedReceiver;
    public BroadcastReceiver vpnPongReceiver;
    /**
     * Set to the running service in onCreate and cleared in onDestroy, so it is null whenever the
     * service is not created.
     */
    public static ForegroundService instance;
    /**
     * The shared pipeline of the current or last run; volatile so a reader outside the
     * synchronized method sees the latest assignment.
     */
    public volatile Observable<Pair<Double, String>> updatesObservable;
    /**
     * Set true by a vpnservice_pong broadcast and false by vpnservice_revoked; it starts false, so
     * without a pong onStartCommand treats the VPN as down.
     */
    public boolean vpnConnected = false;

    /**
     * Starts the service only when ScanService.running is false; from Android O a start from the
     * background has to go through startForegroundService, after which the service must call
     * startForeground in time.
     */
    public static void launchService(Context context) {
        Intent starter = new Intent(context, ForegroundService.class);

        if (!ScanService.running) {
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
     * completion or error, and the next call then builds a fresh pipeline. notifyThreats is handed
     * to the snapshot sync (ScanTask): changed packages then also get a plan.
     */
    public synchronized Observable<Pair<Double, String>> observePackageUpdates(boolean notifyThreats) {
        if(idle.get()) {
            idle.set(false);

            ObservableOnSubscribe<Pair<Double, String>> updateSource = emitter -> {
                final List<PackageInfo> packages;

                packages = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

                // The installed list is sorted by package name, the same ascending order the
                // snapshot query uses, so both lists reach ScanTask ordered alike.
                Collections.sort(packages, new Comparator() {
                    public int compare(Object first, Object second) {
                        PackageInfo left = (PackageInfo) first;
                        PackageInfo right = (PackageInfo) second;
                        return left.packageName.compareTo(right.packageName);
                    }
                });

                PackageDao packageDao = (PackageDao) DeviceAgent.getDatabase().getPackageDao();

                // Count the packages already stored in the database
                PackageDao countDao = (PackageDao) DeviceAgent.getDatabase().getPackageDao();
                // The count decides the path: a zero count, or a cursor with no row, sends the run
                // down the full-insert branch.
                RoomSQLiteQuery countQuery = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM packages", 0);
                countDao.database.assertNotSuspendingTransaction();
                Cursor cursor = DBUtil.query(countDao.database, countQuery, false, null);
                int numPackageEntries;
                try {
                    numPackageEntries = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                    countQuery.release();
                }

                if (numPackageEntries == 0) {
                    // Empty database: insert every installed package and report the progress
                    Pair<Double, String> currPair;
                    final int numPackages = packages.size();
                    double percent;
                    currPair = new Pair<Double, String>(0d, "");
                    emitter.onNext(currPair);

                    for (int i = 0; i < numPackages; i++) {
                        // A NameNotFoundException skips only that package; its progress pair is
                        // still emitted.
                        try {
                            PackageDao currInsertPkgDao = (PackageDao) DeviceAgent.getDatabase().getPackageDao();
                            currInsertPkgDao.insert(buildPackageRecord(ForegroundService.this, packages.get(i)));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Progress is taken before the current item is counted. With 4 packages
                        // the pairs read 0 (the initial empty pair), then 0, 25, 50 and 75; 100 is
                        // never emitted, and completion resets the notification instead.
                        percent = i * 1.0 / numPackages * 100.0;

                        currPair = new Pair<Double, String>(percent, packages.get(i).packageName);
                        emitter.onNext(currPair);
                    }
                    emitter.onComplete();
                } else {
                    PackageDao snapshotDao = (PackageDao) DeviceAgent.getDatabase().getPackageDao();
                    RoomSQLiteQuery snapshotQuery = RoomSQLiteQuery.acquire("SELECT * FROM packages ORDER BY packages.name ASC", 0);
                    PackageSnapshotLoader packageSnapshotLoader = new PackageSnapshotLoader(snapshotDao, snapshotQuery);
                    // Loads the stored rows on the io scheduler, then ScanTask turns them into the
                    // merge Completable; this branch ends the outer emitter only when that
                    // Completable finishes.
                    RxRoom.createSingle(packageSnapshotLoader)
                            .subscribeOn(Schedulers.io())
                            .flatMapCompletable(new ScanTask(this, notifyThreats, emitter, packages, packageDao))
                            .subscribe(new CompletableObserver() {
                                @Override
                                public void onSubscribe(Disposable disposable) {
                                }

                                @Override
                                public void onComplete() {
                                    // idle is reset before the emitter is ended, so a caller
                                    // reacting to completion can start a new run.
                                    idle.set(true);
                                    emitter.onComplete();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    idle.set(true);
                                    emitter.onError(e);
                                }
                            });
                }
            };

            // Each pair also updates the foreground notification with its percent truncated to an
            // int out of 100; completion and error both reset idle and clear the progress to 0 of
            // 0.
            Observable<Pair<Double, String>> observable = Observable.create(updateSource).subscribeOn(Schedulers.io())
                    .doOnNext(event -> BaseApplication.notificationChannels.foregroundNotifier.update(getApplicationContext(), event.first.intValue(), 100))
                    .doOnComplete(new Action() {
                                @Override
                                public void run() {
                                    idle.set(true);
                                    BaseApplication.notificationChannels.foregroundNotifier.update(getApplicationContext(), 0, 0);
                                }
                            })
                    .doOnError(error -> {
                                Log.e("UpdatePackages", "doOnError: " + error.getMessage());
                                idle.set(true);

                                BaseApplication.notificationChannels.foregroundNotifier.update(getApplicationContext(), 0, 0);
                            });

            // Share one upstream subscription, connected on the first subscriber
            updatesObservable = observable.publish().autoConnect();
        }
        // While a run is active this is the same shared pipeline; a late subscriber receives only
        // the pairs emitted after it subscribes, not the earlier progress.
        return updatesObservable;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Receivers are created and registered on each start command; the package data scheme is
        // needed for ACTION_PACKAGE_ADDED broadcasts to match the filter.
        packageReceiver = new PackageAddedReceiver();
        IntentFilter pkgFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addDataScheme("package");
        registerReceiver(packageReceiver, pkgFilter);

        bondStateReceiver = new BluetoothBondReceiver();
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondStateReceiver, bluetoothFilter);

        // Query whether DNS filter VPN is connected
        LocalBroadcastManager lBM = LocalBroadcastManager.getInstance(this);
        Intent query = new Intent("vpnservice_ping");
        // Delivered at once, so a running DNSService has answered with vpnservice_pong (setting
        // vpnConnected) before the check below.
        lBM.sendBroadcastSync(query);

        // Make sure DNS filter is on, if enabled (the settings screen keeps the switch in the
        // default preferences).
        if (PolicySettings.PREFS.getBoolean(getString(R.string.settings_dns_firewall_enable_key), false) && !vpnConnected) {
            DNSService.start(this);
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LocalBroadcastManager lBM = LocalBroadcastManager.getInstance(this);

        // Listen for the VPN service being revoked
        lBM.registerReceiver(vpnRevokedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vpnConnected = false;

                SharedPreferences prefs = PolicySettings.PREFS;

                // Explicitly deactivate option in settings
                if (prefs.getBoolean(getString(R.string.settings_dns_firewall_enable_key), false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.settings_dns_firewall_enable_key), false);
                    editor.apply();
                }
            }
        }, new IntentFilter("vpnservice_revoked"));

        // Detect if VPNService is running
        lBM.registerReceiver(vpnPongReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                vpnConnected = true;
            }
        }, new IntentFilter("vpnservice_pong"));

        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An IllegalArgumentException from unregisterReceiver, thrown for a receiver not currently
        // registered, is ignored.
        try {
            unregisterReceiver(packageReceiver);
            unregisterReceiver(bondStateReceiver);
        } catch (IllegalArgumentException e) {
        }

        // The two local receivers registered in onCreate
        LocalBroadcastManager lBM = LocalBroadcastManager.getInstance(this);
        lBM.unregisterReceiver(vpnRevokedReceiver);
        lBM.unregisterReceiver(vpnPongReceiver);

        instance = null;
    }

    /**
     * Every branch passes the package's own ApplicationInfo, and only the source type differs. The
     * declared NameNotFoundException is what the full-insert loop catches in order to skip a
     * package.
     */
    public static AndroidPackage buildPackageRecord(ForegroundService service, PackageInfo packageInfo) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo;
        int sourceType;
        // Launchable packages installed under /data/app get type 0, all others type 1.
        if (packageInfo.applicationInfo.sourceDir.startsWith("/data/app")) {
            if (service.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) {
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

    /**
     * One snapshot sync: the flatMapCompletable step that turns the stored package list (sorted
     * by name) into the merge pass PackageScanSubscriber runs against the installed list.
     */
    public static class ScanTask implements Function<Object, CompletableSource> {
        public final ForegroundService service;
        /** Changed packages also get a plan (PlanRepository.insertPlan). */
        public final boolean notifyThreats;
        public final ObservableEmitter<Pair<Double, String>> emitter;
        /** Installed packages, sorted by package name. */
        public final List<PackageInfo> packages;
        /**
         * Size of the installed list, fixed when the task is constructed.
         */
        public final int packageCount;
        public final PackageDao packageDao;

        public ScanTask(ForegroundService service, boolean notifyThreats, ObservableEmitter<Pair<Double, String>> emitter, List<PackageInfo> packages, PackageDao packageDao) {
            this.service = service;
            this.notifyThreats = notifyThreats;
            this.emitter = emitter;
            this.packages = packages;
            this.packageCount = packages.size();
            this.packageDao = packageDao;
        }

        @Override
        public CompletableSource apply(Object storedPackages) {
            // Room's single delivers the stored rows as an Object, passed on as a raw List; this
            // task's fields give PackageScanSubscriber the emitter, installed list and DAO.
            return new PackageScanSubscriber(this, (List) storedPackages);
        }
    }
}
