package app.packages.dao;

import android.database.Cursor;

import app.dashboard.ScanBundle;
import app.model.AndroidPackage;
import app.model.ScanRecord;

import b.s.m;
import b.u.j;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class for querying our package table
 * and collating all related scan results
 */
public class PackageResultsQuery implements Callable<List<ScanBundle>> {
    /**
     * The caller builds this query; every call() reuses it, and it is passed to i() only when this
     * object is finalized.
     */
    public final j query;
    public final PackageDao database;

    public PackageResultsQuery(PackageDao databaseInstance, j query) {
        this.query = query;
        this.database = databaseInstance;
    }

    /**
     * Runs when the garbage collector finalizes this callable, not when call() returns, so call()
     * can run more than once on the same query.
     */
    @Override
    public void finalize() {
        query.i();
    }

    /**
     * Each cursor row yields exactly one ScanBundle, even a row where both the package half and
     * the result half are null.
     */
    @Override
    public List<ScanBundle> call() {
        // The cursor is closed in finally, so an exception while mapping a row still closes it.
        Cursor dbCursor = b.u.q.b_2.b(this.database.database, this.query, false, null);
        try {
            /** Retrieve column indexes */
            final int pkgId = m.h(dbCursor, "packageId");
            final int pkgLabel = m.h(dbCursor, "label");
            final int pkgName = m.h(dbCursor, "name");
            final int pkgHash = m.h(dbCursor, "hash");
            final int pkgVersion = m.h(dbCursor, "version_code");
            final int pkgStatus = m.h(dbCursor, "status");
            // Result columns are found by their results_ aliases and package columns by bare
            // names. The SQL must keep this aliasing or a lookup will hit the other table's
            // column.
            final int resultId = m.h(dbCursor, "results_resultId");
            final int resultPkgId = m.h(dbCursor, "results_packageId");
            final int resultTimestamp = m.h(dbCursor, "results_timestamp");
            final int resultScore = m.h(dbCursor, "results_score");
            final int resultRating = m.h(dbCursor, "results_rating");
            final int resultVtReport = m.h(dbCursor, "results_vtreport");
            final ArrayList<ScanBundle> resultList = new ArrayList<>(dbCursor.getCount());
            while (dbCursor.moveToNext()) {
                final AndroidPackage tmpPackage;
                /** If package ID, label, name, hash, version code and status are null */
                if (dbCursor.isNull(pkgId) && dbCursor.isNull(pkgLabel) && dbCursor.isNull(pkgName)
                        && dbCursor.isNull(pkgHash) && dbCursor.isNull(pkgVersion)
                        && dbCursor.isNull(pkgStatus)) {
                    // A package is built as soon as any one of its six columns is non-null. Only
                    // an all-null set, as from an unmatched outer join row, gives null.
                    tmpPackage = null;
                } else {
                    tmpPackage = new AndroidPackage();
                    tmpPackage.id = dbCursor.getLong(pkgId);
                    tmpPackage.label = dbCursor.getString(pkgLabel);
                    tmpPackage.name = dbCursor.getString(pkgName);
                    tmpPackage.hash = dbCursor.getString(pkgHash);
                    tmpPackage.version = dbCursor.getLong(pkgVersion);
                    tmpPackage.status = dbCursor.getInt(pkgStatus);
                }
                final ScanRecord tmpResult;
                if (dbCursor.isNull(resultId) && dbCursor.isNull(resultPkgId)
                        && dbCursor.isNull(resultTimestamp) && dbCursor.isNull(resultScore)
                        && dbCursor.isNull(resultRating) && dbCursor.isNull(resultVtReport)) {
                    tmpResult = null;
                } else {
                    tmpResult = new ScanRecord();
                    tmpResult.id = dbCursor.getLong(resultId);
                    // packageId is the only field whose null is kept as null; the other columns
                    // are read directly.
                    tmpResult.packageId =
                            dbCursor.isNull(resultPkgId) ? null : dbCursor.getLong(resultPkgId);
                    tmpResult.timestamp = dbCursor.getLong(resultTimestamp);
                    // Column and field names differ: score goes to state, rating to priority and
                    // vtreport to description.
                    tmpResult.state = dbCursor.getInt(resultScore);
                    tmpResult.priority = dbCursor.getInt(resultRating);
                    tmpResult.description = dbCursor.getString(resultVtReport);
                }
                final ScanBundle bundle = new ScanBundle();
                bundle.packageInfo = tmpPackage;
                bundle.scanRecord = tmpResult;
                resultList.add(bundle);
            }
            return resultList;
        } finally {
            dbCursor.close();
        }
    }
}
