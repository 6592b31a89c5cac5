package com.zenvodor.egambit.enterprise.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import b.b0.g_2;
import b.b0.m;
import b.b0.n;
import b.b0.o;
import b.b0.t;
import b.b0.u;
import b.b0.x.l;
import b.u.j;

import shared.agent.core.common.model.StatusCount;
import app.packages.dao.RequestDao;
import shared.agent.core.main.db.StatusCountCallable;
import shared.agent.core.main.manager.AgentManager;
import shared.agent.core.main.task.DelayedWorkTask;

import com.zenvodor.egambit.common.workers.DelayedNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.PackageRemovedWorker;
import com.zenvodor.egambit.common.workers.PendingBackendNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.ScheduledNetworkRequestWorker;
import com.zenvodor.egambit.common.workers.UnmeteredNetworkRequestWorker;

import d.b.s;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Counts stored requests per status and enqueues one follow-up worker for each status that has
 * rows. The result is success once enqueueing finishes, otherwise failure.
 */
public class BackgroundWorker extends RxWorker {

    public Context context;

    @Override
    public s<Result> createWork() {

        final RequestDao requestDao = (RequestDao) AgentManager.getDatabase().getRequestDao();

        // GROUP BY gives at most one row per status, so each unique work name below is put into
        // the map at most once per run.
        j query = j.c( "SELECT COUNT(requestId) AS count,status FROM requests GROUP BY status ORDER BY status ASC", 0 );

        d.b.b_2 enqueueing = b.u.l.b( new StatusCountCallable( requestDao, query ) ).h( new d.b.b0.c_2() {
            @Override
            public Object a(Object result) {
                List<StatusCount> statusCounts = (List<StatusCount>) result;
                // Every follow-up worker waits for a connected network except status 6, which
                // waits for an unmetered one.
                m networkType = m.CONNECTED;
                HashMap<String,u> tasksMap = new HashMap<>();
                for( StatusCount entry : statusCounts ) {
                    // A status with a zero count schedules nothing.
                    if( entry.first > 0 ) {
                        switch( entry.second ) {

                            case 1: {
                                n.a_2 pendingBuilder = new n.a_2( PendingBackendNetworkRequestWorker.class );
                                b.b0.c_2.a_2 pendingConstraints = new b.b0.c_2.a_2();
                                pendingConstraints.a = networkType;
                                pendingBuilder.b_4.j = new b.b0.c_2( pendingConstraints );
                                // Initial delay of 5 s, passed on as 5000 ms.
                                u workRequest = ( (n.a_2) pendingBuilder
                                        .e( TimeUnit.SECONDS.toMillis( 5 ), TimeUnit.MILLISECONDS ) )
                                        .a();

                                tasksMap.put( "pending_net_req_wkr", workRequest );
                                break;
                            }

                            // No worker is needed for these statuses
                            case 2:
                            case 7:
                            case 8:
                            case 9:
                                break;

                            case 3:
                            case 4: {
                                // The delayed worker is enqueued by a separate task
                                n.a_2 delayedBuilder = new n.a_2( DelayedNetworkRequestWorker.class );
                                b.b0.c_2.a_2 delayedConstraints = new b.b0.c_2.a_2();
                                delayedConstraints.a = networkType;
                                delayedBuilder.b_4.j = new b.b0.c_2( delayedConstraints );

                                // Statuses 3 and 4 each build and hand off their own builder. When
                                // both have rows, the task is executed twice in one run.
                                AgentManager.getInstance().getDelayScheduler()
                                        .execute( new DelayedWorkTask( this, tasksMap, delayedBuilder ) );

                                break;
                            }

                            case 5: {
                                n.a_2 scheduledBuilder = new n.a_2( ScheduledNetworkRequestWorker.class );
                                b.b0.c_2.a_2 scheduledConstraints = new b.b0.c_2.a_2();
                                scheduledConstraints.a = networkType;
                                scheduledBuilder.b_4.j = new b.b0.c_2( scheduledConstraints );
                                // Initial delay of 1 minute, passed on as 60000 ms.
                                u workRequest5 = ( (n.a_2) scheduledBuilder
                                        .e( TimeUnit.MINUTES.toMillis( 1 ), TimeUnit.MILLISECONDS ) )
                                        .a();

                                tasksMap.put( "scheduled_net_req_wkr", workRequest5 );
                                break;
                            }

                            case 6: {
                                n.a_2 unmeteredBuilder = new n.a_2( UnmeteredNetworkRequestWorker.class );
                                b.b0.c_2.a_2 unmeteredConstraints = new b.b0.c_2.a_2();
                                unmeteredConstraints.a = m.UNMETERED;
                                unmeteredBuilder.b_4.j = new b.b0.c_2( unmeteredConstraints );
                                u unmeteredWorker = ( (n.a_2) unmeteredBuilder
                                        .e( 0, TimeUnit.MILLISECONDS ) )
                                        .a();

                                // Zero delay, so the request runs as soon as the unmetered
                                // constraint holds.
                                tasksMap.put( "unmetered_net_req_wkr", unmeteredWorker );
                                break;
                            }

                            case 11: {
                                n.a_2 deleteBuilder = new n.a_2( PackageRemovedWorker.class );
                                b.b0.c_2.a_2 deleteConstraints = new b.b0.c_2.a_2();
                                deleteConstraints.a = networkType;
                                deleteBuilder.b_4.j = new b.b0.c_2( deleteConstraints );
                                u deleteWorker = ( (n.a_2) deleteBuilder
                                        .e( 0, TimeUnit.MILLISECONDS ) )
                                        .a();

                                tasksMap.put( "package_removed_wkr", deleteWorker );
                                break;
                            }

                            // Status 10 and anything above 11 land here and are only logged, with
                            // nothing scheduled.
                            default:
                                Log.e( "background_wkr", "onSuccess: UNMATCHED status "+ entry.second+ "!" );
                        }
                    }
                }

                tasksMap.size();

                // Uses the context stored by the constructor, not a global one.
                t workManager = l.e( BackgroundWorker.this.context );

                for( Map.Entry<String, u> task : tasksMap.entrySet() ) {
                    // Each request is enqueued as unique work under its map key with the APPEND
                    // policy. The key is therefore the identity shared across runs.
                    o op = workManager.b( task.getKey(), g_2.APPEND, (n) task.getValue() );
                    String name = task.getKey();
                    op.toString();
                }

                return d.b.c0.e.a.c_2.a;
            }
        });

        Callable<Result> successResult = new Callable<Result>() {
            @Override
            public Result call() {
                return Result.success();
            }
        };

        // Emits Result.success() only after the enqueueing step completes.
        s resultSingle = new d.b.c0.e.a.o<>( enqueueing, successResult, null );

        // Fallback that always emits Result.failure().
        s<Result> failureResult = new s<Result>() {
            @Override
            public void o(d.b.u<? super Result> observer) {
                observer.e( Result.failure() );
            }
        };

        return resultSingle.k( new d.b.c0.b.a_2.e_2<>( failureResult ) );
    }

    public BackgroundWorker(Context context, WorkerParameters params) {super( context, params ); this.context = context; }
}
