/*
 * Takes every request with status 6, gives each a new status by endpoint, and writes the list
 * through UnmeteredInsertAction. The chain runs in the background without being awaited. The
 * worker then enqueues the class BaseApplication.components names and returns Success.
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
import app.worker.chain.UnmeteredInsertAction;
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

public class UnmeteredNetworkRequestWorker extends RxWorker {
    public Context context;
    // Read by UnmeteredInsertAction.
    public final DaoProvider dao = AppComponents.getScanDatabase();

    public UnmeteredNetworkRequestWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        final DaoProvider database = AppComponents.getScanDatabase();
        final BaseRequestDao requestDao = database.getRequestDao();

        // Rows are sorted lowest priority first, and among equal priorities the higher endpoint
        // comes first. This is the reverse of the order the scheduled worker uses.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 6 ORDER BY requests_priority ASC, requests_endpoint DESC",
                0);

        RxRoom.createSingle(new RequestPackageJoinListQuery((RequestDaoImpl) requestDao, query))
                .subscribeOn(Schedulers.single())
                .flatMapCompletable(new Function() {
                    @Override
                    public Object apply(Object o) {
                        List<RequestBundle> packages = (List<RequestBundle>) o;
                        List<NetworkRequest> sendRequests = new ArrayList<>();

                        for (RequestBundle entry : packages) {
                            NetworkRequest request = entry.request;
                            // This mirrors the scheduled worker's mapping. Endpoints 1 and 2 go to
                            // status 1 and endpoints 3 and 4 go to status 4. Any other endpoint
                            // keeps status 6 but is still written. Example: endpoint 2 at status 6
                            // becomes status 1.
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
                        // The whole list, changed or not, goes to one UnmeteredInsertAction run on
                        // the single scheduler.
                        return Completable.fromAction(new UnmeteredInsertAction(UnmeteredNetworkRequestWorker.this, sendRequests))
                                .subscribeOn(Schedulers.single());
                    }
                })
                .subscribe();

        // This runs right after subscribe() returns and does not wait for the insert, so the next
        // worker is queued whatever the chain's outcome.
        WorkManagerImpl.getInstance(context)
                .enqueue(OneTimeWorkRequest.from(BaseApplication.components.getWorkerClass()));
        // The result is always Success. It is not taken from the request chain above.
        return Single.just(new ListenableWorker.Result.Success());
    }
}
