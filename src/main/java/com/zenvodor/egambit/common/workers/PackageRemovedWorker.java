/*
 * Finds requests with status 11, keeps those whose package row has status 999, and asks
 * components.removePackages to delete those packages, with PackageDeleteObserver watching the
 * deletion. The load, filter and hand-off run inside a custom Single built by a SingleTransformer.
 * It turns a load failure into Retry and otherwise emits Success without waiting for the deletion.
 * PackageRemovedResultConsumer then sees each emitted result, and any error that still reaches the
 * end is mapped through SuccessOnErrorMapper.
 */
package com.zenvodor.egambit.common.workers;

import android.content.Context;

import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.core.BaseApplication;
import app.worker.chain.PackageDeleteObserver;
import app.worker.chain.PackageRemovedResultConsumer;
import app.worker.chain.SuccessOnErrorMapper;
import app.dashboard2.AppComponents;
import app.model.AndroidPackage;
import app.model.DaoProvider;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageBatchQuery;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class PackageRemovedWorker extends RxWorker {
    public Context context;

    public PackageRemovedWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        final DaoProvider database = AppComponents.getScanDatabase();

        final RequestDaoImpl requestDao = (RequestDaoImpl) database.getRequestDao();

        // The package columns come from a LEFT JOIN, so a status 11 request with no package row is
        // still returned.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 11 ORDER BY requests_priority DESC",
                0);

        // The order of the chain matters: the transformer converts load errors into Retry before
        // doOnSuccess, so PackageRemovedResultConsumer sees Retry results as well as Success.
        return RxRoom.createSingle(new RequestPackageBatchQuery(requestDao, query))
                .compose(new SingleTransformer<List<RequestBundle>, ListenableWorker.Result>() {
                    @Override
                    public SingleSource<ListenableWorker.Result> apply(Single<List<RequestBundle>> upstream) {
                        // A hand-written Single lets each upstream outcome be turned into a
                        // specific Result for the downstream observer.
                        return new Single<ListenableWorker.Result>() {
                            @Override
                            public void subscribeActual(SingleObserver<? super ListenableWorker.Result> observer) {
                                upstream.subscribe(new SingleObserver() {
                                    @Override
                                    public void onError(Throwable e) {
                                        // A failed load does not surface as an error. It becomes
                                        // Retry.
                                        observer.onSuccess(new ListenableWorker.Result.Retry());
                                    }

                                    @Override
                                    public void onSuccess(Object o) {
                                        // The raw SingleObserver receives Object. The cast depends
                                        // on RequestPackageBatchQuery emitting a List of
                                        // RequestBundle.
                                        List<RequestBundle> requestBundles = (List<RequestBundle>) o;
                                        ArrayList<NetworkRequest> requests = new ArrayList<>();
                                        ArrayList<AndroidPackage> packages = new ArrayList<>();
                                        // Example: bundles whose package statuses are 999, 0 and
                                        // 999 yield two requests and two packages, kept in list
                                        // order so that entry i of each list belongs to the same
                                        // bundle.
                                        for (RequestBundle requestBundle : requestBundles) {
                                            // 999 marks a package tagged for removal
                                            if (requestBundle.pkg.status == 999) {
                                                requests.add(requestBundle.request);
                                                packages.add(requestBundle.pkg);
                                            }
                                        }
                                        // Both lists grow together, so this size check also covers
                                        // packages. An empty batch skips removePackages entirely.
                                        if (requests.size() != 0) {
                                            // The deletion is subscribed but not awaited. Only
                                            // packages is passed on; the matching requests are
                                            // collected but not used here.
                                            BaseApplication.components.removePackages(packages, null)
                                                    .subscribe(new PackageDeleteObserver(PackageRemovedWorker.this, packages));
                                        }
                                        // Success is emitted whether or not anything was removed
                                        // and before the deletion completes.
                                        observer.onSuccess(new ListenableWorker.Result.Success());
                                    }

                                    @Override
                                    public void onSubscribe(Disposable d) {
                                    }
                                });
                            }
                        };
                    }
                })
                .doOnSuccess(new PackageRemovedResultConsumer(this))
                .onErrorReturn(SuccessOnErrorMapper.INSTANCE);
    }
}
