package com.zenvodor.egambit.common.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.core.BaseApplication;
import app.worker.chain.UnmeteredInsertAction;
import app.dashboard2.AppComponents;
import app.model.AppDatabase2;
import app.model.BaseDao;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageJoinListQuery;

import b.b0.n;
import b.u.j;
import b.u.l;

import d.b.c0.e.a.e_2;
import d.b.s;

import java.util.ArrayList;
import java.util.List;

public class UnmeteredNetworkRequestWorker extends RxWorker {
    public Context context;

    public UnmeteredNetworkRequestWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @Override
    public s<ListenableWorker.a_2> g() {
        final AppDatabase2 database = AppComponents.getDatabase();
        final BaseDao requestDao = database.getRequestDao();

        // Loads status 6 requests, lowest priority first and higher endpoint first. This is the
        // opposite ordering from the scheduled worker.
        j query = j.c("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 6 ORDER BY requests_priority ASC, requests_endpoint DESC",
                0);

        l.b(new RequestPackageJoinListQuery((RequestDaoImpl) requestDao, query))
                .p(d.b.e0.a_2.a)
                .h(new d.b.b0.c_2() {
                    @Override
                    public Object a(Object o) {
                        List<RequestBundle> packages = (List<RequestBundle>) o;
                        List<NetworkRequest> sendRequests = new ArrayList<>();

                        for (RequestBundle entry : packages) {
                            NetworkRequest request = entry.request;
                            // This is the reverse of the scheduled mapping: endpoints 1 and 2
                            // become status 1, and 3 and 4 become status 4. Other endpoints keep
                            // status 6 and are still sent.
                            switch (request.endpoint) {
                                case 1:
                                case 2:
                                    request.status = 1;
                                    break;
                                case 3:
                                case 4:
                                    request.status = 4;
                                    break;
                            }
                            sendRequests.add(request);
                        }
                        // Status changes so far exist only on the loaded objects.
                        // UnmeteredInsertAction is what receives them for saving.
                        return new e_2(new UnmeteredInsertAction(this, sendRequests))
                                .l(d.b.e0.a_2.a);
                    }
                })
                .j();

        b.b0.x.l.e(context)
                .a(n.b(BaseApplication.preferences.getWorkerData()));
        // The result is always c_2. It is not taken from the request chain above.
        return new d.b.c0.e.f.k<>(new ListenableWorker.a_2.c_2());
    }
}
