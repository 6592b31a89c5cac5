/*
 * Reads how many rows of the requests table fall under each status and, for every status with a
 * nonzero count, schedules the follow-up worker that handles it. createWork runs a grouped COUNT
 * query through Room as a Single. In flatMapCompletable it builds one OneTimeWorkRequest per
 * handled status into a map keyed by a unique work name, then enqueues each entry with
 * WorkManager. The result is success once enqueueing completes, and any error along the chain,
 * including a failing query, becomes Result.failure instead of an error signal.
 */
package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.util.Log;

import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.RxWorker;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import app.model.IntPair;
import app.packages.dao.RequestDao;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.StatusCountQuery;
import app.device.agent.DeviceAgent;
import app.analysis.DelayedWorkTask;

import com.zenvodor.egambit.common.workers.DelayedNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.PackageRemovedWorker;
import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.ScheduledNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.UnmeteredNetworkRequestWorker;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class BackgroundWorker extends RxWorker {

    /**
     * Set by the constructor and used only to look up the WorkManager instance once the query
     * result has been turned into requests.
     */
    public Context context;

    @Override
    public Single<Result> createWork() {

        final RequestDao requestDao = DeviceAgent.getDatabase().getRequestDao();

        // The SQL has no placeholders, hence zero bind arguments. The loop below reads each row's
        // first as the count and second as the status, and ORDER BY status makes the statuses
        // arrive in ascending order.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire( "SELECT COUNT(requestId) AS count,status FROM requests GROUP BY status ORDER BY status ASC", 0 );

        // flatMapCompletable does all scheduling synchronously inside apply and returns an already
        // completed Completable, so the chain ends as soon as the requests are handed to
        // WorkManager.
        Completable enqueueing = RxRoom.createSingle( new StatusCountQuery( (RequestDaoImpl) requestDao, query ) ).flatMapCompletable( new Function() {
            @Override
            public Object apply(Object result) {
                List<IntPair> statusCounts = (List<IntPair>) result;
                NetworkType networkType = NetworkType.CONNECTED;
                // Keyed by unique work name; the same map is also handed to DelayedWorkTask for
                // statuses 3 and 4.
                HashMap<String,WorkRequest> tasksMap = new HashMap<>();
                for( IntPair entry : statusCounts ) {
                    // COUNT(requestId) skips null ids, so a group can report zero; such groups
                    // schedule nothing.
                    if( entry.first > 0 ) {
                        switch( entry.second ) {

                            case 1: {
                                OneTimeWorkRequest.Builder pendingBuilder = new OneTimeWorkRequest.Builder( PendingBackendNetworkRequestWorker.class );
                                Constraints.Builder pendingConstraints = new Constraints.Builder();
                                pendingConstraints.setRequiredNetworkType( networkType );
                                pendingBuilder.setConstraints( pendingConstraints.build() );
                                // Five seconds converted to milliseconds: 5 s becomes 5000 ms
                                // before the request may start.
                                WorkRequest pendingWorker = pendingBuilder
                                        .setInitialDelay( TimeUnit.SECONDS.toMillis( 5 ), TimeUnit.MILLISECONDS )
                                        .build();

                                // This name is also the unique work name used when enqueueing, so
                                // runs of this worker share one queue per status.
                                tasksMap.put( "pending_net_req_wkr", pendingWorker );
                                break;
                            }

                            case 2: {
                                // Requests still processing once their rescan interval has passed
                                // are re-sent by ProcessingRescanRequestWorker.
                                tasksMap.put( "proc_rescan_request_wkr", new OneTimeWorkRequest.Builder( ProcessingRescanRequestWorker.class )
                                        .setConstraints( new Constraints.Builder().setRequiredNetworkType( networkType ).build() )
                                        .setInitialDelay( ProcessingRescanRequestWorker.RESCAN_INTERVAL_MILLIS, TimeUnit.MILLISECONDS ).build() );
                                break;
                            }

                            // No worker is needed for these statuses
                            case 7:
                            case 8:
                            case 9:
                                break;

                            case 3:
                            case 4: {
                                // The delayed worker is enqueued by a separate task
                                OneTimeWorkRequest.Builder delayedBuilder = new OneTimeWorkRequest.Builder( DelayedNetworkRequestWorker.class );
                                Constraints.Builder delayedConstraints = new Constraints.Builder();
                                delayedConstraints.setRequiredNetworkType( networkType );
                                delayedBuilder.setConstraints( delayedConstraints.build() );

                                // Statuses 3 and 4 share this branch, so when both have rows the
                                // task is started twice, each time with a new builder and the same
                                // map.
                                DeviceAgent.getInstance().getDelayScheduler()
                                        .execute( new DelayedWorkTask( BackgroundWorker.this, tasksMap, delayedBuilder ) );

                                break;
                            }

                            case 5: {
                                OneTimeWorkRequest.Builder scheduledBuilder = new OneTimeWorkRequest.Builder( ScheduledNetworkRequestWorker.class );
                                Constraints.Builder scheduledConstraints = new Constraints.Builder();
                                scheduledConstraints.setRequiredNetworkType( networkType );
                                scheduledBuilder.setConstraints( scheduledConstraints.build() );
                                // One minute converted to milliseconds: 60000 ms initial delay.
                                WorkRequest scheduledWorker = scheduledBuilder
                                        .setInitialDelay( TimeUnit.MINUTES.toMillis( 1 ), TimeUnit.MILLISECONDS )
                                        .build();

                                tasksMap.put( "scheduled_net_req_wkr", scheduledWorker );
                                break;
                            }

                            case 6: {
                                OneTimeWorkRequest.Builder unmeteredBuilder = new OneTimeWorkRequest.Builder( UnmeteredNetworkRequestWorker.class );
                                Constraints.Builder unmeteredConstraints = new Constraints.Builder();
                                // Unlike the other cases, this request waits for an unmetered
                                // network rather than any connection, and it has no initial delay.
                                unmeteredConstraints.setRequiredNetworkType( NetworkType.UNMETERED );
                                unmeteredBuilder.setConstraints( unmeteredConstraints.build() );
                                WorkRequest unmeteredWorker = unmeteredBuilder
                                        .setInitialDelay( 0, TimeUnit.MILLISECONDS )
                                        .build();

                                tasksMap.put( "unmetered_net_req_wkr", unmeteredWorker );
                                break;
                            }

                            case 11: {
                                OneTimeWorkRequest.Builder deleteBuilder = new OneTimeWorkRequest.Builder( PackageRemovedWorker.class );
                                Constraints.Builder deleteConstraints = new Constraints.Builder();
                                deleteConstraints.setRequiredNetworkType( networkType );
                                deleteBuilder.setConstraints( deleteConstraints.build() );
                                WorkRequest deleteWorker = deleteBuilder
                                        .setInitialDelay( 0, TimeUnit.MILLISECONDS )
                                        .build();

                                tasksMap.put( "package_removed_wkr", deleteWorker );
                                break;
                            }

                            default:
                                // Any status not listed, such as 10 or 12, is only logged; it
                                // schedules nothing and does not fail the worker.
                                Log.e( "background_wkr", "onSuccess: UNMATCHED status "+ entry.second+ "!" );
                        }
                    }
                }

                // Enqueueing starts only after the whole loop, so all requests built in one run
                // are submitted together.
                WorkManager workManager = WorkManagerImpl.getInstance( BackgroundWorker.this.context );

                for( Map.Entry<String, WorkRequest> task : tasksMap.entrySet() ) {
                    // APPEND chains the new request after any unfinished work under the same name,
                    // so repeated runs line up instead of cancelling each other. The cast holds
                    // for every entry put in the switch above, since each is built with
                    // OneTimeWorkRequest.Builder.
                    workManager.enqueueUniqueWork( task.getKey(), ExistingWorkPolicy.APPEND, (OneTimeWorkRequest) task.getValue() );
                }

                return Completable.complete();
            }
        });

        Callable<Result> successResult = new Callable<Result>() {
            @Override
            public Result call() {
                return Result.success();
            }
        };

        // toSingle emits the Callable's Result.success() once the enqueueing Completable
        // completes.
        Single resultSingle = enqueueing.toSingle( successResult );

        Single<Result> failureResult = new Single<Result>() {
            @Override
            public void subscribeActual(SingleObserver<? super Result> observer) {
                observer.onSuccess( Result.failure() );
            }
        };

        // Any upstream error, such as a failed query or an exception thrown in apply, is replaced
        // by a Single that emits Result.failure(), so WorkManager receives a failure result rather
        // than an error.
        return resultSingle.onErrorResumeNext( failureResult );
    }

    /**
     * Keeps the context so createWork can reach WorkManager.
     */
    public BackgroundWorker(Context context, WorkerParameters params) {super( context, params ); this.context = context; }
}
