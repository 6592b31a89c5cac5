/*
 * Drains two batches of pending requests in turn. The batch from getPendingRequests(3) is recorded
 * through PendingRequestInsertAction and its packages are rescanned through
 * components.scanPackageList. The batch from getPendingRequests(4) is then sent bundle by bundle
 * through BackendRequestMapper. Each stage swallows its errors with onErrorComplete, so a failed
 * first stage still lets the second run. The chain is started but not awaited inside a Single that
 * emits Success at once, so the work result does not reflect how the requests fared, and the next
 * worker class is enqueued when that Single ends.
 */
package com.zenvodor.egambit.common.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.worker.chain.BackendRequestMapper;
import app.worker.chain.NoOpAction;
import app.worker.chain.PendingRequestInsertAction;
import app.dashboard2.AppComponents;
import app.model.AndroidPackage;
import app.model.DaoProvider;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PendingBackendNetworkRequestWorker extends RxWorker {
    public Context context;
    // Read by PendingRequestInsertAction.
    public final DaoProvider dao = AppComponents.getScanDatabase();

    public PendingBackendNetworkRequestWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        SingleOnSubscribe pendingWork = new SingleOnSubscribe<ListenableWorker.Result>() {
            @Override
            public void subscribe(SingleEmitter<ListenableWorker.Result> e) {
                // components is the same object as BaseApplication.components, typed as
                // AppComponents.
                final AppComponents components = BaseApplication.components;
                final DaoProvider database =
                        AppComponents.getScanDatabase();

                // Both queries subscribe on RxJava's shared single thread, obtained here as
                // scheduler and reused for the second stage.
                Single<List<RequestBundle>> pendingRequests = ((RequestDaoImpl) database.getRequestDao()).getPendingRequests(3);
                Scheduler scheduler = Schedulers.single();
                pendingRequests
                            .subscribeOn(scheduler)
                            .flatMapCompletable(new Function() {
                                @Override
                                public Object apply(Object o) {
                                    List<RequestBundle> requestBundles = (List<RequestBundle>) o;

                                    ArrayList<NetworkRequest> requests = new ArrayList<>();
                                    ArrayList<AndroidPackage> packages = new ArrayList<>();
                                    // Each bundle adds one request and one package, so the lists
                                    // stay index-aligned. With 3 bundles, both lists have size 3.
                                    for (RequestBundle requestBundle : requestBundles) {
                                        requests.add(requestBundle.request);
                                        packages.add(requestBundle.pkg);
                                    }

                                    Completable updateCompletable;

                                    // With nothing pending, neither PendingRequestInsertAction nor
                                    // scanPackageList is ever invoked.
                                    if (requests.size() == 0) {
                                        // An already-completed Completable lets the andThen stage
                                        // below start straight away.
                                        updateCompletable = Completable.complete();
                                    } else {
                                        // PendingRequestInsertAction receives every status 3
                                        // request; scanPackageList queries their packages again in
                                        // the same order.
                                        updateCompletable = Completable.fromAction(new PendingRequestInsertAction(PendingBackendNetworkRequestWorker.this, requests))
                                                .subscribeOn(Schedulers.io())
                                                .andThen(components.scanPackageList(packages, new NoOpAction(PendingBackendNetworkRequestWorker.this)))
                                                .subscribeOn(Schedulers.single());
                                    }

                                    return updateCompletable;
                                }
                            }).onErrorComplete().andThen(
                        ((RequestDaoImpl) database.getRequestDao()).getPendingRequests(4)
                                .subscribeOn(scheduler)
                                .flatMapCompletable(new Function() {
                                    @Override
                                    public Object apply(Object o) {
                                        List<RequestBundle> requestBundles = (List<RequestBundle>) o;
                                        // fromIterable over an empty list completes at once, so an
                                        // empty batch ends the chain without any uploads.
                                        Observable source = Observable.fromIterable(requestBundles);
                                        // Each status 4 bundle is passed on to
                                        // BackendRequestMapper. An error waits until every upload
                                        // of the batch has ended.
                                        return source.flatMapCompletable(new BackendRequestMapper(PendingBackendNetworkRequestWorker.this), true);
                                    }
                                })
                    ).onErrorComplete().subscribe();

                // subscribe() only starts the chain, whose first stage is shifted onto the single
                // scheduler. This Success is therefore emitted without waiting for either stage,
                // and the returned Disposable is dropped.
                e.onSuccess(new ListenableWorker.Result.Success());
            }
        };
        Single work = Single.create(pendingWork);
        Action finishAction = new Action() {
            @Override
            public void run() {
                // getWorkerClass() is read each time this action runs, so the newest value is
                // used.
                WorkManagerImpl.getInstance(PendingBackendNetworkRequestWorker.this.context)
                        .enqueue(OneTimeWorkRequest.from(BaseApplication.components.getWorkerClass()));
            }
        };
        // doFinally fires right after that Success, so the next worker is enqueued while the
        // request chain may still be running.
        return work.doFinally(finishAction);
    }
}
