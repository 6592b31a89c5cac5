package com.zenvodor.egambit.common.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.core.BaseApplication;
import app.worker.chain.PackageDeleteObserver;
import app.worker.chain.PackageRemovedResultConsumer;
import app.worker.chain.SuccessOnErrorMapper;
import app.dashboard2.AppComponents;
import app.model.AndroidPackage;
import app.model.AppDatabase2;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageBatchQuery;

import b.u.j;
import b.u.l;

import d.b.s;
import d.b.u;
import d.b.w;
import d.b.x;

import java.util.ArrayList;
import java.util.List;

public class PackageRemovedWorker extends RxWorker {
    public Context context;

    public PackageRemovedWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public s<ListenableWorker.a_2> g() {
        final AppDatabase2 database = AppComponents.getDatabase();

        final RequestDaoImpl requestDao = (RequestDaoImpl) database.getRequestDao();

        // Only requests with status 11 are loaded, highest priority first.
        j query = j.c("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 11 ORDER BY requests_priority DESC",
                0);

        return l.b(new RequestPackageBatchQuery(requestDao, query))
                .c(new x<List<RequestBundle>, ListenableWorker.a_2>() {
                    @Override
                    public w<ListenableWorker.a_2> a(s<List<RequestBundle>> upstream) {
                        return new s<ListenableWorker.a_2>() {
                            @Override
                            public void o(u<? super ListenableWorker.a_2> observer) {
                                upstream.a(new u() {
                                    @Override
                                    public void b(Throwable e) {
                                        // A failed load does not surface as an error. It becomes
                                        // result b_2.
                                        observer.e(new ListenableWorker.a_2.b_2());
                                    }

                                    @Override
                                    public void e(Object o) {
                                        List<RequestBundle> requestBundles = (List<RequestBundle>) o;
                                        ArrayList<NetworkRequest> requests = new ArrayList<>();
                                        ArrayList<AndroidPackage> packages = new ArrayList<>();
                                        for (RequestBundle requestBundle : requestBundles) {
                                            // 999 marks a package tagged for removal
                                            if (requestBundle.pkg.state == 999) {
                                                // requests and packages stay index-aligned: entry i
                                                // of each comes from the same bundle.
                                                requests.add(requestBundle.request);
                                                packages.add(requestBundle.pkg);
                                                continue;
                                            }
                                            new StringBuilder("apply: ").append(requestBundle.pkg)
                                                    .append(" was tagged as to be removed but is not anymore").toString();
                                        }
                                        requestBundles.size();
                                        // Removal starts only when at least one package still
                                        // qualifies. An empty or fully skipped list makes no
                                        // removal call.
                                        if (requests.size() != 0) {
                                            BaseApplication.preferences.removePackages(packages, null)
                                                    .a(new PackageDeleteObserver(this, packages));
                                        }
                                        // This result does not depend on what
                                        // PackageDeleteObserver receives from removePackages.
                                        observer.e(new ListenableWorker.a_2.c_2());
                                    }

                                    @Override
                                    public void c(d.b.z.c_2 d) {
                                    }
                                });
                            }
                        };
                    }
                })
                .e(new PackageRemovedResultConsumer(this))
                .l(SuccessOnErrorMapper.INSTANCE);
    }
}
