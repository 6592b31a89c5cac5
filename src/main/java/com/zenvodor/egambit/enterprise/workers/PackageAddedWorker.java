package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.dashboard.PackageInspector;
import app.model.AndroidPackage;
import app.packages.dao.PackageDao;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.analysis.EmptyOnErrorMapper;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Set;

/**
 * Handles one newly added package, named by the "packagename" input. It compares the package with
 * any stored row of the same name, stores it, applies the whitelist, scans it and then queues the
 * background worker.
 */
public class PackageAddedWorker extends RxWorker
{

    public PackageAddedWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Single<ListenableWorker.Result> createWork()
    {
        return Single.create(new SingleOnSubscribe<Result>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Result> emitter) {
                final String pkgName;
                PackageInspector pkgInfo;

                Data inputData = getInputData();
                pkgName = inputData.getString("packagename");
                // An empty name ends with failure rather than retry, so WorkManager does not run
                // this request again.
                if (pkgName.equals("")) {
                    Log.e("package_added_wkr", "onRunJob: missing package name extra");
                    emitter.onSuccess(Result.failure());
                    return;
                }

                try {
                    pkgInfo = new PackageInspector(pkgName);
                    final PackageDao packageDao = (PackageDao) DeviceAgent.getDatabase().getPackageDao();
                    final AndroidPackage finalPkg = pkgInfo.loadPackageInfo();
                    // A stored row with a different hash is submitted for scanning as the stored
                    // package, before the fresh package is inserted below.
                    packageDao.findByName(finalPkg.name)
                            .subscribeOn(Schedulers.single())
                            .flatMapCompletable(new Function<AndroidPackage, CompletableSource>() {
                                @Override
                                public CompletableSource apply(AndroidPackage storedPackage) throws Exception
                                {
                                    if (!storedPackage.hash.equals(finalPkg.hash)) {
                                        AppHelper.submitAppForScan(storedPackage);
                                    }
                                    return Completable.complete();
                                }
                            })
                            .subscribeOn(Schedulers.single())
                            .onErrorResumeNext(EmptyOnErrorMapper.INSTANCE)
                            .andThen(new Completable() {
                                @Override
                                public void subscribeActual(CompletableObserver observer) {
                                    // Runs only after the lookup above has completed.
                                    AndroidPackage scannedPkg;

                                    // The row id from the insert is copied onto the inspector's
                                    // package, when it has one, before the package is loaded again
                                    // for the whitelist check.
                                    long id = packageDao.insert(finalPkg);
                                    if (pkgInfo.packageInfo != null)
                                        pkgInfo.packageInfo.id = id;

                                    scannedPkg = pkgInfo.loadPackageInfo();
                                    // If the whitelist changes the status, the row is deleted, no
                                    // scan runs and the work still completes successfully.
                                    final boolean statusChanged = updateWhitelistStatus(scannedPkg, AppHelper.getWhitelist());
                                    if (statusChanged) {
                                        packageDao.delete(scannedPkg);
                                        observer.onComplete();
                                        return;
                                    }
                                    ArrayList<AndroidPackage> packages = new ArrayList<>();
                                    packages.add(finalPkg);
                                    // Whether this scan notifies depends on the "notify_install"
                                    // preference, which defaults to false.
                                    boolean notifyScan = PolicySettings.PREFS.getBoolean("notify_install", false);
                                    ForegroundService.instance.scanPackages(packages, notifyScan)
                                            .subscribe(new CompletableObserver() {
                                                @Override
                                                public void onComplete() {
                                                    // KEEP leaves an already pending "background_wkr" in
                                                    // place and drops this request.
                                                    WorkManagerImpl.getInstance(BaseApplication.appContext)
                                                            .enqueueUniqueWork("background_wkr", ExistingWorkPolicy.KEEP,
                                                                    new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                                                                            .setConstraints(Constraints.NONE)
                                                                            .build());
                                                    observer.onComplete();
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    observer.onError(e);
                                                }

                                                @Override
                                                public void onSubscribe(Disposable d) {
                                                }
                                            });
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .subscribe(new CompletableObserver() {
                                @Override
                                public void onComplete() {
                                    emitter.onSuccess(Result.success());
                                }


                        @Override
                        public void onError(Throwable e) {
                            Log.e("package_added_wkr", e.toString());
                            // Any error in the chain ends with retry. Only an unresolvable package
                            // name, handled below, ends with failure.
                            emitter.onSuccess(Result.retry());
                        }

                            @Override
                            public void onSubscribe(Disposable d) {

                            }
                        });

                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                    emitter.onSuccess(Result.failure());
                }
            }
        });
    }

    // Updates the whitelist status of the package and returns whether it was changed.
    private boolean updateWhitelistStatus(AndroidPackage pkg, Set<String> whitelist) {
        final int status = pkg.status;

        for (String whitelistedPkg : whitelist) {
            // A ".*" entry matches by case-sensitive prefix. Every ".*" becomes ".", so
            // "com.acme.*" matches "com.acme" and the names under it, not "com.acmetools".
            if (whitelistedPkg.endsWith(".*")) {
                final String tmpName = whitelistedPkg.replace(".*", ".");
                if ((pkg.name + ".").startsWith(tmpName)) {
                    if (status == 0) {
                        pkg.status = 2;
                        return true;
                    }
                    else if (status == 1) {
                        pkg.status = 3;
                        return true;
                    }
                    // The first matching entry decides the result; later entries in the set are
                    // not looked at.
                    return false;
                }
            }
            else if (pkg.name.equalsIgnoreCase(whitelistedPkg)) {
                if (status == 0) {
                    pkg.status = 2;
                    return true;
                }
                else if (status == 1) {
                    pkg.status = 3;
                    return true;
                }
                return false;
            }
        }

        // Reached only when no entry matched, so a package left off the whitelist loses its
        // whitelisted status.
        if (status == 2) {
            pkg.status = 0;
            return true;
        }
        else if (status == 3) {
            pkg.status = 1;
            return true;
        }
        return false;
    }
}
