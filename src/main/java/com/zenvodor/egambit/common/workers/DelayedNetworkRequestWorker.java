package com.zenvodor.egambit.common.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.core.BaseApplication;
import app.dashboard2.AppComponents;
import app.model.AppDatabase2;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageSnapshotQuery;

import b.b0.n;
import b.u.j;
import b.u.l;

import d.b.s;

public class DelayedNetworkRequestWorker extends RxWorker {
    public Context context;

    public DelayedNetworkRequestWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @Override
    public s<ListenableWorker.a_2> g() {
        final AppComponents preferences = BaseApplication.preferences;

        final AppDatabase2 database = AppComponents.getDatabase();
        final RequestDaoImpl requestDao = (RequestDaoImpl) database.getRequestDao();

        // Loads requests with status 3 or 4, highest priority first. The LEFT JOIN keeps requests
        // whose package row is gone, leaving the package columns null.
        j query = j.c("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 3 OR requests.status = 4 ORDER BY requests_priority DESC",
                0);
        // RequestListMapper turns the loaded list into a single stream built by
        // DelayedRequestSource.
        s requests = l.b(new RequestPackageSnapshotQuery(requestDao, query))
                .g(new RequestListMapper(this, preferences));
        d.b.b0.a_2 finishAction = new d.b.b0.a_2() {
            @Override
            public void run() {
                // getWorkerData() is read each time this action runs, so the newest preference
                // values are used.
                b.b0.x.l.e(DelayedNetworkRequestWorker.this.context).a(n.b(BaseApplication.preferences.getWorkerData()));
            }
        };
        return new d.b.c0.e.f.c_2<>(requests, finishAction);
    }
}
