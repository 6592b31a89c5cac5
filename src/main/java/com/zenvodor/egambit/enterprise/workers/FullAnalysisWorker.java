/*
 * Runs a full analysis of stored packages as WorkManager work, tying together a policy fetch, a
 * started foreground service, a polling loop and a service binding. createWork first builds the
 * ServiceConnection and stores it in the connection field, then fetches the policy. Only after
 * that succeeds does it start the service and poll once a second, with ForegroundCheckPredicate
 * and ForegroundServiceObserver sharing one AtomicBoolean. When the binding connects, the
 * connection waits for the service's package updates to complete, loads package rows from Room and
 * analyses them through PackageListMapper. The emitter is completed from the policy error path or
 * from the analysis observer.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.enroll.PackageListMapper;
import app.packages.dao.PackageDao;
import app.packages.dao.PackageRowsLoader;
import app.device.agent.DeviceAgent;
import app.device.agent.PolicySettings;
import app.analysis.ForegroundCheckPredicate;
import app.analysis.ForegroundServiceObserver;
import app.scan.ScanService;
import app.network.tasks.AppHelper;

import com.zenvodor.egambit.enterprise.services.ForegroundService;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * After the policy fetch succeeds, starts ForegroundService. Once the scan service connects, it
 * analyses the stored packages, unbinds, and ends the work with Success, or with Retry if the
 * policy fetch or the analysis fails.
 */
public class FullAnalysisWorker extends RxWorker {

    /**
     * Kept to start, bind and unbind the scan service from callbacks that run after createWork
     * returns.
     */
    public final Context context;
    // The connection that runs the analysis; ForegroundServiceObserver binds it.
    public ServiceConnection connection;

    public FullAnalysisWorker(
        @NonNull Context context,
        @NonNull WorkerParameters workerParams
    ) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Requires a connected network before the work may run.
     */
    public static Constraints buildConnectedConstraints() {
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        return constraintsBuilder.build();
    }

