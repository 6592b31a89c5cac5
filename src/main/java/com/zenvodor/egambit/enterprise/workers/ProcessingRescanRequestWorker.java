package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.core.BaseApplication;
import app.network.tasks.AppHelper;
import app.dashboard.PackageInspector;
import app.model.RequestBundle;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.RequestPackageListQuery;
import app.device.agent.DeviceAgent;
import app.analysis.EmptyRescanAction;
import app.analysis.RescanCompleteAction;
import app.analysis.RescanErrorPredicate;

import com.zenvodor.egambit.enterprise.data.AppDatabase;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Resends requests with status 2 and endpoint 2, highest priority first, once their interval has
 * passed. It then queues the background worker and reports success.
 */
public class ProcessingRescanRequestWorker extends RxWorker
{
    /**
     * 4 minutes, which is 240000 ms.
     */
    public static final long RESCAN_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(4);

    // Read by RescanCompleteAction.
    public final AppDatabase requestDaoSource = DeviceAgent.getDatabase();

    public ProcessingRescanRequestWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Single<ListenableWorker.Result> createWork()
    {
        return Single.create(new SingleOnSubscribe<Result>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Result> emitter) {
                AppDatabase appDatabase = DeviceAgent.getDatabase();
                RequestDaoImpl requestDao = (RequestDaoImpl) appDatabase.getRequestDao();
                // The request columns carry a requests_ prefix so they stay apart from the
                // unprefixed packages.* columns. The query has no bind arguments.
                RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT requests.requestId AS requests_requestId, requests.packageId AS requests_packageId, requests.endpoint AS requests_endpoint, requests.status AS requests_status, requests.timestamp AS requests_timestamp, requests.priority AS requests_priority, packages.* FROM requests LEFT JOIN packages ON requests.packageId = packages.packageId WHERE requests.status = 2 AND requests.endpoint = 2 ORDER BY requests_priority DESC",
                        0);
                RxRoom.createSingle(new RequestPackageListQuery(requestDao, query))
                        .subscribeOn(Schedulers.single())
                        .flatMapCompletable(new Function<List<RequestBundle>, CompletableSource>() {
                            @Override
                            public CompletableSource apply(List<RequestBundle> requests)
                            {
                                for (RequestBundle request : requests) {
                                    // A request stamped at 1000000 ms becomes due at 1240000 ms or
                                    // later. Requests not yet due are left for a later run.
                                    if (request.request.timestamp + RESCAN_INTERVAL_MILLIS <= System.currentTimeMillis()) {
                                        try {
                                            // Each resend is subscribed on its own and is not
                                            // awaited. The complete action and the error predicate
                                            // both receive the request they belong to.
                                            Completable rescan = BaseApplication.components
                                                    .dispatchByState(
                                                            AppHelper.createNetworkRequest(request.pkg.id, 1, 4, 2),
                                                            new PackageInspector(request.pkg));
                                            rescan.doOnComplete(new RescanCompleteAction(ProcessingRescanRequestWorker.this, request))
                                                    .onErrorComplete(new RescanErrorPredicate(ProcessingRescanRequestWorker.this, request))
                                                    .subscribe();
                                        } catch (PackageManager.NameNotFoundException e) {
                                            // Only this request is skipped; the loop goes on with
                                            // the rest.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Runs once after all requests have been looked at, including when
                                // the list is empty.
                                return Completable.fromAction(new EmptyRescanAction(ProcessingRescanRequestWorker.this)).subscribeOn(Schedulers.single());
                            }
                        })
                        .subscribe();
                // Queued right away, without waiting for the query or the resends subscribed
                // above.
                WorkManagerImpl.getInstance(BaseApplication.appContext)
                        .enqueueUniqueWork("background_wkr", ExistingWorkPolicy.KEEP,
                                new OneTimeWorkRequest.Builder(BackgroundWorker.class)
                                        .setConstraints(Constraints.NONE)
                                        .build());
                // The result is always success, whatever happens to the query or the resends.
                emitter.onSuccess(Result.success());

            }
        });
    }
}
