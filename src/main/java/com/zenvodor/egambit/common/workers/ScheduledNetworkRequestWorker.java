/*
 * Picks up requests with status 5 whose timestamp lies before now, assigns each a new status by
 * endpoint, and writes the whole batch through ScheduledInsertAction. The database chain is
 * started and left running, and onErrorComplete swallows its errors. The worker then enqueues the
 * worker class BaseApplication.components names and returns Success without waiting for the chain.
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
import app.worker.chain.ScheduledInsertAction;
import app.dashboard2.AppComponents;
import app.model.DaoProvider;
import app.model.BaseRequestDao;
import app.model.NetworkRequest;
import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageJoinListQuery;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ScheduledNetworkRequestWorker extends RxWorker {
    public Context context;
    // Read by ScheduledInsertAction.
    public final DaoProvider dao = AppComponents.getScanDatabase();

    public ScheduledNetworkRequestWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        final DaoProvider database = AppComponents.getScanDatabase();
        final BaseRequestDao requestDao = database.getRequestDao();
        // Captured once before the query runs. Because the comparison is a strict <, a request due
        // exactly at this millisecond is left for a later run.
        long currentTimeMillis = System.currentTimeMillis();

        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId  WHERE requests.status = 5 AND requests.timestamp < ? ORDER BY requests_priority DESC, requests_endpoint ASC",
                1);
        // Index 1 binds the only ? placeholder, matching the argument count of 1 given to acquire.
        query.bindLong(1, currentTimeMillis);

        RxRoom.createSingle(new RequestPackageJoinListQuery((RequestDaoImpl) requestDao, query))
                .subscribeOn(Schedulers.single())
                .flatMapCompletable(new Function() {
                    @Override
                    public Object apply(Object o) {
                        List<RequestBundle> packages = (List<RequestBundle>) o;
                        List<NetworkRequest> sendRequests = new ArrayList<>();

                        for (RequestBundle elem : packages) {
                            NetworkRequest request = elem.request;
                            // Endpoints 1 and 2 move to status 4 and endpoints 3 and 4 move to
                            // status 1. Any other endpoint keeps status 5 but is still added to
                            // the batch. Example: a status 5 request with endpoint 3 leaves this
                            // loop with status 1.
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
                        // A single action writes the whole list, including unchanged rows. An
                        // empty query result still yields an action with an empty list.
                        return Completable.fromAction(new ScheduledInsertAction(ScheduledNetworkRequestWorker.this, sendRequests))
                                .subscribeOn(Schedulers.single());
                    }
                })
                .onErrorComplete().subscribe();

        // This runs synchronously after subscribe(), so the next worker is queued even if the
        // query chain has not finished or later fails.
        WorkManagerImpl.getInstance(context)
                .enqueue(OneTimeWorkRequest.from(BaseApplication.components.getWorkerClass()));
        // The result is always Success. It is not taken from the request chain above.
        return Single.just(new ListenableWorker.Result.Success());
    }
}
