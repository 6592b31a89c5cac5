/*
 * Loads every request whose status is 3 or 4, joined with its package row and ordered by
 * descending priority, and hands that list to RequestListMapper, whose Single becomes the work
 * result. When that Single ends, the worker enqueues a one-time run of whatever worker class
 * BaseApplication.components names at that moment.
 */
package com.zenvodor.egambit.common.workers;

import android.content.Context;

import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.dashboard2.AppComponents;
import app.model.DaoProvider;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageSnapshotQuery;

import io.reactivex.Single;
import io.reactivex.functions.Action;

public class DelayedNetworkRequestWorker extends RxWorker {
    public Context context;

    public DelayedNetworkRequestWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        final AppComponents components = BaseApplication.components;

        final DaoProvider database = AppComponents.getScanDatabase();
        final RequestDaoImpl requestDao = (RequestDaoImpl) database.getRequestDao();

        // The LEFT JOIN keeps requests that have no matching package row. The argument count 0
        // matches the query having no ? placeholders.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 3 OR requests.status = 4 ORDER BY requests_priority DESC",
                0);
        // flatMap replaces the loaded list with the Single that RequestListMapper builds, so the
        // result comes from DelayedRequestSource rather than from the query.
        Single requests = RxRoom.createSingle(new RequestPackageSnapshotQuery(requestDao, query))
                .flatMap(new RequestListMapper(this, components));
        Action finishAction = new Action() {
            @Override
            public void run() {
                // getWorkerClass() is read each time this action runs, so the newest value is
                // used.
                WorkManagerImpl.getInstance(DelayedNetworkRequestWorker.this.context).enqueue(OneTimeWorkRequest.from(BaseApplication.components.getWorkerClass()));
            }
        };
        // doFinally runs after success, after error and on disposal, so the follow-up worker is
        // enqueued in each case.
        return requests.doFinally(finishAction);
    }
}
