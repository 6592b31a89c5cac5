/*
 * When the observed Completable completes, deletes the given packages from the scan database in
 * one transaction, then calls deleteOrphaned on the stats and request DAOs. On error it logs the
 * packages and the error and deletes nothing.
 */
package app.worker.chain;

import android.util.Log;

import app.dashboard2.AppComponents;
import app.packages.dao.PackageDao;
import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;

import com.zenvodor.egambit.common.workers.PackageRemovedWorker;

import java.util.Arrays;
import java.util.List;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

public class PackageDeleteObserver implements CompletableObserver {
    public final List packages;

    @Override
    public void onComplete() {
        PackageDao packageDao = (PackageDao) AppComponents.getScanDatabase().getPackageDao();
        // Deletes the given packages inside a single transaction
        packageDao.database.assertNotSuspendingTransaction();
        packageDao.database.beginTransaction();
        try {
            // Deletes every package entity in the list in one call.
            packageDao.deletionAdapter.handleMultiple(packages);
            // Without this call, endTransaction would roll back the deletes.
            packageDao.database.setTransactionSuccessful();
        } finally {
            // Runs even when the delete throws, so the transaction begun above is always closed.
            packageDao.database.endTransaction();
        }
        Arrays.toString(this.packages.toArray());
        // Both deleteOrphaned calls run after endTransaction, outside the package-delete
        // transaction.
        Integer.toString(((ResultDao) AppComponents.getScanDatabase().getStatsDao()).deleteOrphaned());
        Integer.toString(((RequestDaoImpl) AppComponents.getScanDatabase().getRequestDao()).deleteOrphaned());
    }

    public PackageDeleteObserver(PackageRemovedWorker worker, List packages) {
        this.packages = packages;
    }

    @Override
    public void onError(Throwable error) {
        Log.e("PRJ", new StringBuilder().append("run: ERROR while deleting ").append(this.packages)
                .append(": ").append(error.toString()).toString());
        // The stack trace goes to standard error as a single array string.
        System.err.println(Arrays.toString(error.getStackTrace()));
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }
}
