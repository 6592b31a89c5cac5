package app.dashboard2;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import app.model.NetworkRequest;
import app.network.tasks.AppHelper;
import app.packages.dao.RequestDaoImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * Plans are the rows of the requests table: what is still to be done with a package.
 */
public class PlanRepository {

    /**
     * Queues a plan for a package with the given endpoint, status and priority. Emits the id of
     * the new row; the insert runs on the io scheduler.
     */
    public static Single<Long> insertPlan(final long packageId, final int endpoint, final int status, final int priority) {
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() {
                RequestDaoImpl requestDao = (RequestDaoImpl) AppComponents.getScanDatabase().getRequestDao();
                NetworkRequest request = AppHelper.createNetworkRequest(packageId, endpoint, status, priority);
                requestDao.database.beginTransaction();
                try {
                    long requestId = requestDao.insertAdapter.insertAndReturnId(request);
                    requestDao.database.setTransactionSuccessful();
                    return requestId;
                } finally {
                    requestDao.database.endTransaction();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Sets the status of one plan, by its request id (what AppHelper.handleNetworkError is given).
     * The caller picks the scheduler.
     */
    public static Completable updatePlanState(final long requestId, final int status) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                RequestDaoImpl requestDao = (RequestDaoImpl) AppComponents.getScanDatabase().getRequestDao();
                SupportSQLiteStatement statement = requestDao.database.compileStatement(
                        "UPDATE requests SET status = ? WHERE requestId = ?");
                statement.bindLong(1, status);
                statement.bindLong(2, requestId);
                requestDao.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    requestDao.database.setTransactionSuccessful();
                } finally {
                    requestDao.database.endTransaction();
                    statement.close();
                }
            }
        });
    }
}
