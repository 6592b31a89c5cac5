package app.model;

import androidx.room.RoomDatabase;

import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;

import java.util.List;

public final class PackageWriter {
    public final RoomDatabase database;

    public PackageWriter(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Performs inserts of new scan results and their requests,
     * each list in its own transaction.
     */
    public static void insertAll(PackageWriter writer, DaoProvider database, List packages, List records) {
        // Results are written and closed out before requests; if this first block throws, the
        // request list is never written.
        ResultDao resultDao = (ResultDao) database.getStatsDao();
        resultDao.db.assertNotSuspendingTransaction();
        resultDao.db.beginTransaction();
        try {
            resultDao.replaceAdapter.insert(packages);
            resultDao.db.setTransactionSuccessful();
        } finally {
            // In finally so endTransaction() still runs when the insert or the success mark throws.
            resultDao.db.endTransaction();
        }
        RequestDaoImpl requestDao = (RequestDaoImpl) database.getRequestDao();
        requestDao.database.assertNotSuspendingTransaction();
        requestDao.database.beginTransaction();
        try {
            requestDao.insertAdapter.insert(records);
            requestDao.database.setTransactionSuccessful();
        } finally {
            requestDao.database.endTransaction();
        }
    }
}
