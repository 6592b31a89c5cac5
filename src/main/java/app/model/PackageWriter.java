package app.model;

import app.packages.dao.RequestDaoImpl;
import app.packages.dao.ResultDao;

import java.util.List;

public final class PackageWriter {
    public final b.u.h_2 database;

    public PackageWriter(b.u.h_2 component0) {
        database = component0;
    }

    /**
     * Performs inserts of new scan results and their requests,
     * each list in its own transaction.
     */
    public static void insertAll(PackageWriter $this, AppDatabase2 database, List packages, List records) {
        // Results are written and closed out before requests; if this first block throws, the
        // request list is never written.
        ResultDao resultDao = (ResultDao) database.getStatsDao();
        resultDao.database.f();
        resultDao.database.g();
        try {
            resultDao.insertOrReplaceAdapter.e(packages);
            resultDao.database.p();
        } finally {
            // In finally so k() still runs when the insert or p() throws.
            resultDao.database.k();
        }
        RequestDaoImpl requestDao = (RequestDaoImpl) database.getRequestDao();
        requestDao.database.f();
        requestDao.database.g();
        try {
            requestDao.insertAdapter.e(records);
            requestDao.database.p();
        } finally {
            requestDao.database.k();
        }
    }
}
