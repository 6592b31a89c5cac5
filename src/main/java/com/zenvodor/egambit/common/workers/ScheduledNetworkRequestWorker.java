package com.zenvodor.egambit.common.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import app.core.BaseApplication;
import app.worker.chain.ScheduledInsertAction;
import app.dashboard2.AppComponents;
import app.model.AppDatabase2;
import app.model.BaseDao;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;
import app.main.lib.packages.dao.RequestPackageScheduledQuery;

import b.b0.n;
import b.u.j;
import b.u.l;

import d.b.c0.e.f.k;
import d.b.s;

import java.util.ArrayList;
import java.util.List;

public class ScheduledNetworkRequestWorker extends RxWorker {
    public Context context;

    public ScheduledNetworkRequestWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @Override
    public s<ListenableWorker.a_2> g() {
        final AppDatabase2 database = AppComponents.getDatabase();
        final BaseDao requestDao = database.getRequestDao();
        long currentTimeMillis = System.currentTimeMillis();

        // Loads status 5 requests whose timestamp is strictly before now. With now = 1000, a
        // request at 999 is picked, one at 1000 is not.
        j query = j.c("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId  WHERE requests.status = 5 AND requests.timestamp < ? ORDER BY requests_priority DESC, requests_endpoint ASC",
                1);
        // SQLite bind indexes start at 1, matching the single ? above.
        query.d(1, currentTimeMillis);

        l.b(new RequestPackageScheduledQuery((RequestDaoImpl) requestDao, query))
                .p(d.b.e0.a_2.a)
                .h(new d.b.b0.c_2() {
                    @Override
                    public Object a(Object o) {
                        List<RequestBundle> packages = (List<RequestBundle>) o;
                        List<NetworkRequest> sendRequests = new ArrayList<>();

                        for (RequestBundle elem : packages) {
                            NetworkRequest request = elem.request;
                            // Endpoints 1 and 2 move to status 4, and 3 and 4 to status 1. Any
                            // other endpoint keeps status 5 but is still added to sendRequests.
                            switch (request.endpoint) {
                                case 1:
                                case 2:
                                    request.status = 4;
                                    String packageName = elem.pkg.name;
                                    break;
                                case 3:
                                case 4:
                                    request.status = 1;
                                    break;
                            }
                            sendRequests.add(request);
                        }
                        // Status changes so far exist only on the loaded objects.
                        // ScheduledInsertAction is what receives them for saving.
                        return new d.b.c0.e.a.e_2(new ScheduledInsertAction(this, sendRequests))
                                .l(d.b.e0.a_2.a);
                    }
                })
                .h().j();

        b.b0.x.l.e(context)
                .a(n.b(BaseApplication.preferences.getWorkerData()));
        // The result is always c_2. It is not taken from the request chain above.
        return new k<>(new ListenableWorker.a_2.c_2());
    }
}