    @NonNull
    @Override
    public Single<ListenableWorker.Result> createWork() {
        return Single.create(new SingleOnSubscribe<ListenableWorker.Result>() {
            @Override
            public void subscribe(
                final SingleEmitter<ListenableWorker.Result> emitter
            ) {
                // The connection is created before the policy fetch, so it is already in place
                // when polling finishes.
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(
                        final ComponentName componentName,
                        final IBinder iBinder
                    ) {
                        // The cast assumes the binder is a ScanService.LocalBinder whose service
                        // is a ForegroundService; otherwise a ClassCastException is thrown inside
                        // this callback.
                        final ForegroundService scanService = (ForegroundService) ((ScanService.LocalBinder) iBinder).getService();

                        final Completable runCompletableFullBackgroundAnalysis;

                        // The chain is built while holding the service's monitor, so code
                        // synchronizing on the same instance cannot interleave with setting up the
                        // update stream.
                        synchronized (scanService) {
                            final Observable<Pair<Double, String>> packageUpdates = scanService.observePackageUpdates(false);
                            final Scheduler computationScheduler = Schedulers.computation();
                            final Observable observedUpdates = packageUpdates.subscribeOn(computationScheduler);
                            // Completable.fromObservable discards the progress pairs and completes
                            // only when the update stream completes, so rows load after the
                            // updates finish. An error there skips the load and reaches onError.
                            final Completable updatesCompletable = Completable.fromObservable(observedUpdates).subscribeOn(computationScheduler);
                            // This flag becomes the query's upper limit on status: with system-app
                            // analysis on, rows with status up to 1 are read, and with it off only
                            // rows with status up to 0.
                            final int analyseSystemApps = AppHelper.shouldAnalyseSystemApps() ? 1 : 0;
                            final PackageDao packageDao = (PackageDao) DeviceAgent.getDatabase().getPackageDao();
                            // acquire is told the query has one argument, which is the ? bound
                            // just below at index 1.
                            final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT packages.* FROM packages WHERE packages.status <= ?", 1);
                            query.bindLong(1, analyseSystemApps);
                            // andThen subscribes to the Room query only after the updates
                            // completable finishes. The loaded rows are then turned into analysis
                            // work by PackageListMapper, whose completion ends the whole chain.
                            runCompletableFullBackgroundAnalysis = updatesCompletable.andThen(
                                                                                  RxRoom.createSingle(new PackageRowsLoader(packageDao, query)).subscribeOn(Schedulers.io())
                                                                              )
                                                                              .flatMapCompletable(new PackageListMapper(scanService));
                        }
                        // Captures this connection so that both outcomes unbind the very instance
                        // that was bound.
                        final ServiceConnection connection = this;
                        runCompletableFullBackgroundAnalysis.subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(
                                final Disposable d
                            ) {
                            }

                            @Override
                            public void onError(
                                final Throwable e
                            ) {
                                Log.e("full_analysis_wkr", "runCompletableFullBackgroundAnalysis onError: " + e.getMessage());

                                // unbindService throws IllegalArgumentException when the
                                // connection is not bound; catching and logging it lets the work
                                // still end with a result.
                                try {
                                    FullAnalysisWorker.this.context.unbindService(connection);
                                } catch (final IllegalArgumentException ex) {
                                    Log.e("full_analysis_wkr", "onError: Service not bounded. Probably internet issue;" + ex);
                                }

                                // A failed analysis is retried by WorkManager with a fresh run of
                                // this whole chain.
                                emitter.onSuccess(new ListenableWorker.Result.Retry());
                            }

                            @Override
                            public void onComplete() {
                                try {
                                    FullAnalysisWorker.this.context.unbindService(connection);
                                } catch (final IllegalArgumentException ex) {
                                    Log.e("full_analysis_wkr", "onError: Service not bounded. Probably internet issue;" + ex);
                                }

                                // Success follows the completion of the Completable returned by
                                // PackageListMapper.
                                emitter.onSuccess(new ListenableWorker.Result.Success());
                            }
                        });
                    }

                    // Nothing is done on disconnect, because the result comes only from the
                    // analysis observer.
                    @Override
                    public void onServiceDisconnected(
                        final ComponentName componentName
                    ) {
                    }
                };
                // The fetched policy value is not used here, but a failed fetch stops the work
                // before any service is started.
                PolicySettings.fetchPolicy().subscribe(new SingleObserver<PolicySettings>() {
                    @Override
                    public void onSubscribe(
                        Disposable d
                    ) {

                    }

                    @Override
                    public void onSuccess(
                        PolicySettings policySettings
                    ) {
                        // On Android 8.0 and later a background app must use
                        // startForegroundService, and the service then has to call startForeground
                        // soon after.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            FullAnalysisWorker.this.context.startForegroundService(new Intent(FullAnalysisWorker.this.context, ForegroundService.class));
                        } else {
                            FullAnalysisWorker.this.context.startService(new Intent(FullAnalysisWorker.this.context, ForegroundService.class));
                        }
                        // The predicate that stops polling and the observer that binds share this
                        // flag, so both see the same scan state.
                        final AtomicBoolean scanned = new AtomicBoolean(false);
                        final ForegroundCheckPredicate checkPredicate = new ForegroundCheckPredicate(FullAnalysisWorker.this, scanned);
                        final ForegroundServiceObserver serviceObserver = new ForegroundServiceObserver(FullAnalysisWorker.this, scanned);
                        // Polls every second on the computation scheduler until the service runs;
                        // the completion then binds the connection. The worker result is not
                        // emitted in this method.
                        Observable.interval(1, TimeUnit.SECONDS).takeUntil(checkPredicate).subscribe(serviceObserver);
                    }

                    @Override
                    public void onError(
                        Throwable e
                    ) {
                        Log.e("full_analysis_wkr", "onError: Cannot get parameters from server: " + e.getMessage());
                        // No service has been started on this path, so there is nothing to unbind
                        // before retrying.
                        emitter.onSuccess(new ListenableWorker.Result.Retry());
                    }
                });
            }
        });
    }
}
