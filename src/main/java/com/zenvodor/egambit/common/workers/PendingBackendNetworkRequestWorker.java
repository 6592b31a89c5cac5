package com.zenvodor.egambit.common.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.core.BaseApplication;
import app.worker.chain.BackendRequestMapper;
import app.worker.chain.NoOpAction;
import app.worker.chain.PendingRequestInsertAction;
import app.dashboard2.AppComponents;
import app.model.AndroidPackage;
import app.model.AppDatabase2;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;

import b.b0.n;
import b.b0.x.l;

import d.b.c0.e.e.e_2;
import d.b.s;
import d.b.t;
import d.b.v;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PendingBackendNetworkRequestWorker extends RxWorker {
    public Context context;

    public PendingBackendNetworkRequestWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @Override
    public s<ListenableWorker.a_2> g() {
        v pendingWork = new v<ListenableWorker.a_2>() {
            @Override
            public void a(t<ListenableWorker.a_2> e) {
                // components is the same object as BaseApplication.preferences, typed as
                // AppComponents.
                final AppComponents components = BaseApplication.preferences;
                final AppDatabase2 database =
                        AppComponents.getDatabase();

                // Status 3 requests are handled in this pass. Status 4 requests are loaded by the
                // second query below.
                s<List<RequestBundle>> pendingRequests = ((RequestDaoImpl) database.getRequestDao()).getPendingRequests(3);
                d.b.r scheduler = d.b.e0.a_2.a;
                pendingRequests
                            .p(scheduler)
                            .h(new d.b.b0.c_2() {
                                @Override
                                public Object a(Object o) {
                                    List<RequestBundle> requestBundles = (List<RequestBundle>) o;
                                    requestBundles.size();

                                    ArrayList<NetworkRequest> requests = new ArrayList<>();
                                    ArrayList<AndroidPackage> packages = new ArrayList<>();
                                    // requests and packages stay index-aligned: entry i of each
                                    // comes from the same bundle.
                                    for (RequestBundle requestBundle : requestBundles) {
                                        requests.add(requestBundle.request);
                                        packages.add(requestBundle.pkg);
                                    }

                                    d.b.b_2 updateCompletable;

                                    // With nothing pending, neither PendingRequestInsertAction nor
                                    // deletePackages is ever invoked.
                                    if (requests.size() == 0) {
                                        updateCompletable = d.b.c0.e.a.c_2.a;
                                    } else {
                                        // PendingRequestInsertAction receives every status 3
                                        // request; deletePackages receives their packages in the
                                        // same order.
                                        updateCompletable = new d.b.c0.e.a.e_2(new PendingRequestInsertAction(this, requests))
                                                .l(d.b.e0.a_2.c_4)
                                                .b(components.deletePackages(packages, new NoOpAction(this)))
                                                .l(d.b.e0.a_2.a);
                                    }

                                    return updateCompletable;
                                }
                            }).h().b(
                        ((RequestDaoImpl) database.getRequestDao()).getPendingRequests(4)
                                .p(scheduler)
                                .h(new d.b.b0.c_2() {
                                    @Override
                                    public Object a(Object o) {
                                        List<RequestBundle> requestBundles = (List<RequestBundle>) o;
                                        // A null list from the status 4 query fails here with the
                                        // message "source is null".
                                        Objects.requireNonNull(requestBundles, "source is null");
                                        d.b.c0.e.e.f_2 source = new d.b.c0.e.e.f_2<>(requestBundles);
                                        // Each status 4 bundle is passed on to
                                        // BackendRequestMapper.
                                        return new e_2(source, new BackendRequestMapper(this), false);
                                    }
                                })
                    ).h().j();

                e.a(new ListenableWorker.a_2.c_2());
            }
        };
        d.b.c0.e.f.a_2 work = new d.b.c0.e.f.a_2<>(pendingWork);
        d.b.b0.a_2 finishAction = new d.b.b0.a_2() {
            @Override
            public void run() {
                // getWorkerData() is read each time this action runs, so the newest preference
                // values are used.
                l.e(PendingBackendNetworkRequestWorker.this.context)
                        .a(n.b(BaseApplication.preferences.getWorkerData()));
            }
        };
        return new d.b.c0.e.f.c_2<>(work, finishAction);
    }
}
